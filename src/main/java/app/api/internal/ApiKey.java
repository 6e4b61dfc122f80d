package app.api.internal;

/**
 * Identifies an API together with its options.
 */
public final class ApiKey<O extends com.google.android.gms.common.api.a_2.d_2> {

    private com.google.android.gms.common.api.a_2<O> api;

    private O options;

    /**
     * A cached hash code.
     */
    private int hash;

    /**
     * When set, this key equals no other key.
     */
    private boolean released;

    public final String getApiName() {
        return api.a();
    }

    /**
     * Released keys equal no other key, but the identity check above still makes one equal to
     * itself.
     */
    @Override
    public final boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        if (!(obj instanceof ApiKey))
            return false;
        ApiKey apiKey = (ApiKey)obj;
        return !released && !apiKey.released && (common.ObjectHelper.equal(api, apiKey.api)) && (common.ObjectHelper.equal(options, apiKey.options));
    }

    /**
     * This returns the cached hash as stored. Keys that compare equal must have been given the
     * same value.
     */
    @Override
    public final int hashCode()
    {
        return hash;
    }
}
