package cn.torraria.jialian.medicalathomeheart;

public final class R {
    private R() {}

    public static final class attr {
        public static int isShowBackButton = 0x7f040122;
        public static int isShowRightText = 0x7f040123;
        public static int leftText = 0x7f040171;
        public static int rightText = 0x7f0401b8;
        public static int titleName = 0x7f040246;
        public static int wlyGravity = 0x7f04026f;
        public static int wlyHorizontalSpacing = 0x7f040270;
        public static int wlyLayout_gravity = 0x7f040271;
        public static int wlyVerticalSpacing = 0x7f040272;

        private attr() {}
    }

    public static final class color {
        public static int bg_color = 0x7f06001e;
        public static int black = 0x7f06001f;
        public static int caldroid_gray = 0x7f060028;
        public static int caldroid_light_red = 0x7f060029;
        public static int colorAccent = 0x7f06002e;
        public static int colorPrimary = 0x7f06002f;
        public static int colorPrimaryDark = 0x7f060030;
        public static int end_color = 0x7f06004c;
        public static int gray = 0x7f060051;
        public static int help_button_view = 0x7f060052;
        public static int start_color = 0x7f060095;
        public static int transparent = 0x7f06009e;
        public static int white = 0x7f06009f;

        private color() {}
    }

    public static final class dimen {
        public static int button_height = 0x7f07004b;
        public static int default_size = 0x7f070056;
        public static int edit_height = 0x7f070085;
        public static int fab_margin = 0x7f070086;
        public static int title_text_large_size = 0x7f0700df;
        public static int title_text_size = 0x7f0700e0;

        private dimen() {}
    }

    public static final class drawable {
        public static int blood_his = 0x7f08005c;
        public static int blood_survey = 0x7f08005d;
        public static int btn_login_shape = 0x7f08005e;
        public static int btn_shape = 0x7f08005f;
        public static int btn_shape_gray = 0x7f080060;
        public static int corner_voice_style = 0x7f080077;
        public static int dialog_bk = 0x7f08007f;
        public static int ecg_long_survey = 0x7f080080;
        public static int ecg_survey = 0x7f080081;
        public static int edit_login_shape = 0x7f080082;
        public static int file = 0x7f080084;
        public static int group = 0x7f080085;
        public static int ic_about = 0x7f080086;
        public static int ic_account = 0x7f080087;
        public static int ic_account_sel = 0x7f080088;
        public static int ic_arrow_down = 0x7f080089;
        public static int ic_back = 0x7f08008c;
        public static int ic_balance = 0x7f08008d;
        public static int ic_contact = 0x7f08008e;
        public static int ic_copyright = 0x7f08008f;
        public static int ic_curve = 0x7f080090;
        public static int ic_curve_d = 0x7f080091;
        public static int ic_health = 0x7f080092;
        public static int ic_heart_setting = 0x7f080093;
        public static int ic_his = 0x7f080094;
        public static int ic_his_fill = 0x7f080095;
        public static int ic_home = 0x7f080096;
        public static int ic_home_fill = 0x7f080097;
        public static int ic_home_new = 0x7f080098;
        public static int ic_level_6 = 0x7f080099;
        public static int ic_my_fill = 0x7f08009d;
        public static int ic_my_new = 0x7f08009e;
        public static int ic_news_fill = 0x7f08009f;
        public static int ic_news_new = 0x7f0800a0;
        public static int ic_next = 0x7f0800a1;
        public static int ic_nike = 0x7f0800a2;
        public static int ic_pause = 0x7f0800a3;
        public static int ic_play = 0x7f0800a4;
        public static int ic_plus = 0x7f0800a5;
        public static int ic_qr = 0x7f0800a6;
        public static int ic_rate = 0x7f0800a7;
        public static int ic_remind = 0x7f0800a8;
        public static int ic_version = 0x7f0800a9;
        public static int ic_waring = 0x7f0800aa;
        public static int po_seekbar = 0x7f0800ba;
        public static int seek_bar_thumb = 0x7f0800bc;
        public static int sel_icon_bar_account = 0x7f0800bd;
        public static int sel_icon_bar_heart = 0x7f0800be;
        public static int sel_icon_bar_history = 0x7f0800bf;
        public static int sel_icon_bar_index = 0x7f0800c0;
        public static int sel_icon_bar_text_color = 0x7f0800c1;
        public static int shape_button_bg = 0x7f0800c2;
        public static int shape_button_stroke = 0x7f0800c3;
        public static int shape_dialog_bg = 0x7f0800c4;
        public static int shape_dialog_color = 0x7f0800c5;
        public static int shape_edit_text_bg = 0x7f0800c6;
        public static int shape_item_line_down = 0x7f0800c7;
        public static int shape_item_line_up_down = 0x7f0800c8;
        public static int shape_loading_bg = 0x7f0800c9;
        public static int shape_marquee_bg = 0x7f0800ca;
        public static int shape_text_view_board_bg = 0x7f0800cb;
        public static int shape_text_view_board_bg_sel = 0x7f0800cc;
        public static int shape_title_bar_common_bg = 0x7f0800cd;

