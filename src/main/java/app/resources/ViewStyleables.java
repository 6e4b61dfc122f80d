/*
 * Attribute-id arrays for two views, each followed by index constants that give an attribute's
 * position within the array named by their prefix.
 */
package app.resources;

public final class ViewStyleables {
    /**
     * Indices 0 to 2 below select the entries of this array in order.
     */
    public static final int[] LoadingImageView = {2130968739, 2130968961, 2130968962};
    public static final int LoadingImageView_circleCrop = 0;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_imageAspectRatioAdjust = 2;
    public static final int[] SignInButton = {2130968695, 2130968770, 2130969196};
    public static final int SignInButton_buttonSize = 0;
    public static final int SignInButton_colorScheme = 1;
    public static final int SignInButton_scopeUris = 2;
}
