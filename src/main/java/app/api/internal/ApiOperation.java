/*
 * Base for operations run on a client connection; subclasses supply an integer code and the
 * execute, finish and failure hooks.
 */
package app.api.internal;

import android.os.DeadObjectException;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import com.google.android.gms.common.api.Status;

public abstract class ApiOperation
{
    private final int code;

    public ApiOperation(int code)
    {
        this.code = code;
    }

    public abstract void execute(ApiManager.ClientConnection<?> client) throws DeadObjectException;

    public abstract void finish(PendingResultManager access, boolean paramBoolean);

    public abstract void onRuntimeError(RuntimeException paramRuntimeException);

    public abstract void onFailure(Status status);

    /**
     * Builds a status with code 8 whose message is the exception's localized message. The
     * "TransactionTooLargeException: " prefix is added only when the platform check passes and the
     * exception is of that type, so such an exception with message m gives
     * "TransactionTooLargeException: m".
     */
    static Status statusFromRemoteException(RemoteException localRemoteException)
    {
        StringBuilder localStringBuilder = new StringBuilder();
        if ((platform.PlatformVersion.supportsTransactionTooLargeException()) && ((localRemoteException instanceof TransactionTooLargeException))) {
            localStringBuilder.append("TransactionTooLargeException: ");
        }
        localStringBuilder.append(localRemoteException.getLocalizedMessage());
        return new Status(8, localStringBuilder.toString());
    }
}