        private drawable() {}
    }

    public static final class id {
        public static int agree = 0x7f09001d;
        public static int base_title_activity_content = 0x7f090024;
        public static int blood_his = 0x7f090027;
        public static int blood_survey = 0x7f090028;
        public static int bottom = 0x7f09002a;
        public static int bottom_radio_group_bar = 0x7f09002b;
        public static int btn_cancel_with_fall_off = 0x7f09002c;
        public static int btn_code_address = 0x7f09002d;
        public static int btn_common_title_back = 0x7f09002e;
        public static int btn_common_title_menu = 0x7f09002f;
        public static int btn_del = 0x7f090030;
        public static int btn_dialog_commit = 0x7f090031;
        public static int btn_login = 0x7f090032;
        public static int btn_login_forgot_pwd = 0x7f090033;
        public static int btn_login_register = 0x7f090034;
        public static int btn_long_survey = 0x7f090035;
        public static int btn_pause = 0x7f090036;
        public static int btn_play = 0x7f090037;
        public static int btn_register = 0x7f090038;
        public static int btn_save = 0x7f090039;
        public static int btn_start = 0x7f09003a;
        public static int btn_stop = 0x7f09003b;
        public static int btn_survey = 0x7f09003c;
        public static int button_register_phone = 0x7f09003e;
        public static int cb_1 = 0x7f090042;
        public static int cb_10 = 0x7f090043;
        public static int cb_11 = 0x7f090044;
        public static int cb_12 = 0x7f090045;
        public static int cb_13 = 0x7f090046;
        public static int cb_14 = 0x7f090047;
        public static int cb_15 = 0x7f090048;
        public static int cb_2 = 0x7f090049;
        public static int cb_3 = 0x7f09004a;
        public static int cb_4 = 0x7f09004b;
        public static int cb_5 = 0x7f09004c;
        public static int cb_6 = 0x7f09004d;
        public static int cb_7 = 0x7f09004e;
        public static int cb_8 = 0x7f09004f;
        public static int cb_9 = 0x7f090050;
        public static int cb_type_a = 0x7f090051;
        public static int cb_type_b = 0x7f090052;
        public static int cb_type_c = 0x7f090053;
        public static int center = 0x7f090054;
        public static int count_text = 0x7f090062;
        public static int device_address = 0x7f090070;
        public static int device_name = 0x7f090071;
        public static int editText = 0x7f090076;
        public static int edit_address = 0x7f090077;
        public static int edit_code = 0x7f090078;
        public static int edit_login_pwd = 0x7f090079;
        public static int edit_login_username = 0x7f09007a;
        public static int edit_register_captcha = 0x7f09007c;
        public static int edit_register_name = 0x7f09007d;
        public static int edit_register_password = 0x7f09007e;
        public static int edit_register_phone = 0x7f09007f;
        public static int edit_register_repassword = 0x7f090080;
        public static int edit_register_verifycode = 0x7f090081;
        public static int fall_off = 0x7f09008b;
        public static int glHeartRate = 0x7f090094;
        public static int heartRateViewPro = 0x7f090098;
        public static int heart_rate = 0x7f090099;
        public static int history_account_info = 0x7f09009a;
        public static int history_detail = 0x7f09009b;
        public static int id_seek_bar = 0x7f0900a3;
        public static int image = 0x7f0900a5;
        public static int imgBLE = 0x7f0900a6;
        public static int imgSurvey = 0x7f0900a7;
        public static int imgUSB = 0x7f0900a8;
        public static int img_account_head = 0x7f0900a9;
        public static int img_audio = 0x7f0900aa;
        public static int img_back = 0x7f0900ab;
        public static int img_compare_a = 0x7f0900ac;
        public static int img_compare_b = 0x7f0900ad;
        public static int img_fall_off = 0x7f0900ae;
        public static int img_head = 0x7f0900af;
        public static int img_his_account_head = 0x7f0900b0;
        public static int img_icon = 0x7f0900b1;
        public static int img_nike = 0x7f0900b2;
        public static int img_register_captcha = 0x7f0900b3;
        public static int img_type = 0x7f0900b4;
        public static int layout_content = 0x7f0900c3;
        public static int layout_info = 0x7f0900c4;
        public static int layout_operate = 0x7f0900c5;
        public static int layout_users = 0x7f0900c6;
        public static int list = 0x7f0900cd;
        public static int lv_count_down = 0x7f0900d1;
        public static int lv_device = 0x7f0900d2;
        public static int lv_record_data = 0x7f0900d3;
        public static int pop_bg = 0x7f0900f6;
        public static int rb_privacy_agreement = 0x7f0900fa;
        public static int rc_audio_state_image = 0x7f0900fb;
        public static int rc_audio_state_text = 0x7f0900fc;
        public static int rc_audio_timer = 0x7f0900fd;
        public static int reject = 0x7f0900fe;
        public static int rg = 0x7f090100;
        public static int switch_hint = 0x7f090137;
        public static int tab_account = 0x7f090139;
        public static int tab_health = 0x7f09013a;
        public static int tab_his_record = 0x7f09013b;
        public static int tab_measure = 0x7f09013c;
        public static int text = 0x7f090140;
        public static int text_msg = 0x7f090148;
        public static int text_register_captcha = 0x7f090149;
        public static int text_register_phone = 0x7f09014a;
        public static int title = 0x7f090150;
        public static int title_bar = 0x7f090152;
        public static int top = 0x7f090154;
        public static int top_view = 0x7f090156;
        public static int tvDescription = 0x7f09015d;
        public static int tv_account_level = 0x7f09015e;
        public static int tv_account_name = 0x7f09015f;
        public static int tv_account_username = 0x7f090160;
        public static int tv_balance = 0x7f090161;
        public static int tv_cancel = 0x7f090162;
        public static int tv_comment = 0x7f090163;
        public static int tv_common_right_view = 0x7f090164;
        public static int tv_common_title_name = 0x7f090165;
        public static int tv_compare_value = 0x7f090166;
        public static int tv_connect_status = 0x7f090167;
        public static int tv_date = 0x7f090168;
        public static int tv_finish = 0x7f090169;
        public static int tv_go_single_rate_manager = 0x7f09016a;
        public static int tv_logoff = 0x7f09016b;
        public static int tv_logout = 0x7f09016c;
        public static int tv_note = 0x7f09016e;
        public static int tv_personal = 0x7f09016f;
        public static int tv_pr = 0x7f090170;
        public static int tv_qrs = 0x7f090171;
        public static int tv_rate = 0x7f090172;
        public static int tv_rate_hint = 0x7f090173;
        public static int tv_rate_info = 0x7f090174;
        public static int tv_rate_signal_setting = 0x7f090175;
        public static int tv_rbo = 0x7f090176;
        public static int tv_setting_about = 0x7f090177;
        public static int tv_setting_copyright = 0x7f090178;
        public static int tv_setting_version = 0x7f090179;
        public static int tv_sos = 0x7f09017a;
        public static int tv_tip = 0x7f09017b;
        public static int tv_title = 0x7f09017c;
        public static int tv_title_name = 0x7f09017d;
        public static int tv_user = 0x7f09017e;
        public static int tv_value = 0x7f09017f;
        public static int txt_del = 0x7f090180;
        public static int view_account_list = 0x7f090186;
        public static int webView = 0x7f09018b;
        public static int web_analysis = 0x7f09018c;
        public static int web_view = 0x7f09018d;
        public static int wheel_view_high = 0x7f09018e;
        public static int wheel_view_low = 0x7f09018f;
        public static int wrapLayout = 0x7f090193;

