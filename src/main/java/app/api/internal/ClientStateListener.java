package app.api.internal;

/*
Forwards state changes to the manager's handler as message 1.
 */
final class ClientStateListener implements StateMonitor.Listener
{
    /**
     * The manager whose handler receives the state changes.
     */
    private final ApiManager client;

    ClientStateListener(ApiManager outer)
    {
        client = outer;
    }

    @Override
    public final void onConnectionChanged(boolean paramBoolean)
    {
        // The boolean is boxed as the message object, and the handler's thread handles message 1.
        client.handler.sendMessage(client.handler.obtainMessage(1, Boolean.valueOf(paramBoolean)));
    }
}
