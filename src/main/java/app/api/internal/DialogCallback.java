/*
 * Subclass of DialogBase that adds no members of its own.
 */
package app.api.internal;

public class DialogCallback extends DialogBase {
}
