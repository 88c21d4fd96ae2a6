package vip.wuven.android;

public final class R {
    private R() {}

    public static final class color {
        public static int widget_background = 0x7f050104;
        public static int widget_gold = 0x7f050105;
        public static int widget_line = 0x7f050106;
        public static int widget_muted = 0x7f050107;
        public static int widget_text = 0x7f050108;
        public static int wuven_background = 0x7f050109;

        private color() {}
    }

    public static final class drawable {
        public static int ic_notification = 0x7f07022c;
        public static int native_drawer_mark = 0x7f070241;
        public static int native_drawer_mark_gold = 0x7f070242;
        public static int native_drawer_mark_ink = 0x7f070243;
        public static int native_home_astrodice = 0x7f070244;
        public static int native_home_coin = 0x7f070245;
        public static int native_home_crystal = 0x7f070246;
        public static int native_home_feather = 0x7f070247;
        public static int native_home_lenormand = 0x7f070248;
        public static int native_home_maya = 0x7f070249;
        public static int native_home_moon = 0x7f07024a;
        public static int native_home_numbers = 0x7f07024b;
        public static int native_home_relationship = 0x7f07024c;
        public static int native_home_runes = 0x7f07024d;
        public static int native_home_stars = 0x7f07024e;
        public static int native_home_taiji = 0x7f07024f;
        public static int native_home_tarot = 0x7f070250;
        public static int native_home_yijing = 0x7f070251;
        public static int native_oracle_flower_back = 0x7f070252;
        public static int native_oracle_flower_center = 0x7f070253;
        public static int native_oracle_flower_petal = 0x7f070254;
        public static int native_oracle_flower_stem = 0x7f070255;
        public static int native_oracle_lenormand_01 = 0x7f070256;
        public static int native_oracle_lenormand_02 = 0x7f070257;
        public static int native_oracle_lenormand_03 = 0x7f070258;
        public static int native_oracle_lenormand_04 = 0x7f070259;
        public static int native_oracle_lenormand_05 = 0x7f07025a;
        public static int native_oracle_lenormand_06 = 0x7f07025b;
        public static int native_oracle_lenormand_07 = 0x7f07025c;
        public static int native_oracle_lenormand_08 = 0x7f07025d;
        public static int native_oracle_lenormand_09 = 0x7f07025e;
        public static int native_oracle_lenormand_10 = 0x7f07025f;
        public static int native_oracle_lenormand_11 = 0x7f070260;
        public static int native_oracle_lenormand_12 = 0x7f070261;
        public static int native_oracle_lenormand_13 = 0x7f070262;
        public static int native_oracle_lenormand_14 = 0x7f070263;
        public static int native_oracle_lenormand_15 = 0x7f070264;
        public static int native_oracle_lenormand_16 = 0x7f070265;
        public static int native_oracle_lenormand_17 = 0x7f070266;
        public static int native_oracle_lenormand_18 = 0x7f070267;
        public static int native_oracle_lenormand_19 = 0x7f070268;
        public static int native_oracle_lenormand_20 = 0x7f070269;
        public static int native_oracle_lenormand_21 = 0x7f07026a;
        public static int native_oracle_lenormand_22 = 0x7f07026b;
        public static int native_oracle_lenormand_23 = 0x7f07026c;
        public static int native_oracle_lenormand_24 = 0x7f07026d;
        public static int native_oracle_lenormand_25 = 0x7f07026e;
        public static int native_oracle_lenormand_26 = 0x7f07026f;
        public static int native_oracle_lenormand_27 = 0x7f070270;
        public static int native_oracle_lenormand_28 = 0x7f070271;
        public static int native_oracle_lenormand_29 = 0x7f070272;
        public static int native_oracle_lenormand_30 = 0x7f070273;
        public static int native_oracle_lenormand_31 = 0x7f070274;
        public static int native_oracle_lenormand_32 = 0x7f070275;
        public static int native_oracle_lenormand_33 = 0x7f070276;
        public static int native_oracle_lenormand_34 = 0x7f070277;
        public static int native_oracle_lenormand_35 = 0x7f070278;
        public static int native_oracle_lenormand_36 = 0x7f070279;
        public static int native_oracle_lenormand_back = 0x7f07027a;
        public static int native_oracle_sibilla_01 = 0x7f07027b;
        public static int native_oracle_sibilla_02 = 0x7f07027c;
        public static int native_oracle_sibilla_03 = 0x7f07027d;
        public static int native_oracle_sibilla_04 = 0x7f07027e;
        public static int native_oracle_sibilla_05 = 0x7f07027f;
        public static int native_oracle_sibilla_06 = 0x7f070280;
        public static int native_oracle_sibilla_07 = 0x7f070281;
        public static int native_oracle_sibilla_08 = 0x7f070282;
        public static int native_oracle_sibilla_09 = 0x7f070283;
        public static int native_oracle_sibilla_10 = 0x7f070284;
        public static int native_oracle_sibilla_11 = 0x7f070285;
        public static int native_oracle_sibilla_12 = 0x7f070286;
        public static int native_oracle_sibilla_13 = 0x7f070287;
        public static int native_oracle_sibilla_14 = 0x7f070288;
        public static int native_oracle_sibilla_15 = 0x7f070289;
        public static int native_oracle_sibilla_16 = 0x7f07028a;
        public static int native_oracle_sibilla_17 = 0x7f07028b;
        public static int native_oracle_sibilla_18 = 0x7f07028c;
        public static int native_oracle_sibilla_19 = 0x7f07028d;
        public static int native_oracle_sibilla_20 = 0x7f07028e;
        public static int native_oracle_sibilla_21 = 0x7f07028f;
        public static int native_oracle_sibilla_22 = 0x7f070290;
        public static int native_oracle_sibilla_23 = 0x7f070291;
        public static int native_oracle_sibilla_24 = 0x7f070292;
        public static int native_oracle_sibilla_25 = 0x7f070293;
        public static int native_oracle_sibilla_26 = 0x7f070294;
        public static int native_oracle_sibilla_27 = 0x7f070295;
        public static int native_oracle_sibilla_28 = 0x7f070296;
        public static int native_oracle_sibilla_29 = 0x7f070297;
        public static int native_oracle_sibilla_30 = 0x7f070298;
        public static int native_oracle_sibilla_31 = 0x7f070299;
        public static int native_oracle_sibilla_32 = 0x7f07029a;
        public static int native_oracle_sibilla_33 = 0x7f07029b;
        public static int native_oracle_sibilla_34 = 0x7f07029c;
        public static int native_oracle_sibilla_35 = 0x7f07029d;
        public static int native_oracle_sibilla_36 = 0x7f07029e;
        public static int native_oracle_sibilla_37 = 0x7f07029f;
        public static int native_oracle_sibilla_38 = 0x7f0702a0;
        public static int native_oracle_sibilla_39 = 0x7f0702a1;
        public static int native_oracle_sibilla_40 = 0x7f0702a2;
        public static int native_oracle_sibilla_41 = 0x7f0702a3;
        public static int native_oracle_sibilla_42 = 0x7f0702a4;
        public static int native_oracle_sibilla_43 = 0x7f0702a5;
        public static int native_oracle_sibilla_44 = 0x7f0702a6;
        public static int native_oracle_sibilla_45 = 0x7f0702a7;
        public static int native_oracle_sibilla_46 = 0x7f0702a8;
        public static int native_oracle_sibilla_47 = 0x7f0702a9;
        public static int native_oracle_sibilla_48 = 0x7f0702aa;
        public static int native_oracle_sibilla_49 = 0x7f0702ab;
        public static int native_oracle_sibilla_50 = 0x7f0702ac;
        public static int native_oracle_sibilla_51 = 0x7f0702ad;
        public static int native_oracle_sibilla_52 = 0x7f0702ae;
        public static int native_oracle_sibilla_back = 0x7f0702af;
        public static int native_wordmark = 0x7f0702b0;
        public static int native_wordmark_gold = 0x7f0702b1;
        public static int native_wordmark_ink = 0x7f0702b2;
        public static int shortcut_ask = 0x7f0702c5;
        public static int shortcut_ask_fg = 0x7f0702c6;
        public static int shortcut_space = 0x7f0702c7;
        public static int shortcut_space_fg = 0x7f0702c8;
        public static int shortcut_today = 0x7f0702c9;
        public static int shortcut_today_fg = 0x7f0702ca;
        public static int widget_bg = 0x7f0702d0;
        public static int widget_bg_christmas = 0x7f0702d1;
        public static int widget_garland = 0x7f0702d2;
        public static int widget_pill = 0x7f0702d3;
        public static int widget_pill_christmas = 0x7f0702d4;
        public static int widget_seal = 0x7f0702d5;
        public static int widget_seal_christmas = 0x7f0702d6;
        public static int widget_sky_afternoon = 0x7f0702d7;
        public static int widget_sky_away = 0x7f0702d8;
        public static int widget_sky_evening = 0x7f0702d9;
        public static int widget_sky_late = 0x7f0702da;
        public static int widget_sky_missed = 0x7f0702db;
        public static int widget_sky_morning = 0x7f0702dc;
        public static int widget_sky_newcomer = 0x7f0702dd;
        public static int widget_sky_night = 0x7f0702de;
        public static int widget_sky_noon = 0x7f0702df;
        public static int widget_xiwu_cross = 0x7f0702e0;
        public static int widget_xiwu_cross_christmas = 0x7f0702e1;
        public static int widget_xiwu_eat = 0x7f0702e2;
        public static int widget_xiwu_eat_christmas = 0x7f0702e3;
        public static int widget_xiwu_friendly = 0x7f0702e4;
        public static int widget_xiwu_friendly_christmas = 0x7f0702e5;
        public static int widget_xiwu_lounging = 0x7f0702e6;
        public static int widget_xiwu_lounging_christmas = 0x7f0702e7;
        public static int widget_xiwu_magic = 0x7f0702e8;
        public static int widget_xiwu_magic_christmas = 0x7f0702e9;
        public static int widget_xiwu_read = 0x7f0702ea;
        public static int widget_xiwu_read_christmas = 0x7f0702eb;
        public static int widget_xiwu_side_eye = 0x7f0702ec;
        public static int widget_xiwu_side_eye_christmas = 0x7f0702ed;
        public static int widget_xiwu_sleep = 0x7f0702ee;
        public static int widget_xiwu_sleep_christmas = 0x7f0702ef;
        public static int widget_xiwu_tear = 0x7f0702f0;
        public static int widget_xiwu_tear_christmas = 0x7f0702f1;
        public static int widget_xiwu_wake = 0x7f0702f2;
        public static int widget_xiwu_wake_christmas = 0x7f0702f3;
        public static int widget_xiwu_wave = 0x7f0702f4;
        public static int widget_xiwu_wave_christmas = 0x7f0702f5;
        public static int widget_xiwu_worried = 0x7f0702f6;
        public static int widget_xiwu_worried_christmas = 0x7f0702f7;
        public static int xmas_reindeer = 0x7f0702f8;
        public static int xmas_tree = 0x7f0702f9;

