/*
 * Holds the fixed int ids of four card view colours; because they are set in a static block they
 * are not compile-time constants and are read at run time.
 */
package cardview;

/**
 * Color ids of the card view.
 */
public final class CardViewColor {
    public static final int cardview_dark_background;
    public static final int cardview_light_background;
    public static final int cardview_shadow_end_color;
    public static final int cardview_shadow_start_color;

    static {
        cardview_dark_background = 2131099704;
        cardview_light_background = 2131099705;
        cardview_shadow_end_color = 2131099706;
        cardview_shadow_start_color = 2131099707;
    }
}
