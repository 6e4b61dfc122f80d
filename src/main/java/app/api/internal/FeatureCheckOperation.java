/*
 * Operation with code 4 that works on the registration stored under one ListenerKey in a client's
 * registration map, and reports through a Boolean callback.
 */
package app.api.internal;

import com.google.android.gms.common.Feature;

import tasks.ResultCallback;

public final class FeatureCheckOperation extends ListenerOperation<Boolean>
{

    private final ListenerKey<?> listenerKey;

    public FeatureCheckOperation(ListenerKey<?> listenerKey, ResultCallback<Boolean> listener)
    {
        super(4, listener);
        this.listenerKey = listenerKey;
    }

    /**
     * Completion needs no work here, so this is a no-op.
     */
    @Override
    public final void finish(PendingResultManager manager, boolean completed)
    {
    }

    @Override
    public final boolean hasFeatures(ApiManager.ClientConnection<?> client)
    {
        // When nothing is registered under this key, the result is false.
        RegistrationRecord registration = (RegistrationRecord) client.getRegistrations().get(listenerKey);
        if (registration != null)
        {
            throw null;
        }
        return false;
    }

    @Override
    public final Feature[] getRequiredFeatures(ApiManager.ClientConnection<?> client)
    {
        RegistrationRecord registration = (RegistrationRecord) client.getRegistrations().get(listenerKey);
        if (registration != null)
        {
            throw null;
        }
        return null;
    }

    @Override
    public final void removeListener(ApiManager.ClientConnection<?> client)
    {
        // Removing first takes the key out of the map whichever branch follows; when nothing was
        // registered, the callback is given FALSE.
        RegistrationRecord registration = (RegistrationRecord) client.getRegistrations().remove(listenerKey);
        if (registration == null)
        {
            callback.trySetResult(Boolean.FALSE);
        }
        else
        {
            client.onRegistrationRemoved();
            throw null;
        }
    }
}
