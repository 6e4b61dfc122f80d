package signin;

import android.os.IInterface;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.signin.internal.zaa;
import com.google.android.gms.signin.internal.zaj;

/**
 * A callback interface through which the sign-in service reports its results.
 */
public interface SignInCallbacks
        extends IInterface {
    /**
     * Called when the sign-in connection has completed.
     * @param connectionResult a {@link ConnectionResult} indicating the success of the operation
     * @param sessionMetadata informational metadata about the session
     */
    public abstract void onSignInComplete(ConnectionResult connectionResult, zaa sessionMetadata);

    /**
     * Called when the sign out request is complete.
     * @param status a {@link Status} indicating the success of the operation
     */
    public abstract void onSignOut(Status status);

    /**
     * Called when the disconnect request is complete.
     * @param status a {@link Status} indicating the success of the operation
     */
    public abstract void onDisconnect(Status status);

    /**
     * Called when the save account request has returned.
     * @param status a {@link Status} indicating the success of the operation
     * @param account the object representing the user account that was saved
     */
    public abstract void onAccountSaved(Status status, GoogleSignInAccount account);

    /**
     * Called when account and status information has been loaded.
     * @param resolveAccountResponse object with account and status information
     */
    public abstract void onResolveAccount(zaj resolveAccountResponse);
}
