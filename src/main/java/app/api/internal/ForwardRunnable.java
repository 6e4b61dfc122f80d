/*
 * Runnable that, when run, disconnects the client of the connection held by its OwnerCallback.
 */
package app.api.internal;

final class ForwardRunnable implements Runnable
{
    private final OwnerCallback parent;

    ForwardRunnable(OwnerCallback parent)
    {
        this.parent = parent;
    }

    @Override
    public final void run()
    {
        parent.owner.client.disconnect();
    }

}