        private id() {}
    }

    public static final class layout {
        public static int activity_code_address = 0x7f0c001c;
        public static int activity_count_down_setting = 0x7f0c001d;
        public static int activity_his_rate_detail = 0x7f0c001e;
        public static int activity_index = 0x7f0c001f;
        public static int activity_login = 0x7f0c0020;
        public static int activity_rate_remind_setting = 0x7f0c0022;
        public static int activity_register_pro = 0x7f0c0023;
        public static int activity_resetpassword = 0x7f0c0024;
        public static int activity_splash = 0x7f0c0025;
        public static int activity_survey_commit = 0x7f0c0026;
        public static int activity_web_view = 0x7f0c0027;
        public static int container_analysis_web = 0x7f0c0028;
        public static int container_description = 0x7f0c0029;
        public static int container_rate_info = 0x7f0c002a;
        public static int container_report = 0x7f0c002b;
        public static int container_webview = 0x7f0c002c;
        public static int dialog_commit_physical = 0x7f0c003e;
        public static int dialog_recommendl = 0x7f0c003f;
        public static int dialog_webview = 0x7f0c0040;
        public static int frag_account = 0x7f0c0041;
        public static int frag_health = 0x7f0c0042;
        public static int frag_history = 0x7f0c0043;
        public static int frag_history2 = 0x7f0c0044;
        public static int frag_index = 0x7f0c0045;
        public static int item_bluetooth_device = 0x7f0c0046;
        public static int item_count_down = 0x7f0c0047;
        public static int item_history_file = 0x7f0c0048;
        public static int item_history_group = 0x7f0c0049;
        public static int item_history_group_file = 0x7f0c004a;
        public static int item_schedule = 0x7f0c004b;
        public static int layout_base_title_activity = 0x7f0c004c;
        public static int layout_heart_rate = 0x7f0c004d;
        public static int layout_heart_rate_ble = 0x7f0c004e;
        public static int layout_heart_rate_hid = 0x7f0c004f;
        public static int layout_rate_setting = 0x7f0c0050;
        public static int layout_search_device = 0x7f0c0051;
        public static int layout_search_device_blood = 0x7f0c0052;
        public static int loading_dialog = 0x7f0c0053;
        public static int notification_alarm = 0x7f0c0058;
        public static int popup_audio = 0x7f0c0066;
        public static int view_account_des = 0x7f0c006f;
        public static int view_heart_preview = 0x7f0c0070;
        public static int view_history_account_info = 0x7f0c0071;
        public static int view_history_rate_compare = 0x7f0c0072;
        public static int view_measure_title_bar = 0x7f0c0073;
        public static int view_simple_title_bar = 0x7f0c0074;
        public static int view_title_bar = 0x7f0c0075;

