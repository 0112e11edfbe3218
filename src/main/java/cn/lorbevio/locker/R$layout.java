/*
 * Holds 326 int constants, one per layout name, each of which works as an Android resource ID only
 * while it matches the ID the packaged resource table gives that name. Nothing here runs: the
 * class has no state and no methods, and the static fields are the only way in. The values run
 * without gaps from 2131361792 to 2131362117 in ascending ASCII order of the names, so no two
 * names share an ID. Every field is a static final int with a constant initializer, so Java copies
 * the number into each class that reads it at compile time, and a changed value reaches those
 * classes only when they are recompiled.
 */
package cn.lorbevio.locker;

/**
 * Declared final with a private constructor, so the class can be neither subclassed nor
 * instantiated. The dollar sign is part of this top-level class's name, so source refers to it as
 * R$layout.
 */
public final class R$layout {

    /**
     * Kept private and empty because, without it, Java would give this public class a public
     * no-argument constructor.
     */
    private R$layout() {
    }

    /**
     * The first value is the base every later value is counted from: a field's value is 2131361792
     * plus the number of names before it. For example, toolbar has 321 names ahead of it, giving
     * 2131361792 + 321 = 2131362113. The 27 abc_ names take 2131361792 through 2131361818.
     */
    public static final int abc_action_bar_title_item = 2131361792;
    public static final int abc_action_bar_up_container = 2131361793;
    public static final int abc_action_menu_item_layout = 2131361794;
    public static final int abc_action_menu_layout = 2131361795;
    public static final int abc_action_mode_bar = 2131361796;
    public static final int abc_action_mode_close_item_material = 2131361797;
    public static final int abc_activity_chooser_view = 2131361798;
    public static final int abc_activity_chooser_view_list_item = 2131361799;
    public static final int abc_alert_dialog_button_bar_material = 2131361800;
    public static final int abc_alert_dialog_material = 2131361801;
    public static final int abc_alert_dialog_title_material = 2131361802;
    public static final int abc_dialog_title_material = 2131361803;
    public static final int abc_expanded_menu_layout = 2131361804;
    public static final int abc_list_menu_item_checkbox = 2131361805;
    public static final int abc_list_menu_item_icon = 2131361806;
    public static final int abc_list_menu_item_layout = 2131361807;
    public static final int abc_list_menu_item_radio = 2131361808;
    public static final int abc_popup_menu_header_item_layout = 2131361809;
    public static final int abc_popup_menu_item_layout = 2131361810;
    public static final int abc_screen_content_include = 2131361811;
    public static final int abc_screen_simple = 2131361812;
    public static final int abc_screen_simple_overlay_action_mode = 2131361813;
    public static final int abc_screen_toolbar = 2131361814;
    public static final int abc_search_dropdown_item_icons_2line = 2131361815;
    public static final int abc_search_view = 2131361816;
    public static final int abc_select_dialog_material = 2131361817;
    public static final int abc_tooltip = 2131361818;
    /**
     * The 130 activity_ names take 2131361819 through 2131361948, the longest run with one prefix
     * in this class.
     */
    public static final int activity_about_go_plus = 2131361819;
    public static final int activity_about_version = 2131361820;
    public static final int activity_add_door_card_memeber = 2131361821;
    public static final int activity_add_f0_door_card = 2131361822;
    public static final int activity_add_home_memeber = 2131361823;
    public static final int activity_album_select = 2131361824;
    public static final int activity_base = 2131361825;
    public static final int activity_bind_phone = 2131361826;
    public static final int activity_ble_scan_install_locker = 2131361827;
    public static final int activity_change_password = 2131361828;
    public static final int activity_change_phone_phone = 2131361829;
    public static final int activity_change_phone_sms = 2131361830;
    public static final int activity_code_qw = 2131361831;
    public static final int activity_delete_user_hint = 2131361832;
    public static final int activity_door_card_add = 2131361833;
    public static final int activity_door_card_add_input_num = 2131361834;
    public static final int activity_door_card_add_input_num_success = 2131361835;
    public static final int activity_door_card_add_swipe_success = 2131361836;
    public static final int activity_door_card_details = 2131361837;
    public static final int activity_door_card_edit_name = 2131361838;
    public static final int activity_door_card_list = 2131361839;
    public static final int activity_door_card_memeber_details = 2131361840;
    public static final int activity_f0_door_card_member_details = 2131361841;
    public static final int activity_f1_main = 2131361842;
    public static final int activity_f2_lock_voice_setting = 2131361843;
    public static final int activity_f2_update_firmware = 2131361844;
    public static final int activity_factory_mode = 2131361845;
    public static final int activity_finger_add = 2131361846;
    public static final int activity_finger_add_success = 2131361847;
    public static final int activity_finger_delete = 2131361848;
    public static final int activity_finger_edit_name = 2131361849;
    public static final int activity_finger_guide = 2131361850;
    public static final int activity_finger_list = 2131361851;
    public static final int activity_firmware_ota_info = 2131361852;
    public static final int activity_first_delete_locker = 2131361853;
    public static final int activity_first_locker_delete_all = 2131361854;
    public static final int activity_first_locker_notification_setting = 2131361855;
    public static final int activity_first_locker_notification_sound_setting = 2131361856;
    public static final int activity_first_locker_set_address = 2131361857;
    public static final int activity_first_locker_set_comment = 2131361858;
    public static final int activity_first_locker_setting = 2131361859;
    public static final int activity_first_locker_sync_time = 2131361860;
    public static final int activity_first_locker_wifi_list_item = 2131361861;
    public static final int activity_first_locker_wifi_setting = 2131361862;
    public static final int activity_first_notification_history = 2131361863;
    public static final int activity_first_notification_history_item = 2131361864;
    public static final int activity_first_notification_history_section_item = 2131361865;
    public static final int activity_first_unlock_history = 2131361866;
    public static final int activity_first_unlock_history_item = 2131361867;
    public static final int activity_first_unlock_history_section_item = 2131361868;
    public static final int activity_first_update_firmware = 2131361869;
    public static final int activity_function_introduction = 2131361870;
    public static final int activity_gesture = 2131361871;
    public static final int activity_gesture_setting = 2131361872;
    public static final int activity_home_member_details = 2131361873;
    public static final int activity_image_select = 2131361874;
    public static final int activity_install_lock_success = 2131361875;
    /**
     * activity_install_lock_success_2 comes straight after activity_install_lock_success because a
     * name that is a prefix of another sorts first, so it takes the next value, 2131361876.
     */
    public static final int activity_install_lock_success_2 = 2131361876;
    public static final int activity_lock_address = 2131361877;
    public static final int activity_lock_home = 2131361878;
    public static final int activity_lock_info = 2131361879;
    public static final int activity_lock_install_code = 2131361880;
    public static final int activity_lock_install_guide = 2131361881;
    public static final int activity_lock_member = 2131361882;
    public static final int activity_lock_member_add = 2131361883;
    public static final int activity_lock_member_edit = 2131361884;
    public static final int activity_lock_member_edit_name = 2131361885;
    public static final int activity_lock_repair_report = 2131361886;
    public static final int activity_lock_search = 2131361887;
    public static final int activity_lock_setting = 2131361888;
    public static final int activity_locker_help = 2131361889;
    public static final int activity_locker_remove = 2131361890;
    public static final int activity_locker_remove_hint = 2131361891;
    public static final int activity_locker_wifi_page = 2131361892;
    public static final int activity_login = 2131361893;
    public static final int activity_login_by_short_msg = 2131361894;
    public static final int activity_main = 2131361895;
    public static final int activity_manage_memeber_details = 2131361896;
    public static final int activity_name_modify = 2131361897;
    /**
     * activity_new_locker_setting and activity_new_update_firmware sort ahead of the
     * activity_newble_ names below them because, in ASCII, the underscore after new (0x5F) is
     * lower than the letter b (0x62).
     */
    public static final int activity_new_locker_setting = 2131361898;
    public static final int activity_new_update_firmware = 2131361899;
    public static final int activity_newble_add_user = 2131361900;
    public static final int activity_newble_locker_set_room_no = 2131361901;
    public static final int activity_newble_main = 2131361902;
    public static final int activity_newble_member_manager = 2131361903;
    public static final int activity_newble_user_detail = 2131361904;
    public static final int activity_notification_history = 2131361905;
    public static final int activity_one_pwd = 2131361906;
    public static final int activity_one_share = 2131361907;
    public static final int activity_open_lock_record = 2131361908;
    public static final int activity_open_state_detection = 2131361909;
    public static final int activity_outdate_user = 2131361910;
    public static final int activity_password_details = 2131361911;
    public static final int activity_period_pwd = 2131361912;
    public static final int activity_person_head_portrait = 2131361913;
    public static final int activity_pwd_add_common = 2131361914;
    public static final int activity_pwd_add_one_time = 2131361915;
    public static final int activity_pwd_add_validity = 2131361916;
    public static final int activity_pwd_details_common = 2131361917;
    public static final int activity_pwd_details_one_time = 2131361918;
    public static final int activity_pwd_details_validity = 2131361919;
    public static final int activity_pwd_edit_name = 2131361920;
    public static final int activity_pwd_list = 2131361921;
    public static final int activity_pwd_one_detail = 2131361922;
    public static final int activity_pwd_period_detail = 2131361923;
    public static final int activity_pwd_share_one_time = 2131361924;
    public static final int activity_pwd_share_sms_one_time = 2131361925;
    public static final int activity_qr_code_scanning_install_locker = 2131361926;
    public static final int activity_register_phone = 2131361927;
    public static final int activity_register_pwd = 2131361928;
    public static final int activity_remind_setting_f1s = 2131361929;
    public static final int activity_remind_setting_f2 = 2131361930;
    public static final int activity_reset_pwd_phone = 2131361931;
    public static final int activity_reset_pwd_pwd = 2131361932;
    public static final int activity_safety_verification = 2131361933;
    public static final int activity_send_pwd = 2131361934;
    public static final int activity_set_locker_password = 2131361935;
    public static final int activity_set_one_password = 2131361936;
    public static final int activity_setting_lock_name = 2131361937;
    public static final int activity_sync_time = 2131361938;
    public static final int activity_transfer_lock = 2131361939;
    public static final int activity_update_firmware_lead = 2131361940;
    public static final int activity_update_firmware_success = 2131361941;
    public static final int activity_user_info = 2131361942;
    public static final int activity_webview = 2131361943;
    /**
     * The same underscore rule puts activity_wi_fi_list before activity_wifi_lead_page, and
     * activity_webview comes earlier still because e is lower than i.
     */
    public static final int activity_wi_fi_list = 2131361944;
    public static final int activity_wi_fi_select = 2131361945;
    public static final int activity_wi_fi_set = 2131361946;
    public static final int activity_wifi_lead_page = 2131361947;
    public static final int activity_wx = 2131361948;
    /**
     * From here on, names with different prefixes keep the same ascending order, and each value is
     * one above the one before it: adapter_ precedes add_ because a is lower than d.
     */
    public static final int adapter_passwd_locker_item = 2131361949;
    public static final int add_wifi_set_comemnt_dialog_contment = 2131361950;
    public static final int ali_feedback_container_layout = 2131361951;
    public static final int ali_feedback_error = 2131361952;
    public static final int app_unlock_hint = 2131361953;
    public static final int authmeber_list_item = 2131361954;
    public static final int authmeber_outdate_list_item = 2131361955;
    public static final int base_container = 2131361956;
    public static final int card_list_item = 2131361957;
    public static final int cities_home_layout = 2131361958;
    public static final int cities_layout = 2131361959;
    public static final int clear_edit_text = 2131361960;
    public static final int common_item_layout = 2131361961;
    public static final int common_setting_item_view = 2131361962;
    public static final int country_home_layout = 2131361963;
    public static final int country_layout = 2131361964;
    public static final int crop__activity_crop = 2131361965;
    public static final int crop__layout_done_cancel = 2131361966;
    public static final int custom_common_setting_item = 2131361967;
    public static final int custom_lock_home = 2131361968;
    public static final int custom_refresh_footer = 2131361969;
    public static final int custom_search_view = 2131361970;
    /**
     * The 14 design_ names run from 2131361971 to 2131361984.
     */
    public static final int design_bottom_navigation_item = 2131361971;
    public static final int design_bottom_sheet_dialog = 2131361972;
    public static final int design_layout_snackbar = 2131361973;
    public static final int design_layout_snackbar_include = 2131361974;
    public static final int design_layout_tab_icon = 2131361975;
    public static final int design_layout_tab_text = 2131361976;
    public static final int design_menu_item_action_area = 2131361977;
    public static final int design_navigation_item = 2131361978;
    public static final int design_navigation_item_header = 2131361979;
    public static final int design_navigation_item_separator = 2131361980;
    public static final int design_navigation_item_subheader = 2131361981;
    public static final int design_navigation_menu = 2131361982;
    public static final int design_navigation_menu_item = 2131361983;
    public static final int design_text_input_password_icon = 2131361984;
    /**
     * The 21 dialog_ names run from 2131361985 to 2131362005. dialog_base sorts before
     * dialog_base_bottom, and dialog_progress_loading before dialog_progress_loading_msg, because
     * a prefix comes first.
     */
    public static final int dialog_add_member_success = 2131361985;
    public static final int dialog_base = 2131361986;
    public static final int dialog_base_bottom = 2131361987;
    public static final int dialog_bottom_list = 2131361988;
    public static final int dialog_bottom_set_wifi_info = 2131361989;
    public static final int dialog_common_bottom = 2131361990;
    public static final int dialog_delete_lock = 2131361991;
    public static final int dialog_go_plus = 2131361992;
    public static final int dialog_grid = 2131361993;
    public static final int dialog_lead = 2131361994;
    public static final int dialog_list = 2131361995;
    public static final int dialog_new_common = 2131361996;
    public static final int dialog_pick_date = 2131361997;
    public static final int dialog_progress_bottom_loading = 2131361998;
    public static final int dialog_progress_loading = 2131361999;
    public static final int dialog_progress_loading_msg = 2131362000;
    public static final int dialog_red_point_base = 2131362001;
    public static final int dialog_takephoto = 2131362002;
    public static final int dialog_update = 2131362003;
    public static final int dialog_update_firmware = 2131362004;
    public static final int dialog_view = 2131362005;
    public static final int divide_bar_layout = 2131362006;
    public static final int f1s_delete_lock_layout = 2131362007;
    public static final int f1s_wifi_lead_set_layout = 2131362008;
    /**
     * The nine fragment_ names take 2131362009 through 2131362017.
     */
    public static final int fragment_device = 2131362009;
    public static final int fragment_locker_home_ble = 2131362010;
    public static final int fragment_locker_set_pwd_card_list = 2131362011;
    public static final int fragment_manager_newble_locker = 2131362012;
    public static final int fragment_memeber_manager_locker = 2131362013;
    public static final int fragment_mine = 2131362014;
    public static final int fragment_newble_user = 2131362015;
    public static final int fragment_pwd_new_ble = 2131362016;
    public static final int fragment_valid_pwd = 2131362017;
    public static final int gateway_org_layout = 2131362018;
    public static final int grid_view_item_album_select = 2131362019;
    public static final int grid_view_item_image_select = 2131362020;
    public static final int include_common_header = 2131362021;
    public static final int include_common_line = 2131362022;
    public static final int include_empty_view = 2131362023;
    public static final int include_error_view = 2131362024;
    public static final int include_feedback_success = 2131362025;
    public static final int indeterminate_progress_dialog = 2131362026;
    public static final int indeterminate_progress_dialog_2 = 2131362027;
    public static final int install_locker_progress_dialog_content = 2131362028;
    public static final int install_locker_set_comment_dialog_content = 2131362029;
    /**
     * The 19 item_ names take 2131362030 through 2131362048.
     */
    public static final int item_add_image = 2131362030;
    public static final int item_add_pwd = 2131362031;
    public static final int item_bottom_list = 2131362032;
    public static final int item_delete_image = 2131362033;
    public static final int item_door_card = 2131362034;
    public static final int item_factory_info = 2131362035;
    public static final int item_finger = 2131362036;
    public static final int item_finger_list = 2131362037;
    public static final int item_lock_list = 2131362038;
    public static final int item_lock_member = 2131362039;
    public static final int item_notification_history = 2131362040;
    public static final int item_open_door_record = 2131362041;
    public static final int item_open_door_record_section = 2131362042;
    public static final int item_pwd_common = 2131362043;
    public static final int item_pwd_one_time = 2131362044;
    public static final int item_pwd_validity = 2131362045;
    public static final int item_pwd_validity_out_of_date = 2131362046;
    public static final int item_set_address = 2131362047;
    public static final int item_wifi_list = 2131362048;
    public static final int jpush_popwin_layout = 2131362049;
    public static final int jpush_webview_layout = 2131362050;
    public static final int layout_set_wi_fi = 2131362051;
    public static final int layout_share_one_time_pwd_to_wx = 2131362052;
    public static final int list_item_install_lock = 2131362053;
    public static final int locker_home_grid_item = 2131362054;
    public static final int locker_memeber_list_item = 2131362055;
    public static final int lv_pw_menu = 2131362056;
    /**
     * The 19 md_ names take 2131362057 through 2131362075. md_listitem_ entries sort after
     * md_dialog_ because l is higher than d, and md_stub_ entries come last because s is higher
     * than l.
     */
    public static final int md_dialog_basic = 2131362057;
    public static final int md_dialog_basic_check = 2131362058;
    public static final int md_dialog_custom = 2131362059;
    public static final int md_dialog_input = 2131362060;
    public static final int md_dialog_input_check = 2131362061;
    public static final int md_dialog_list = 2131362062;
    public static final int md_dialog_list_check = 2131362063;
    public static final int md_dialog_progress = 2131362064;
    public static final int md_dialog_progress_indeterminate = 2131362065;
    public static final int md_dialog_progress_indeterminate_horizontal = 2131362066;
    public static final int md_listitem = 2131362067;
    public static final int md_listitem_multichoice = 2131362068;
    public static final int md_listitem_singlechoice = 2131362069;
    public static final int md_stub_actionbuttons = 2131362070;
    public static final int md_stub_progress = 2131362071;
    public static final int md_stub_progress_indeterminate = 2131362072;
    public static final int md_stub_progress_indeterminate_horizontal = 2131362073;
    public static final int md_stub_titleframe = 2131362074;
    public static final int md_stub_titleframe_lesspadding = 2131362075;
    public static final int ms__list_item = 2131362076;
    public static final int my_edittext = 2131362077;
    public static final int no_view_dialog = 2131362078;
    /**
     * The 15 notification_ names take 2131362079 through 2131362093. no_view_dialog, just above
     * them, sorts first because its underscore is lower than the t in notification.
     */
    public static final int notification_action = 2131362079;
    public static final int notification_action_tombstone = 2131362080;
    public static final int notification_media_action = 2131362081;
    public static final int notification_media_cancel_action = 2131362082;
    public static final int notification_template_big_media = 2131362083;
    public static final int notification_template_big_media_custom = 2131362084;
    public static final int notification_template_big_media_narrow = 2131362085;
    public static final int notification_template_big_media_narrow_custom = 2131362086;
    public static final int notification_template_custom_big = 2131362087;
    public static final int notification_template_icon_group = 2131362088;
    public static final int notification_template_lines_media = 2131362089;
    public static final int notification_template_media = 2131362090;
    public static final int notification_template_media_custom = 2131362091;
    public static final int notification_template_part_chronometer = 2131362092;
    public static final int notification_template_part_time = 2131362093;
    public static final int operate_locker_warning_hint = 2131362094;
    public static final int org_list_item = 2131362095;
    public static final int pop_lock_item_longclick = 2131362096;
    /**
     * pop_ names sort ahead of popup_ names because the underscore is lower than u.
     */
    public static final int pop_login_gesture = 2131362097;
    public static final int popup_image_verification_code = 2131362098;
    public static final int popup_layout_f1_wifi_offline = 2131362099;
    public static final int popup_layout_f1_wifi_online = 2131362100;
    public static final int pull_to_refresh_header_horizontal = 2131362101;
    public static final int pull_to_refresh_header_vertical = 2131362102;
    public static final int pwd_list_item = 2131362103;
    public static final int pwd_period_list_item = 2131362104;
    public static final int qr_code_scanner_layout = 2131362105;
    public static final int quick_view_load_more = 2131362106;
    public static final int select_dialog_item_material = 2131362107;
    public static final int select_dialog_multichoice_material = 2131362108;
    public static final int select_dialog_singlechoice_material = 2131362109;
    public static final int support_simple_spinner_dropdown_item = 2131362110;
    public static final int time_select_layout = 2131362111;
    public static final int tip_title_reading_layout = 2131362112;
    public static final int toolbar = 2131362113;
    public static final int update_firmware_progress_dialog_content = 2131362114;
    public static final int view_date_picker = 2131362115;
    /**
     * The two zxing_ names close the run at 2131362117, which is 325 above the first value: that
     * matches 326 fields with no gaps. A name added in order would keep the run gapless only if
     * every later value moved up by one.
     */
    public static final int zxing_barcode_scanner = 2131362116;
    public static final int zxing_capture = 2131362117;
}
