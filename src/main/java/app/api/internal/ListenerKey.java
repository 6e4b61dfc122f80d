/*
 * Key that matches listener registrations by listener identity plus listener id.
 */
package app.api.internal;

public final class ListenerKey<L> {
    /**
     * The listener, compared by identity.
     */
    private L listener;

    private String listenerId;

    @Override
    public final boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof ListenerKey))
        {
            return false;
        }
        ListenerKey listenerKey = (ListenerKey)obj;
        return listener == listenerKey.listener && listenerId.equals(listenerKey.listenerId);
    }

    @Override
    public final int hashCode()
    {
        // Kept consistent with equals: the identical listener with an equal id gives an equal
        // hash. For example, identity hash 7 and id hash 2 give 7*31+2 = 219.
        return System.identityHashCode(listener) * 31 + listenerId.hashCode();
    }
}
