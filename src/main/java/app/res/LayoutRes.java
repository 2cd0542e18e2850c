/*
 * Declares named int constants for layouts as public static final literals, so each is a
 * compile-time constant inlined into the classes that read it and usable as a switch case label;
 * the final class holds no methods or state.
 */
package app.res;

/**
 * 布局常量声明
 *
 */
public final class LayoutRes {


    /**
     * Declared first with 2131492869, while the abc_ fields as a whole span 2131492864
     * (action_bar_title_item) to 2131492891 (tooltip) regardless of source order.
     */
    public static final int abc_action_mode_close_item_material = 2131492869;

    public static final int abc_action_bar_up_container = 2131492865;

    public static final int abc_action_mode_bar = 2131492868;

    public static final int abc_action_menu_layout = 2131492867;

    public static final int abc_action_menu_item_layout = 2131492866;

    public static final int abc_action_bar_title_item = 2131492864;

    public static final int abc_activity_chooser_view_list_item = 2131492871;

    public static final int abc_activity_chooser_view = 2131492870;

    public static final int abc_alert_dialog_title_material = 2131492874;

    public static final int abc_alert_dialog_button_bar_material = 2131492872;

    public static final int abc_alert_dialog_material = 2131492873;

    public static final int abc_dialog_title_material = 2131492876;

    public static final int abc_cascading_menu_item_layout = 2131492875;

    public static final int abc_expanded_menu_layout = 2131492877;

    public static final int abc_list_menu_item_checkbox = 2131492878;

    public static final int abc_list_menu_item_layout = 2131492880;

    public static final int abc_list_menu_item_icon = 2131492879;

    public static final int abc_list_menu_item_radio = 2131492881;

    public static final int abc_popup_menu_header_item_layout = 2131492882;

    public static final int abc_popup_menu_item_layout = 2131492883;

    public static final int abc_screen_content_include = 2131492884;

    public static final int abc_screen_simple = 2131492885;

    public static final int abc_screen_simple_overlay_action_mode = 2131492886;

    public static final int abc_screen_toolbar = 2131492887;

    public static final int abc_search_dropdown_item_icons_2line = 2131492888;

    public static final int abc_search_view = 2131492889;

    public static final int abc_select_dialog_material = 2131492890;

    public static final int abc_tooltip = 2131492891;

    /**
     * The select_dialog and support spinner fields take the consecutive values 2131493038 to
     * 2131493041, above the notification block that follows them in source.
     */
    public static final int select_dialog_item_material = 2131493038;

    public static final int select_dialog_multichoice_material = 2131493039;

    public static final int select_dialog_singlechoice_material = 2131493040;

    public static final int support_simple_spinner_dropdown_item = 2131493041;

    /**
     * Notification layout values rise with source order here but skip numbers, jumping from
     * 2131493022 to 2131493030 and from 2131493031 to 2131493035.
     */
    public static final int notification_action = 2131493021;

    public static final int notification_action_tombstone = 2131493022;

    public static final int notification_template_custom_big = 2131493030;

    public static final int notification_template_icon_group = 2131493031;

    public static final int notification_template_part_chronometer = 2131493035;

    public static final int notification_template_part_time = 2131493036;

    /**
     * Declared last, yet 2131492931 falls between the abc_ block and the notification block.
     */
    public static final int custom_dialog = 2131492931;
}
