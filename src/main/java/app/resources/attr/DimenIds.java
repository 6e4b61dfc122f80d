package app.resources.attr;

/**
 * Dimension resource ID constants for the application
 */
public final class DimenIds {

    /**
     * Horizontal inset for buttons in Material Design
     */
    public static final int compat_button_inset_horizontal_material = 2131165267;

    /**
     * Vertical inset for buttons in Material Design
     */
    public static final int compat_button_inset_vertical_material = 2131165268;

    /**
     * Horizontal padding for buttons in Material Design
     */
    public static final int compat_button_padding_horizontal_material = 2131165269;

    /**
     * Vertical padding for buttons in Material Design
     */
    public static final int compat_button_padding_vertical_material = 2131165270;

    /**
     * Corner radius for controls in Material Design
     */
    public static final int compat_control_corner_material = 2131165271;

    /**
     * Maximum height for large notification icon
     */
    public static final int compat_notification_large_icon_max_height = 2131165272;

    /**
     * Maximum width for large notification icon
     */
    public static final int compat_notification_large_icon_max_width = 2131165273;

    /**
     * Maximum drag scroll per frame for item touch helper
     */
    public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165334;

    /**
     * Maximum velocity for the escape swipe in item touch helper
     */
    public static final int item_touch_helper_swipe_escape_max_velocity = 2131165335;

    /**
     * Velocity for the escape swipe in item touch helper
     */
    public static final int item_touch_helper_swipe_escape_velocity = 2131165336;

    /**
     * Size for action icons in notifications
     */
    public static final int notification_action_icon_size = 2131165505;

    /**
     * Text size for actions in notifications
     */
    public static final int notification_action_text_size = 2131165506;

    /**
     * Margin for big circle in notifications
     */
    public static final int notification_big_circle_margin = 2131165507;

    /**
     * Start margin for content in notifications
     */
    public static final int notification_content_margin_start = 2131165508;

    /**
     * Height for large icons in notifications
     */
    public static final int notification_large_icon_height = 2131165509;

    /**
     * Width for large icons in notifications
     */
    public static final int notification_large_icon_width = 2131165510;

    /**
     * Top padding for the main column in notifications
     */
    public static final int notification_main_column_padding_top = 2131165511;

    /**
     * Narrow margin for media in notifications
     */
    public static final int notification_media_narrow_margin = 2131165512;

    /**
     * Size of the right-side icon in notifications
     */
    public static final int notification_right_icon_size = 2131165513;

    /**
     * Top padding for the right side in notifications
     */
    public static final int notification_right_side_padding_top = 2131165514;

    /**
     * Padding for the background of small icons in notifications
     */
    public static final int notification_small_icon_background_padding = 2131165515;

    /**
     * Size of small icons when used as large icons in notifications
     */
    public static final int notification_small_icon_size_as_large = 2131165516;

    /**
     * Text size for subtext in notifications
     */
    public static final int notification_subtext_size = 2131165517;

    /**
     * Top padding for notifications
     */
    public static final int notification_top_pad = 2131165518;

    /**
     * Top padding for notifications with large text
     */
    public static final int notification_top_pad_large_text = 2131165519;

    /**
     * Default thickness for fast scroll
     */
    public static final int fastscroll_default_thickness;

    /**
     * Margin for fast scroll
     */
    public static final int fastscroll_margin;

    /**
     * Minimum range for fast scroll
     */
    public static final int fastscroll_minimum_range;

    static {
        // These three fields are assigned in this static block rather than at declaration, so they
        // are not compile-time constants. Callers read them when DimenIds is initialised, and a
        // changed value here takes effect without recompiling those callers. The fields with
        // initialisers above are inlined into callers at compile time instead.
        fastscroll_default_thickness = 2131165324;
        // Each blank final in this block must be assigned exactly once. Leaving one unassigned or
        // assigning it twice fails to compile.
        fastscroll_margin = 2131165325;
        fastscroll_minimum_range = 2131165326;
    }
}
