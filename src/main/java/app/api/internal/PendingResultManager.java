/*
 * Tracks pending results and callbacks in weakly keyed synchronized maps, each flagged with a
 * Boolean, and fails them with a canceled status on request.
 */
package app.api.internal;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import tasks.ResultCallback;

public final class PendingResultManager
{
    /**
     * Weak keys drop an entry once nothing else references its result.
     */
    private final Map<BasePendingResult<?>, Boolean> pendingResults = Collections.synchronizedMap(new WeakHashMap<BasePendingResult<?>, Boolean>());
    private final Map<ResultCallback<?>, Boolean> pendingListeners = Collections.synchronizedMap(new WeakHashMap<ResultCallback<?>, Boolean>());

    final boolean hasPending()
    {
        return !pendingResults.isEmpty() || !pendingListeners.isEmpty();
    }

    private final void failPending(boolean failAll, Status status)
    {
        HashMap<BasePendingResult<?>, Boolean> forIter = null;
        // The copy must be taken under the map's own lock because copying iterates a synchronized
        // map. Failing the copies afterwards runs callbacks without holding either lock. For
        // example, with A flagged true and B false, cancelAll fails only A, while forceCancelAll
        // fails both.
        synchronized (pendingResults)
        {
            forIter = new HashMap<BasePendingResult<?>, Boolean>(pendingResults);
        }
        HashMap<ResultCallback<?>, Boolean> forIteras = null;
        synchronized (pendingListeners)
        {
            forIteras = new HashMap<ResultCallback<?>, Boolean>(pendingListeners);
        }
        for (Map.Entry<BasePendingResult<?>, Boolean> entry : forIter.entrySet())
        {
            if (failAll || entry.getValue())
            {
                entry.getKey().h(status);
            }
        }
        for (Map.Entry<ResultCallback<?>, Boolean> entry : forIteras.entrySet())
        {
            if (failAll || entry.getValue())
            {
                entry.getKey().trySetException(new ApiException(status));
            }
        }
    }

    public final void cancelAll()
    {
        failPending(false, ApiManager.CANCELED_STATUS);
    }

    public final void forceCancelAll()
    {
        failPending(true, DefaultStatuses.CANCELED);
    }
}
