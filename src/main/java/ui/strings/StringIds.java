/*
 * Holds int constants that the class comment calls string resource ids, all static and final, so
 * the class keeps no state of its own. Most values are fixed in their declarations; three are left
 * blank and assigned once in the static initializer at the end.
 */
package ui.strings;

/**
 * String resource ids.
 */
public final class StringIds {

    /**
     * The values from here through abc_toolbar_collapse_description are consecutive, each one more
     * than the field above, running from 2131820544 to 2131820570.
     */
    public static final int abc_action_bar_home_description = 2131820544;
    public static final int abc_action_bar_up_description = 2131820545;
    public static final int abc_action_menu_overflow_description = 2131820546;
    public static final int abc_action_mode_done = 2131820547;
    public static final int abc_activity_chooser_view_see_all = 2131820548;
    public static final int abc_activitychooserview_choose_application = 2131820549;
    public static final int abc_capital_off = 2131820550;
    public static final int abc_capital_on = 2131820551;
    public static final int abc_menu_alt_shortcut_label = 2131820552;
    public static final int abc_menu_ctrl_shortcut_label = 2131820553;
    public static final int abc_menu_delete_shortcut_label = 2131820554;
    public static final int abc_menu_enter_shortcut_label = 2131820555;
    public static final int abc_menu_function_shortcut_label = 2131820556;
    public static final int abc_menu_meta_shortcut_label = 2131820557;
    public static final int abc_menu_shift_shortcut_label = 2131820558;
    public static final int abc_menu_space_shortcut_label = 2131820559;
    public static final int abc_menu_sym_shortcut_label = 2131820560;
    public static final int abc_prepend_shortcut_label = 2131820561;
    public static final int abc_search_hint = 2131820562;
    public static final int abc_searchview_description_clear = 2131820563;
    public static final int abc_searchview_description_query = 2131820564;
    public static final int abc_searchview_description_search = 2131820565;
    public static final int abc_searchview_description_submit = 2131820566;
    public static final int abc_searchview_description_voice = 2131820567;
    public static final int abc_shareactionprovider_share_with = 2131820568;
    public static final int abc_shareactionprovider_share_with_application = 2131820569;
    public static final int abc_toolbar_collapse_description = 2131820570;
    /**
     * From here the values still rise in declaration order but with gaps, for example 2131820570
     * above jumps to 2131820590 here.
     */
    public static final int client_only_mask_character = 2131820590;
    public static final int client_only_masking_regex = 2131820591;
    /**
     * Declared blank final, so the language requires the static block below to assign it exactly
     * once. Unlike the other fields it is not a constant expression, so it cannot be a switch case
     * label and is not inlined into other classes at compile time.
     */
    public static final int csds_qa_url;
    public static final int csds_url;
    public static final int foreground_service_notification_channel_id = 2131820680;
    public static final int foreground_service_notification_channel_name = 2131820681;
    /**
     * Also a blank final assigned in the static block; its value 2131820731 still falls between
     * its neighbors 2131820681 and 2131820944.
     */
    public static final int get_engagement_url;
    public static final int lp_enter_message_speech_recognition_state = 2131820944;
    public static final int lp_system_message_client_only_masked = 2131821014;
    public static final int lp_system_message_real_time_masked = 2131821015;
    public static final int lptag_domain = 2131821042;
    public static final int lptag_qa_domain = 2131821043;
    public static final int push_notification_channel_id = 2131821116;
    public static final int push_notification_channel_name = 2131821117;
    public static final int real_time_mask_character = 2131821118;
    public static final int real_time_masking_regex = 2131821119;
    public static final int search_menu_title = 2131821124;
    public static final int send_sde_url = 2131821125;
    public static final int status_bar_notification_info_overflow = 2131821176;

    static {
        // Runs once when the class is initialized, and the compiler rejects the class if any of
        // these three fields is left unassigned or assigned twice.
        csds_qa_url = 2131820638;
        csds_url = 2131820639;
        get_engagement_url = 2131820731;
    }

}
