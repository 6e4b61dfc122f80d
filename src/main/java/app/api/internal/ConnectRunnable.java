/*
 * Wraps a client connection so its handleConnected step can be run later as a Runnable.
 */
package app.api.internal;

final class ConnectRunnable implements Runnable
{
    private final ApiManager.ClientConnection client;

    ConnectRunnable(ApiManager.ClientConnection base)
    {
        client = base;
    }

    @Override
    public final void run()
    {
        client.handleConnected();
    }
}
