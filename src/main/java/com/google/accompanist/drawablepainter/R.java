package com.google.accompanist.drawablepainter;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int vector_tint_color = 2131034357;

    public static int vector_tint_theme_color = 2131034358;
  }

  public static final class id {
    private id() {}

    public static int accessibility_custom_action_0 = 2131296272;

    public static int accessibility_custom_action_1 = 2131296273;

    public static int accessibility_custom_action_10 = 2131296274;

    public static int accessibility_custom_action_11 = 2131296275;

    public static int accessibility_custom_action_12 = 2131296276;

    public static int accessibility_custom_action_13 = 2131296277;

    public static int accessibility_custom_action_14 = 2131296278;

    public static int accessibility_custom_action_15 = 2131296279;

    public static int accessibility_custom_action_16 = 2131296280;

    public static int accessibility_custom_action_17 = 2131296281;

    public static int accessibility_custom_action_18 = 2131296282;

    public static int accessibility_custom_action_19 = 2131296283;

    public static int accessibility_custom_action_2 = 2131296284;

    public static int accessibility_custom_action_20 = 2131296285;

    public static int accessibility_custom_action_21 = 2131296286;

    public static int accessibility_custom_action_22 = 2131296287;

    public static int accessibility_custom_action_23 = 2131296288;

    public static int accessibility_custom_action_24 = 2131296289;

    public static int accessibility_custom_action_25 = 2131296290;

    public static int accessibility_custom_action_26 = 2131296291;

    public static int accessibility_custom_action_27 = 2131296292;

    public static int accessibility_custom_action_28 = 2131296293;

    public static int accessibility_custom_action_29 = 2131296294;

    public static int accessibility_custom_action_3 = 2131296295;

    public static int accessibility_custom_action_30 = 2131296296;

    public static int accessibility_custom_action_31 = 2131296297;

    public static int accessibility_custom_action_4 = 2131296298;

    public static int accessibility_custom_action_5 = 2131296299;

    public static int accessibility_custom_action_6 = 2131296300;

    public static int accessibility_custom_action_7 = 2131296301;

    public static int accessibility_custom_action_8 = 2131296302;

    public static int accessibility_custom_action_9 = 2131296303;

    public static int androidx_compose_ui_view_composition_context = 2131296336;

    public static int compose_view_saveable_id_tag = 2131296395;

    public static int consume_window_insets_tag = 2131296398;

    public static int hide_in_inspector_tag = 2131296484;

    public static int inspection_slot_table_set = 2131296500;

    public static int wrapped_composition_tag = 2131296787;
  }

  public static final class string {
    private string() {}

    public static int close_drawer = 2131755163;

    public static int close_sheet = 2131755164;

    public static int default_error_message = 2131755183;

    public static int default_popup_window_title = 2131755184;

    public static int dropdown_menu = 2131755189;

    public static int in_progress = 2131755197;

    public static int indeterminate = 2131755198;

    public static int navigation_menu = 2131755327;

    public static int not_selected = 2131755328;

    public static int range_end = 2131755336;

    public static int range_start = 2131755337;

    public static int selected = 2131755339;

    public static int switch_role = 2131755349;

    public static int tab = 2131755350;

    public static int template_percent = 2131755351;
  }

  public static final class style {
    private style() {}

    public static int DialogWindowTheme = 2131820788;

    public static int FloatingDialogWindowTheme = 2131820792;
  }
}