        private drawable() {}
    }

    public static final class id {
        public static int widget_ask = 0x7f0901f9;
        public static int widget_card = 0x7f0901fa;
        public static int widget_chat = 0x7f0901fb;
        public static int widget_consultations = 0x7f0901fc;
        public static int widget_daily = 0x7f0901fd;
        public static int widget_date = 0x7f0901fe;
        public static int widget_detail = 0x7f0901ff;
        public static int widget_figure = 0x7f090200;
        public static int widget_fortune = 0x7f090201;
        public static int widget_garland = 0x7f090202;
        public static int widget_label = 0x7f090203;
        public static int widget_main = 0x7f090204;
        public static int widget_note = 0x7f090205;
        public static int widget_pill = 0x7f090206;
        public static int widget_question = 0x7f090207;
        public static int widget_root = 0x7f090208;
        public static int widget_rule_1 = 0x7f090209;
        public static int widget_rule_2 = 0x7f09020a;
        public static int widget_rule_3 = 0x7f09020b;
        public static int widget_seal = 0x7f09020c;
        public static int widget_sub = 0x7f09020d;
        public static int widget_words = 0x7f09020e;

        private id() {}
    }

    public static final class layout {
        public static int widget_next = 0x7f0c0083;
        public static int widget_shortcuts = 0x7f0c0085;
        public static int widget_today = 0x7f0c0086;
        public static int widget_unread = 0x7f0c0087;
        public static int widget_xiwu = 0x7f0c0088;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class raw {
        public static int christmas_lines = 0x7f0f0000;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f10007e;
        public static int biometric_cancel = 0x7f100081;
        public static int biometric_confirm_title = 0x7f100082;
        public static int biometric_enroll_body = 0x7f100083;
        public static int biometric_enroll_title = 0x7f100084;
        public static int biometric_signin_body = 0x7f100085;
        public static int biometric_signin_title = 0x7f100086;
        public static int channel_campaigns = 0x7f100090;
        public static int channel_campaigns_body = 0x7f100091;
        public static int channel_important = 0x7f100092;
        public static int channel_important_body = 0x7f100093;
        public static int channel_messages = 0x7f100094;
        public static int channel_messages_body = 0x7f100095;
        public static int download_failed = 0x7f1000b1;
        public static int download_saved = 0x7f1000b2;
        public static int download_saved_as = 0x7f1000b3;
        public static int download_too_large = 0x7f1000b4;
        public static int launcher_ask = 0x7f1000c0;
        public static int launcher_space = 0x7f1000c1;
        public static int launcher_today = 0x7f1000c2;
        public static int native_preview_app_name = 0x7f10013d;
        public static int native_website_preview_app_name = 0x7f10013e;
        public static int offline_message = 0x7f100141;
        public static int offline_retry = 0x7f100142;
        public static int shortcut_ask = 0x7f10014c;
        public static int shortcut_chat = 0x7f10014d;
        public static int shortcut_consultations = 0x7f10014e;
        public static int shortcut_daily = 0x7f10014f;
        public static int widget_card_label = 0x7f10015b;
        public static int widget_fortune_label = 0x7f10015c;
        public static int widget_name_separator = 0x7f10015d;
        public static int widget_next_description = 0x7f10015e;
        public static int widget_next_name = 0x7f10015f;
        public static int widget_next_none = 0x7f100160;
        public static int widget_next_none_body = 0x7f100161;
        public static int widget_separator = 0x7f100162;
        public static int widget_shortcuts_description = 0x7f100163;
        public static int widget_shortcuts_name = 0x7f100164;
        public static int widget_sign_in = 0x7f100165;
        public static int widget_sign_in_body = 0x7f100166;
        public static int widget_summary_off = 0x7f100167;
        public static int widget_summary_off_body = 0x7f100168;
        public static int widget_today_description = 0x7f100169;
        public static int widget_today_fallback = 0x7f10016a;
        public static int widget_today_name = 0x7f10016b;
        public static int widget_today_sign_in = 0x7f10016c;
        public static int widget_today_summary_off = 0x7f10016d;
        public static int widget_unread_description = 0x7f10016e;
        public static int widget_unread_name = 0x7f10016f;
        public static int widget_unread_none = 0x7f100170;
        public static int widget_xiwu_description = 0x7f100171;
        public static int widget_xiwu_name = 0x7f100172;
        public static int widget_xiwu_placeholder = 0x7f100173;

        private string() {}
    }

    public static final class style {
        public static int Wuven = 0x7f1102e9;
        public static int WuvenAirwallexHost = 0x7f1102ea;
        public static int WuvenNativeChristmas = 0x7f1102eb;
        public static int WuvenNativeHeidi = 0x7f1102ec;
        public static int WuvenNativeLandy = 0x7f1102ed;
        public static int WuvenNativePlain = 0x7f1102ee;
        public static int WuvenNativePreview = 0x7f1102ef;
        public static int WuvenNativePri = 0x7f1102f0;

        private style() {}
    }

    public static final class xml {
        public static int shortcuts = 0x7f130000;
        public static int widget_next_info = 0x7f130006;
        public static int widget_shortcuts_info = 0x7f130007;
        public static int widget_today_info = 0x7f130008;
        public static int widget_unread_info = 0x7f130009;
        public static int widget_xiwu_info = 0x7f13000a;

        private xml() {}
    }
}
