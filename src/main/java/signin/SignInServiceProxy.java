/*
 * Sends sign-in requests to a remote binder under the sign-in service interface name. signIn
 * writes the request and then the callbacks interface into a parcel and sends it as transaction
 * code 12.
 */
package signin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.signin.internal.zah;

/**
 * A proxy for the ISignInService interface.
 */
public final class SignInServiceProxy
        extends ipc.BinderProxy
        implements SignInService {
    SignInServiceProxy(IBinder delegate) {
        super(delegate, "com.google.android.gms.signin.internal.ISignInService");
    }

    @Override
    public final void signIn(zah signInRequest, SignInCallbacks callbacks) throws RemoteException {
        Parcel request = obtainParcel();
        ipc.ParcelHelper.writeParcelable(request, signInRequest);
        ipc.ParcelHelper.writeInterface(request, callbacks);
        // The receiving side must read in the same order: the request first, then the callbacks.
        transact(12, request);
    }
}
