/*
 * Holds fixed int ids for card view attributes as compile-time constants. cardViewStyle alone is
 * assigned in a static initializer, so it is not a constant expression and is read at run time
 * rather than inlined into callers.
 */
package cardview;

/**
 * Attribute ids of the card view.
 */
public final class CardViewAttr {
    public static final int cardBackgroundColor = 2130968701;
    public static final int cardCornerRadius = 2130968702;
    public static final int cardElevation = 2130968703;
    public static final int cardMaxElevation = 2130968705;
    public static final int cardPreventCornerOverlap = 2130968706;
    public static final int cardUseCompatPadding = 2130968707;
    public static final int contentPadding = 2130968788;
    public static final int contentPaddingBottom = 2130968789;
    public static final int contentPaddingLeft = 2130968790;
    public static final int contentPaddingRight = 2130968791;
    public static final int contentPaddingTop = 2130968792;

    public static final int cardViewStyle;

    static {
        cardViewStyle = 2130968708;
    }
}
