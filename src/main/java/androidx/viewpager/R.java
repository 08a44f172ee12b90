package androidx.viewpager;

public final class R {

    public static final class attr {
        public static int alpha = 2130968616;
        public static int font = 2130968818;
        public static int fontProviderAuthority = 2130968821;
        public static int fontProviderCerts = 2130968822;
        public static int fontProviderFetchStrategy = 2130968823;
        public static int fontProviderFetchTimeout = 2130968824;
        public static int fontProviderPackage = 2130968825;
        public static int fontProviderQuery = 2130968826;
        public static int fontStyle = 2130968827;
        public static int fontVariationSettings = 2130968828;
        public static int fontWeight = 2130968829;
        public static int ttcIndex = 2130969173;

        private attr() {
        }
    }

    public static final class color {
        public static int notification_action_color_filter = 2131099771;
        public static int notification_icon_bg_color = 2131099772;
        public static int ripple_material_light = 2131099783;
        public static int secondary_text_default_material_light = 2131099794;

        private color() {
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131165263;
        public static int compat_button_inset_vertical_material = 2131165264;
        public static int compat_button_padding_horizontal_material = 2131165265;
        public static int compat_button_padding_vertical_material = 2131165266;
        public static int compat_control_corner_material = 2131165267;
        public static int compat_notification_large_icon_max_height = 2131165268;
        public static int compat_notification_large_icon_max_width = 2131165269;
        public static int notification_action_icon_size = 2131165380;
        public static int notification_action_text_size = 2131165381;
        public static int notification_big_circle_margin = 2131165382;
        public static int notification_content_margin_start = 2131165383;
        public static int notification_large_icon_height = 2131165384;
        public static int notification_large_icon_width = 2131165385;
        public static int notification_main_column_padding_top = 2131165386;
        public static int notification_media_narrow_margin = 2131165387;
        public static int notification_right_icon_size = 2131165388;
        public static int notification_right_side_padding_top = 2131165389;
        public static int notification_small_icon_background_padding = 2131165390;
        public static int notification_small_icon_size_as_large = 2131165391;
        public static int notification_subtext_size = 2131165392;
        public static int notification_top_pad = 2131165393;
        public static int notification_top_pad_large_text = 2131165394;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int notification_action_background = 2131230894;
        public static int notification_bg = 2131230895;
        public static int notification_bg_low = 2131230896;
        public static int notification_bg_low_normal = 2131230897;
        public static int notification_bg_low_pressed = 2131230898;
        public static int notification_bg_normal = 2131230899;
        public static int notification_bg_normal_pressed = 2131230900;
        public static int notification_icon_background = 2131230901;
        public static int notification_template_icon_bg = 2131230902;
        public static int notification_template_icon_low_bg = 2131230903;
        public static int notification_tile_bg = 2131230904;
        public static int notify_panel_notification_icon_bg = 2131230905;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_container = 2131296270;
        public static int action_divider = 2131296272;
        public static int action_image = 2131296273;
        public static int action_text = 2131296279;
        public static int actions = 2131296280;
        public static int async = 2131296289;
        public static int blocking = 2131296294;
        public static int chronometer = 2131296345;
        public static int forever = 2131296401;
        public static int icon = 2131296415;
        public static int icon_group = 2131296416;
        public static int info = 2131296438;
        public static int italic = 2131296446;
        public static int line1 = 2131296459;
        public static int line3 = 2131296460;
        public static int normal = 2131296485;
        public static int notification_background = 2131296486;
        public static int notification_main_column = 2131296487;
        public static int notification_main_column_container = 2131296488;
        public static int right_icon = 2131296515;
        public static int right_side = 2131296516;
        public static int tag_transition_group = 2131296573;
        public static int tag_unhandled_key_event_manager = 2131296574;
        public static int tag_unhandled_key_listeners = 2131296575;
        public static int text = 2131296576;
        public static int text2 = 2131296578;
        public static int time = 2131296591;
        public static int title = 2131296592;

        private id() {
        }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131361807;

        private integer() {
        }
    }

    public static final class layout {
        public static int notification_action = 2131492950;
        public static int notification_action_tombstone = 2131492951;
        public static int notification_template_custom_big = 2131492959;
        public static int notification_template_icon_group = 2131492960;
        public static int notification_template_part_chronometer = 2131492964;
        public static int notification_template_part_time = 2131492965;

        private layout() {
        }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 2131624037;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2131689761;
        public static int TextAppearance_Compat_Notification_Info = 2131689762;
        public static int TextAppearance_Compat_Notification_Line2 = 2131689764;
        public static int TextAppearance_Compat_Notification_Time = 2131689767;
        public static int TextAppearance_Compat_Notification_Title = 2131689769;
        public static int Widget_Compat_NotificationActionContainer = 2131689937;
        public static int Widget_Compat_NotificationActionText = 2131689938;

        private style() {
        }
    }

    public static final class styleable {
        public static int ColorStateListItem_alpha = 2;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFetchStrategy = 2;
        public static int FontFamily_fontProviderFetchTimeout = 3;
        public static int FontFamily_fontProviderPackage = 4;
        public static int FontFamily_fontProviderQuery = 5;
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
        public static int[] ColorStateListItem = {16843173, 16843551, 2130968616};
        public static int[] FontFamily = {2130968821, 2130968822, 2130968823, 2130968824, 2130968825, 2130968826};
        public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968818, 2130968827, 2130968828, 2130968829, 2130969173};
        public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int[] GradientColorItem = {16843173, 16844052};

        private styleable() {
        }
    }

    private R() {
    }
}
