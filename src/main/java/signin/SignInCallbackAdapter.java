/*
 * Gives SignInCallbackStub empty bodies for every callback, so a binder call to it is read,
 * dispatched and answered without doing anything. Four handlers are final; only onResolveAccount
 * can be overridden by a subclass.
 */
package signin;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.signin.internal.zaa;
import com.google.android.gms.signin.internal.zaj;

/**
 * A simple callback adapter that does nothing.
 */
public class SignInCallbackAdapter
        extends SignInCallbackStub {
    /**
     * Creates a new instance.
     */
    public SignInCallbackAdapter() {}

    @Override
    public final void onSignInComplete(ConnectionResult connectionResult, zaa sessionMetadata) {}

    @Override
    public final void onSignOut(Status status) {}

    @Override
    public final void onDisconnect(Status status) {}

    @Override
    public final void onAccountSaved(Status status, GoogleSignInAccount account) {}

    @Override
    public void onResolveAccount(zaj resolveAccountResponse) {}
}
