/*
 * Receives binder transactions for the sign-in callbacks interface and turns each into a call on
 * the matching abstract method. dispatchTransaction reads the arguments from the incoming parcel
 * in the order the method takes them, and after a handled code writes a no-exception marker to the
 * reply. Codes it does not know return false, leaving the transaction unhandled.
 */
package signin;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.signin.internal.zaa;
import com.google.android.gms.signin.internal.zaj;

/**
 * Stub for the SignInCallbacks interface.
 */
public abstract class SignInCallbackStub
        extends ipc.ParcelStub
        implements SignInCallbacks {
    /**
     * Creates a new stub using the default interface name.
     */
    public SignInCallbackStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected boolean dispatchTransaction(int what, Parcel from, Parcel reply, int flags) {
        switch (what) {
            case 3:
                // Parcels are read in sequence, so ConnectionResult must be read before zaa;
                // swapping the reads would misparse both.
                onSignInComplete(ipc.ParcelHelper.readParcelable(from, ConnectionResult.CREATOR), ipc.ParcelHelper.readParcelable(from, zaa.CREATOR));
                break;
            case 4:
                onSignOut(ipc.ParcelHelper.readParcelable(from, Status.CREATOR));
                break;
            case 6:
                onDisconnect(ipc.ParcelHelper.readParcelable(from, Status.CREATOR));
                break;
            case 7:
                onAccountSaved(ipc.ParcelHelper.readParcelable(from, Status.CREATOR), ipc.ParcelHelper.readParcelable(from, GoogleSignInAccount.CREATOR));
                break;
            case 8:
                onResolveAccount(ipc.ParcelHelper.readParcelable(from, zaj.CREATOR));
                break;
            default:
                return false;
        }
        reply.writeNoException();
        return true;
    }
}
