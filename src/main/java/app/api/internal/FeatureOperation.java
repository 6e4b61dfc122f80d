package app.api.internal;

import com.google.android.gms.common.Feature;

/**
 * The abstract tools for the api operation.
 * @see ApiOperation
 */
public abstract class FeatureOperation extends ApiOperation {
    /**
     * An operation that must check client features before it runs.
     */
    public FeatureOperation(int code)
    {
        super(code);
    }

    public abstract boolean hasFeatures(ApiManager.ClientConnection<?> client);

    public abstract Feature[] getRequiredFeatures(ApiManager.ClientConnection<?> client);
}
