package app.api.internal;

/**
 * These are public mutable fields. attempt starts at zero by Java default.
 */
public final class OperationRecord {
    public int attempt;

    public com.google.android.gms.common.api.c_2<?> apiHandle;

    /**
     * The operation this record acts as envoloped.
     */
    public ApiOperation operation;
}
