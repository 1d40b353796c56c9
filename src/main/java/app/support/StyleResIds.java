/*
 * Lists style resource identifiers as public int constants. All are set inline except one blank
 * final that the static block assigns, so that field is read at run time instead of being copied
 * into callers.
 */
package app.support;

/**
 * Resource ID's.
 */
public final class StyleResIds {
    public static final int standalone_badge = 0x7f140005;
    public static final int standalone_badge_gravity_bottom_end = 0x7f140006;
    public static final int standalone_badge_gravity_bottom_start = 0x7f140007;
    public static final int standalone_badge_gravity_top_start = 0x7f140008;
    public static final int standalone_badge_offset = 0x7f140009;
    /**
     * Set in the static block to the single value between its neighbours' values, so the sequence
     * stays consecutive.
     */
    public static final int ua_automation_actions;
    public static final int ua_default_actions = 0x7f14000b;
    public static final int ua_default_channels = 0x7f14000c;
    public static final int ua_notification_button_overrides = 0x7f14000d;
    public static final int ua_notification_buttons = 0x7f14000e;

    static {
        ua_automation_actions = 0x7f14000a;
    }
}
