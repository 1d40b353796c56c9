/*
 * Holds the integer identifiers of animator resources as public constants, so code can name each
 * animation instead of using a literal value. Most fields are initialised inline and are
 * compile-time constants. The four fields initialised in the static block below are ordinary
 * finals instead. Callers read those four at run time rather than having the values copied in, and
 * they cannot serve as switch case labels.
 */
package app.support;

/**
 * Animator resource ID's.
 */
public final class AnimatorResIds {
    public static final int design_appbar_state_list_animator = 0x7f020000;
    public static final int design_fab_hide_motion_spec = 0x7f020001;
    public static final int design_fab_show_motion_spec = 0x7f020002;
    public static final int fragment_close_enter = 0x7f020003;
    public static final int fragment_close_exit = 0x7f020004;
    public static final int fragment_fade_enter = 0x7f020005;
    public static final int fragment_fade_exit = 0x7f020006;
    public static final int fragment_open_enter = 0x7f020007;
    public static final int fragment_open_exit = 0x7f020008;
    public static final int linear_indeterminate_line1_head_interpolator = 0x7f020009;
    public static final int linear_indeterminate_line1_tail_interpolator = 0x7f02000a;
    public static final int linear_indeterminate_line2_head_interpolator = 0x7f02000b;
    public static final int linear_indeterminate_line2_tail_interpolator = 0x7f02000c;
    /**
     * The values rise in order, but the sequence skips from 0x7f02000c to 0x7f020013 here, so an
     * identifier cannot be found by counting up from the first one.
     */
    public static final int mtrl_btn_state_list_anim = 0x7f020013;
    public static final int mtrl_btn_unelevated_state_list_anim = 0x7f020014;
    public static final int mtrl_card_state_list_anim = 0x7f020015;
    public static final int mtrl_chip_state_list_anim = 0x7f020016;
    public static final int mtrl_extended_fab_change_size_collapse_motion_spec = 0x7f020017;
    public static final int mtrl_extended_fab_change_size_expand_motion_spec = 0x7f020018;
    public static final int mtrl_extended_fab_hide_motion_spec = 0x7f020019;
    public static final int mtrl_extended_fab_show_motion_spec = 0x7f02001a;
    public static final int mtrl_extended_fab_state_list_animator = 0x7f02001b;
    public static final int mtrl_fab_hide_motion_spec = 0x7f02001c;
    public static final int mtrl_fab_show_motion_spec = 0x7f02001d;
    public static final int mtrl_fab_transformation_sheet_collapse_spec = 0x7f02001e;
    public static final int mtrl_fab_transformation_sheet_expand_spec = 0x7f02001f;
    /**
     * Declared without a value: each of these four must be assigned exactly once in the static
     * initializer below, or the class does not compile.
     */
    public static final int ua_iam_slide_in_bottom;
    public static final int ua_iam_slide_in_top;
    public static final int ua_iam_slide_out_bottom;
    public static final int ua_iam_slide_out_top;

    static {
        // Runs once, when the class is first initialised, so every read of these fields sees the
        // assigned values.
        ua_iam_slide_in_bottom = 0x7f020020;
        ua_iam_slide_in_top = 0x7f020021;
        ua_iam_slide_out_bottom = 0x7f020022;
        ua_iam_slide_out_top = 0x7f020023;
    }
}