        private layout() {}
    }

    public static final class mipmap {
        public static int ble_off = 0x7f0d0000;
        public static int ble_on = 0x7f0d0001;
        public static int ic_launcher = 0x7f0d0002;
        public static int ic_volume_1 = 0x7f0d0003;
        public static int ic_volume_2 = 0x7f0d0004;
        public static int ic_volume_3 = 0x7f0d0005;
        public static int ic_volume_4 = 0x7f0d0006;
        public static int ic_volume_5 = 0x7f0d0007;
        public static int ic_volume_6 = 0x7f0d0008;
        public static int ic_volume_7 = 0x7f0d0009;
        public static int ic_volume_8 = 0x7f0d000a;
        public static int ic_volume_cancel = 0x7f0d000b;
        public static int ic_volume_wraning = 0x7f0d000c;
        public static int logo = 0x7f0d000d;
        public static int logo_bottom = 0x7f0d000e;
        public static int menu_action_calendar_mvp = 0x7f0d000f;
        public static int pic_splash = 0x7f0d0010;
        public static int pic_tmp = 0x7f0d0011;
        public static int pop_bg = 0x7f0d0012;
        public static int survey_off = 0x7f0d0013;
        public static int survey_on = 0x7f0d0014;
        public static int usb_off = 0x7f0d0015;
        public static int usb_on = 0x7f0d0016;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e0027;
        public static int error_bluetooth_not_supported = 0x7f0e003e;
        public static int login_content_login = 0x7f0e0044;
        public static int login_content_pwd_hint = 0x7f0e0045;
        public static int login_content_user_hint = 0x7f0e0046;
        public static int sql_account_info_delete = 0x7f0e0052;
        public static int sql_account_info_insert = 0x7f0e0053;
        public static int sql_account_info_select = 0x7f0e0054;
        public static int sql_account_info_select_all = 0x7f0e0055;
        public static int sql_account_info_update = 0x7f0e0056;
        public static int sql_create_account_table = 0x7f0e0057;
        public static int sql_create_table = 0x7f0e0058;
        public static int sql_create_table_heart = 0x7f0e0059;
        public static int sql_create_table_schedule = 0x7f0e005a;
        public static int sql_create_table_user = 0x7f0e005b;
        public static int sql_delete = 0x7f0e005c;
        public static int sql_drop_account_table = 0x7f0e005d;
        public static int sql_drop_table = 0x7f0e005e;
        public static int sql_insert = 0x7f0e005f;
        public static int sql_select = 0x7f0e0060;
        public static int sql_select_account_info_last_update_date = 0x7f0e0061;
        public static int sql_select_all = 0x7f0e0062;
        public static int sql_select_last_update_date = 0x7f0e0063;
        public static int sql_update = 0x7f0e0064;
        public static int string_about_us = 0x7f0e0066;
        public static int string_account_balance = 0x7f0e0067;
        public static int string_account_information = 0x7f0e0068;
        public static int string_contacts_setting = 0x7f0e0069;
        public static int string_copyright_information = 0x7f0e006a;
        public static int string_forgot_pwd = 0x7f0e006b;
        public static int string_level = 0x7f0e006d;
        public static int string_logoff = 0x7f0e006e;
        public static int string_logout = 0x7f0e006f;
        public static int string_signal_settings = 0x7f0e0070;
        public static int string_title_account_manager = 0x7f0e0071;
        public static int string_user_name = 0x7f0e0072;
        public static int string_version_information = 0x7f0e0073;
        public static int tab_item_account_manager = 0x7f0e0075;
        public static int tab_item_health_record = 0x7f0e0076;
        public static int tab_item_his_record = 0x7f0e0077;
        public static int tab_item_measure = 0x7f0e0078;
        public static int title_activity_device_scan = 0x7f0e007a;
        public static int title_activity_web = 0x7f0e007b;
        public static int unknown_device = 0x7f0e007d;
        public static int voice_cancel = 0x7f0e007e;
        public static int voice_rec = 0x7f0e007f;
        public static int voice_short = 0x7f0e0080;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0006;
        public static int AppTheme_AppBarOverlay = 0x7f0f0007;
        public static int AppTheme_PopupOverlay = 0x7f0f0008;
        public static int ButtonStyle = 0x7f0f00c5;
        public static int EditTextStyle = 0x7f0f00ca;
        public static int LoadingDialogStyle = 0x7f0f00cb;
        public static int MenuItemStyle = 0x7f0f00cc;
        public static int TabButtonStyle = 0x7f0f00f0;
        public static int TitleTextStyle = 0x7f0f0188;
        public static int agreeButtonStyle = 0x7f0f0202;
        public static int rejectButtonStyle = 0x7f0f0203;
        public static int text_analysis_result_normal = 0x7f0f0204;
        public static int text_analysis_result_value = 0x7f0f0205;

        private style() {}
    }

    public static final class styleable {
        public static int SimpleTitleView_isShowBackButton = 0;
        public static int SimpleTitleView_isShowRightText = 1;
        public static int SimpleTitleView_leftText = 2;
        public static int SimpleTitleView_rightText = 3;
        public static int SimpleTitleView_titleName = 4;
        public static int WrapLayout_Layout_wlyLayout_gravity = 0;
        public static int WrapLayout_wlyGravity = 0;
        public static int WrapLayout_wlyHorizontalSpacing = 1;
        public static int WrapLayout_wlyVerticalSpacing = 2;
        public static int[] SimpleTitleView = {0x7f040122, 0x7f040123, 0x7f040171, 0x7f0401b8, 0x7f040246};
        public static int[] WrapLayout = {0x7f04026f, 0x7f040270, 0x7f040272};
        public static int[] WrapLayout_Layout = {0x7f040271};

        private styleable() {}
    }

    public static final class xml {
        public static int rc_file_path = 0x7f110000;

        private xml() {}
    }
}
