package app.resources.attr;

/**
 * Attribute resource ID constants for the application
 */
public final class AttrIds {
    /**
     * Alpha transparency attribute
     */
    public static final int alpha = 2130968623;

    /**
     * Enable fast scrolling
     */
    public static final int fastScrollEnabled = 2130968906;

    /**
     * Drawable for horizontal thumb during fast scrolling
     */
    public static final int fastScrollHorizontalThumbDrawable = 2130968907;

    /**
     * Drawable for horizontal track during fast scrolling
     */
    public static final int fastScrollHorizontalTrackDrawable = 2130968908;

    /**
     * Drawable for vertical thumb during fast scrolling
     */
    public static final int fastScrollVerticalThumbDrawable = 2130968909;

    /**
     * Drawable for vertical track during fast scrolling
     */
    public static final int fastScrollVerticalTrackDrawable = 2130968910;

    /**
     * Font resource ID attribute
     */
    public static final int font = 2130968914;

    /**
     * Authority for a font provider
     */
    public static final int fontProviderAuthority = 2130968916;

    /**
     * Certificates for secure font fetching
     */
    public static final int fontProviderCerts = 2130968917;

    /**
     * Font fetch strategy
     */
    public static final int fontProviderFetchStrategy = 2130968918;

    /**
     * Font fetch timeout duration
     */
    public static final int fontProviderFetchTimeout = 2130968919;

    /**
     * Package for a font provider
     */
    public static final int fontProviderPackage = 2130968920;

    /**
     * Query string for a font provider
     */
    public static final int fontProviderQuery = 2130968921;

    /**
     * Font style attribute
     */
    public static final int fontStyle = 2130968922;

    /**
     * Font variation settings
     */
    public static final int fontVariationSettings = 2130968923;

    /**
     * Font weight attribute
     */
    public static final int fontWeight = 2130968924;

    /**
     * Layout manager for a RecyclerView
     */
    public static final int layoutManager = 2130969004;

    /**
     * Layout in reverse order
     */
    public static final int reverseLayout = 2130969190;

    /**
     * Style for RecyclerView
     */
    public static final int recyclerViewStyle;

    /**
     * Number of items in a row for grid layout
     */
    public static final int spanCount = 2130969245;

    /**
     * Stack from the end of the list
     */
    public static final int stackFromEnd = 2130969251;

    /**
     * Index for a collection of fonts
     */
    public static final int ttcIndex = 2130969394;

    static {
        // Assigned here instead of at the declaration, so this field is not a compile-time
        // constant. Other classes read it at run time when AttrIds is initialised, rather than
        // copying the number into their own code when they compile. Every other field in this
        // class is a constant and is inlined into callers, so changing any of them requires
        // recompiling those callers.
        recyclerViewStyle = 2130969189;
    }
}
