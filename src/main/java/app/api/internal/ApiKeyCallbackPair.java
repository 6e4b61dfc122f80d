package app.api.internal;

import tasks.ResultCallback;

/**
 * Pairs an API key with the callback that reports its boolean outcome.
 */
final class ApiKeyCallbackPair
{
    /**
     * The api key of this pair
     */
    private ApiKey<?> key;

    /**
     * The callback of this pair
     */
    private ResultCallback<Boolean> callback;

    public final ResultCallback<Boolean> getCallback()
    {
        return callback;
    }

    public final ApiKey<?> getKey()
    {
        return key;
    }
}
