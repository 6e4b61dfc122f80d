/*
 * Holds int constants named for button, notification and gap dimensions, kept as static fields of
 * one final class so they can be looked up by name.
 */
package app.dimens;

public final class Dimens {

    public final static int compat_button_inset_horizontal_material = 0x7f070053;
    public final static int compat_button_inset_vertical_material = 0x7f070054;
    public final static int compat_button_padding_horizontal_material = 0x7f070055;
    public final static int compat_button_padding_vertical_material = 0x7f070056;
    public final static int compat_control_corner_material = 0x7f070057;
    public final static int compat_notification_large_icon_max_height = 0x7f070058;
    public final static int compat_notification_large_icon_max_width = 0x7f070059;
    /**
     * default_gap is a blank final that gets its value in the static block, so it is not a
     * compile-time constant like the other fields. Callers read it at run time instead of having
     * its value copied in, and it cannot serve as a switch case label.
     */
    public final static int default_gap;
    public final static int notification_action_icon_size = 0x7f070141;
    public final static int notification_action_text_size = 0x7f070142;
    public final static int notification_big_circle_margin = 0x7f070143;
    public final static int notification_content_margin_start = 0x7f070144;
    public final static int notification_large_icon_height = 0x7f070145;
    public final static int notification_large_icon_width = 0x7f070146;
    public final static int notification_main_column_padding_top = 0x7f070147;
    public final static int notification_media_narrow_margin = 0x7f070148;
    public final static int notification_right_icon_size = 0x7f070149;
    public final static int notification_right_side_padding_top = 0x7f07014a;
    public final static int notification_small_icon_background_padding = 0x7f07014b;
    public final static int notification_small_icon_size_as_large = 0x7f07014c;
    public final static int notification_subtext_size = 0x7f07014d;
    public final static int notification_top_pad = 0x7f07014e;
    public final static int notification_top_pad_large_text = 0x7f07014f;

    static {
        // A static blank final must be assigned exactly once before class initialization ends, and
        // this is its only assignment.
        default_gap = 0x7f07005b;
    }
}
