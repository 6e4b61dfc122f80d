/*
 * Collects one connection result and message per API key and completes a callback once the pending
 * count reaches zero.
 */
package app.api.internal;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.AvailabilityException;

import java.util.Map;
import java.util.Set;

import tasks.ResultCallback;

public final class ResultAccumulator
{
    private collection.ArrayMap<ApiKey<?>, ConnectionResult> results;
    private collection.ArrayMap<ApiKey<?>, String> messages;
    private ResultCallback<Map<ApiKey<?>, String>> callback;
    private int pending;
    private boolean hasFailure;

    public final void recordResult(ApiKey<?> msg, ConnectionResult r, String str)
    {
        results.put(msg, r);
        messages.put(msg, str);
        pending -= 1;
        // A single result whose y() is false marks the whole batch as failed.
        if (!r.y())
        {
            hasFailure = true;
        }
        // For example, with pending 2, a good result then a failed one leaves 0 with hasFailure
        // set, so the callback gets an AvailabilityException over all results.
        if (pending == 0)
        {
            if (hasFailure)
            {
                AvailabilityException exception = new AvailabilityException(results);
                callback.setException(exception);
                return;
            }
            callback.setResult(messages);
        }
    }

    public final Set<ApiKey<?>> getKeys()
    {
        return results.keySet();
    }
}
