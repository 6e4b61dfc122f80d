/*
 * Abstract type with two type parameters and no members of its own.
 */
package app.api.internal;

public abstract class ListenerRegistration<A extends com.google.android.gms.common.api.a_2.b_2, L>
{
}
