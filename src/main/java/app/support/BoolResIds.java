/*
 * Maps boolean resource names to integer identifiers. Two fields are blank finals set in the
 * static block, so callers read them at run time and do not inline them as constants.
 */
package app.support;

/**
 * Bool resource ID's.
 */
public final class BoolResIds {
    public static final int abc_action_bar_embed_tabs = 0x7f050000;
    public static final int abc_config_actionMenuItemAllCaps = 0x7f050001;
    public static final int enable_system_alarm_service_default = 0x7f050013;
    public static final int enable_system_foreground_service_default = 0x7f050014;
    public static final int enable_system_job_service_default = 0x7f050015;
    public static final int mtrl_btn_textappearance_all_caps = 0x7f050037;
    /**
     * Both are assigned in the static block; their values fall between those of the inline
     * neighbours above and below.
     */
    public static final int ua_iam_html_allow_fullscreen_display;
    public static final int ua_iam_modal_allow_fullscreen_display;
    public static final int workmanager_test_configuration = 0x7f05004c;

    static {
        ua_iam_html_allow_fullscreen_display = 0x7f050046;
        ua_iam_modal_allow_fullscreen_display = 0x7f050047;
    }
}
