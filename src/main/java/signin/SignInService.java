package signin;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.signin.internal.zah;

/**
 * An interface implemented by the sign-in service.
 */
public interface SignInService
        extends IInterface {
    /**
     * Asks the sign-in service to sign in
     * @param signInRequest a SignInRequest holding the information necessary
     * @param callbacks an object to be informed when the request completes
     * @throws RemoteException if there's an IBinder communication error
     */
    void signIn(zah signInRequest, SignInCallbacks callbacks)
            throws RemoteException;
}
