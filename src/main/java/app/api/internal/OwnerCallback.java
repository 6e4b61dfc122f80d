/*
 * On a(), posts a ForwardRunnable to the manager's handler, moving the disconnect onto that
 * handler's thread.
 */
package app.api.internal;

final class OwnerCallback implements com.google.android.gms.common.internal.b_2.e_2
{
    final ApiManager.ClientConnection owner;

    OwnerCallback(ApiManager.ClientConnection base)
    {
        owner = base;
    }

    @Override
    public final void a()
    {
        owner.outer.handler.post(new ForwardRunnable(this));
    }

}
