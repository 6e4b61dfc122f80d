package app.api.internal;

/**
 * Holds one listener registration. The field stays null until it is assigned.
 */
public final class RegistrationRecord {
    public ListenerRegistration<com.google.android.gms.common.api.a_2.b_2, ?> registration;
}
