/*
 * Holds integer resource identifiers for dimension values, one public static final field per
 * dimension, for code that looks sizes up through the Android resources API instead of using
 * literal values. Most fields get a constant initializer where they are declared; the two
 * browser_actions fields are instead assigned in the static initializer, which the Java rules
 * treat differently.
 */
package androidx.browser;

public final class R$dimen
{
    /**
     * Assigned in the static block rather than at declaration, so it is not a compile-time
     * constant: other classes read it when this class is initialized instead of having the number
     * copied into their own code.
     */
    public static final int browser_actions_context_menu_max_width;
    public static final int browser_actions_context_menu_min_padding;
    public static final int compat_button_inset_horizontal_material = 2131165271;
    public static final int compat_button_inset_vertical_material = 2131165272;
    public static final int compat_button_padding_horizontal_material = 2131165273;
    public static final int compat_button_padding_vertical_material = 2131165274;
    public static final int compat_control_corner_material = 2131165275;
    public static final int compat_notification_large_icon_max_height = 2131165276;
    public static final int compat_notification_large_icon_max_width = 2131165277;
    public static final int notification_action_icon_size = 2131165490;
    public static final int notification_action_text_size = 2131165491;
    public static final int notification_big_circle_margin = 2131165492;
    public static final int notification_content_margin_start = 2131165493;
    public static final int notification_large_icon_height = 2131165494;
    public static final int notification_large_icon_width = 2131165495;
    public static final int notification_main_column_padding_top = 2131165496;
    public static final int notification_media_narrow_margin = 2131165497;
    public static final int notification_right_icon_size = 2131165498;
    public static final int notification_right_side_padding_top = 2131165499;
    public static final int notification_small_icon_background_padding = 2131165500;
    public static final int notification_small_icon_size_as_large = 2131165501;
    public static final int notification_subtext_size = 2131165502;
    public static final int notification_top_pad = 2131165503;
    public static final int notification_top_pad_large_text = 2131165504;
    
    static {
        browser_actions_context_menu_max_width = 2131165266;
        browser_actions_context_menu_min_padding = 2131165267;
    }
}
