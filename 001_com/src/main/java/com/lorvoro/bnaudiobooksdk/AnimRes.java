/*
 * Holds int identifiers as public static final fields of an abstract class, so callers read them
 * as AnimRes.name and never create an instance with new. Every value except tutorial_indicator is
 * a compile-time constant, which the Java compiler copies into any class that reads it.
 * tutorial_indicator is set in the static initializer instead, so readers fetch it at run time and
 * trigger initialization of this class on first access. TutorialDialog passes it as an argument
 * when it sets up its page indicator.
 */
package com.lorvoro.bnaudiobooksdk;

public abstract class AnimRes {
    public static final int design_appbar_state_list_animator= 2130837504;
    public static final int design_fab_hide_motion_spec= 2130837505;
    public static final int design_fab_show_motion_spec= 2130837506;
    public static final int fragment_close_enter= 2130837507;
    public static final int fragment_close_exit= 2130837508;
    public static final int fragment_fade_enter= 2130837509;
    public static final int fragment_fade_exit= 2130837510;
    public static final int fragment_open_enter= 2130837511;
    public static final int fragment_open_exit= 2130837512;
    public static final int m3_btn_elevated_btn_state_list_anim= 2130837514;
    public static final int m3_btn_state_list_anim= 2130837515;
    public static final int m3_card_elevated_state_list_anim= 2130837516;
    public static final int m3_card_state_list_anim= 2130837517;
    public static final int m3_chip_state_list_anim= 2130837518;
    public static final int m3_elevated_chip_state_list_anim= 2130837519;
    public static final int m3_extended_fab_change_size_collapse_motion_spec= 2130837520;
    public static final int m3_extended_fab_change_size_expand_motion_spec= 2130837521;
    public static final int m3_extended_fab_hide_motion_spec= 2130837522;
    public static final int m3_extended_fab_show_motion_spec= 2130837523;
    public static final int m3_extended_fab_state_list_animator= 2130837524;
    public static final int mtrl_btn_state_list_anim= 2130837525;
    public static final int mtrl_btn_unelevated_state_list_anim= 2130837526;
    public static final int mtrl_card_state_list_anim= 2130837527;
    public static final int mtrl_chip_state_list_anim= 2130837528;
    public static final int mtrl_extended_fab_change_size_collapse_motion_spec= 2130837529;
    public static final int mtrl_extended_fab_change_size_expand_motion_spec= 2130837530;
    public static final int mtrl_extended_fab_hide_motion_spec= 2130837531;
    public static final int mtrl_extended_fab_show_motion_spec= 2130837532;
    public static final int mtrl_extended_fab_state_list_animator= 2130837533;
    public static final int mtrl_fab_hide_motion_spec= 2130837534;
    public static final int mtrl_fab_show_motion_spec= 2130837535;
    public static final int mtrl_fab_transformation_sheet_collapse_spec= 2130837536;
    public static final int mtrl_fab_transformation_sheet_expand_spec= 2130837537;
    /**
     * Blank final given its value only in the static block below. It is not a constant expression,
     * so it cannot be used as a switch case label or an annotation value, and each reader reads it
     * through this class.
     */
    public static final int tutorial_indicator;

    static {
        // Values in this class rise in declaration order, including this one, so no two names
        // share a number. Keep any added value distinct from the others.
        tutorial_indicator= 2130837538;
    }
}
