/*
 * Holds fixed int ids of card view styles; CardView alone, set in the static block, is not inlined
 * as a constant.
 */
package cardview;

/**
 * Style ids of the card view.
 */
public final class CardViewStyle {
    public static final int CardView;
    public static final int CardView_Dark = 2131820773;
    public static final int CardView_Light = 2131820774;

    public static final int Base_CardView = 2131820561;

    static {
        CardView = 2131820772;
    }
}
