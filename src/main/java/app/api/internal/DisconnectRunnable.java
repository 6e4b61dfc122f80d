/*
 * Wraps a client connection so its handleDisconnected step can be run later as a Runnable.
 */
package app.api.internal;

final class DisconnectRunnable implements Runnable
{
    private final ApiManager.ClientConnection client;

    DisconnectRunnable(ApiManager.ClientConnection base)
    {
        client = base;
    }

    @Override
    public final void run()
    {
        client.handleDisconnected();
    }
}
