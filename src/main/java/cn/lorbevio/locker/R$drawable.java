/*
 * Holds a fixed table of named int constants, one per drawable name, so that other code can refer
 * to each entry by name instead of by a bare number. The class keeps no state and has no behaviour
 * besides these values: it is final and its only constructor is private, so it acts purely as a
 * namespace. All the values share the upper half 0x7f07, and the lower half counts up from 0x0006
 * at the first entry to 0x0246 at the last. Entries are listed in character-code order of their
 * names, so a value's position follows from its name's spelling, not from any number inside the
 * name. Nothing here depends on call order or on shared mutable data, since every member is a
 * read-only static.
 */
package cn.lorbevio.locker;

/**
 * Final, with the private constructor at the bottom, so the constants are reached only as
 * R$drawable.name; every field is public static final, so code in any package can read them and
 * none can reassign them.
 */
public final class R$drawable {
    /**
     * Each field is a constant variable (a static final int set from a literal), so Java copies
     * its value into every class that reads it when that class is compiled, and it may also serve
     * as a case label in a switch. If a value here changes, classes built against the old value
     * keep the old number until they are recompiled. The run starts here at 0x7f070006.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 0x7f070006;
    public static final int abc_action_bar_item_background_material = 0x7f070007;
    public static final int abc_btn_borderless_material = 0x7f070008;
    public static final int abc_btn_check_material = 0x7f070009;
    /**
     * Zero-padded suffixes of equal width (000 and 015 here, 00001 and 00012 and the scrubber 000
     * and 005 further down) compare the same way as text and as numbers, so their values rise with
     * the number: _000 is 0x7f07000a and _015 is 0x7f07000b.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 0x7f07000a;
    public static final int abc_btn_check_to_on_mtrl_015 = 0x7f07000b;
    public static final int abc_btn_colored_material = 0x7f07000c;
    public static final int abc_btn_default_mtrl_shape = 0x7f07000d;
    public static final int abc_btn_radio_material = 0x7f07000e;
    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f07000f;
    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f070010;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f070011;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f070012;
    public static final int abc_cab_background_internal_bg = 0x7f070013;
    public static final int abc_cab_background_top_material = 0x7f070014;
    public static final int abc_cab_background_top_mtrl_alpha = 0x7f070015;
    public static final int abc_control_background_material = 0x7f070016;
    public static final int abc_dialog_material_background = 0x7f070017;
    public static final int abc_edit_text_material = 0x7f070018;
    public static final int abc_ic_ab_back_material = 0x7f070019;
    public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f07001a;
    public static final int abc_ic_clear_material = 0x7f07001b;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f07001c;
    public static final int abc_ic_go_search_api_material = 0x7f07001d;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f07001e;
    public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f07001f;
    public static final int abc_ic_menu_overflow_material = 0x7f070020;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f070021;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f070022;
    public static final int abc_ic_menu_share_mtrl_alpha = 0x7f070023;
    public static final int abc_ic_search_api_material = 0x7f070024;
    /**
     * For the star sizes, 16, 36 and 48 are all two digits, so text order matches size order: the
     * 16dp, 36dp and 48dp names take 0x7f070025, 0x7f070026 and 0x7f070027, and the star_half trio
     * follows at 0x7f070028 to 0x7f07002a.
     */
    public static final int abc_ic_star_black_16dp = 0x7f070025;
    public static final int abc_ic_star_black_36dp = 0x7f070026;
    public static final int abc_ic_star_black_48dp = 0x7f070027;
    public static final int abc_ic_star_half_black_16dp = 0x7f070028;
    public static final int abc_ic_star_half_black_36dp = 0x7f070029;
    public static final int abc_ic_star_half_black_48dp = 0x7f07002a;
    public static final int abc_ic_voice_search_api_material = 0x7f07002b;
    public static final int abc_item_background_holo_dark = 0x7f07002c;
    public static final int abc_item_background_holo_light = 0x7f07002d;
    public static final int abc_list_divider_mtrl_alpha = 0x7f07002e;
    public static final int abc_list_focused_holo = 0x7f07002f;
    public static final int abc_list_longpressed_holo = 0x7f070030;
    public static final int abc_list_pressed_holo_dark = 0x7f070031;
    public static final int abc_list_pressed_holo_light = 0x7f070032;
    public static final int abc_list_selector_background_transition_holo_dark = 0x7f070033;
    public static final int abc_list_selector_background_transition_holo_light = 0x7f070034;
    public static final int abc_list_selector_disabled_holo_dark = 0x7f070035;
    public static final int abc_list_selector_disabled_holo_light = 0x7f070036;
    public static final int abc_list_selector_holo_dark = 0x7f070037;
    public static final int abc_list_selector_holo_light = 0x7f070038;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f070039;
    public static final int abc_popup_background_mtrl_mult = 0x7f07003a;
    public static final int abc_ratingbar_indicator_material = 0x7f07003b;
    public static final int abc_ratingbar_material = 0x7f07003c;
    public static final int abc_ratingbar_small_material = 0x7f07003d;
    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f07003e;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f07003f;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f070040;
    public static final int abc_scrubber_primary_mtrl_alpha = 0x7f070041;
    public static final int abc_scrubber_track_mtrl_alpha = 0x7f070042;
    public static final int abc_seekbar_thumb_material = 0x7f070043;
    public static final int abc_seekbar_tick_mark_material = 0x7f070044;
    public static final int abc_seekbar_track_material = 0x7f070045;
    public static final int abc_spinner_mtrl_am_alpha = 0x7f070046;
    public static final int abc_spinner_textfield_background_material = 0x7f070047;
    public static final int abc_switch_thumb_material = 0x7f070048;
    public static final int abc_switch_track_mtrl_alpha = 0x7f070049;
    public static final int abc_tab_indicator_material = 0x7f07004a;
    public static final int abc_tab_indicator_mtrl_alpha = 0x7f07004b;
    public static final int abc_text_cursor_material = 0x7f07004c;
    public static final int abc_text_select_handle_left_mtrl_dark = 0x7f07004d;
    public static final int abc_text_select_handle_left_mtrl_light = 0x7f07004e;
    public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f07004f;
    public static final int abc_text_select_handle_middle_mtrl_light = 0x7f070050;
    public static final int abc_text_select_handle_right_mtrl_dark = 0x7f070051;
    public static final int abc_text_select_handle_right_mtrl_light = 0x7f070052;
    public static final int abc_textfield_activated_mtrl_alpha = 0x7f070053;
    public static final int abc_textfield_default_mtrl_alpha = 0x7f070054;
    public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f070055;
    public static final int abc_textfield_search_default_mtrl_alpha = 0x7f070056;
    public static final int abc_textfield_search_material = 0x7f070057;
    /**
     * Last of the abc_ names, which run from 0x7f070006 to 0x7f070058, 83 entries in all; they
     * come before account_ because 'b' sorts before 'c' in the third character.
     */
    public static final int abc_vector_test = 0x7f070058;
    public static final int account_display_pwd = 0x7f070059;
    public static final int account_hide_pwd = 0x7f07005a;
    public static final int account_logo = 0x7f07005b;
    /**
     * A name that is a prefix of a longer one sorts first: add (0x7f07005c) precedes add_card
     * (0x7f07005d), which precedes add_card_f0 (0x7f07005e), so inserting a new name shifts the
     * values of every later entry by one.
     */
    public static final int add = 0x7f07005c;
    public static final int add_card = 0x7f07005d;
    public static final int add_card_f0 = 0x7f07005e;
    public static final int add_card_f1s = 0x7f07005f;
    public static final int add_card_f2 = 0x7f070060;
    public static final int add_card_img = 0x7f070061;
    public static final int add_door = 0x7f070062;
    public static final int add_door_fragemnt_ic = 0x7f070063;
    public static final int add_f1_swifi_lead_page_read_content = 0x7f070064;
    public static final int add_finger_ic_bg = 0x7f070065;
    public static final int add_gateway = 0x7f070066;
    public static final int add_image_bg = 0x7f070067;
    public static final int add_image_icon = 0x7f070068;
    public static final int add_lock_circle_bg = 0x7f070069;
    public static final int add_lock_icon = 0x7f07006a;
    public static final int add_lock_logo = 0x7f07006b;
    public static final int add_memeber_fragemnt_ic = 0x7f07006c;
    public static final int add_one_paswd_img = 0x7f07006d;
    public static final int add_pwd = 0x7f07006e;
    public static final int add_pwd_selector = 0x7f07006f;
    public static final int add_wifi_lead_page_description = 0x7f070070;
    public static final int add_wifi_lead_page_read_content = 0x7f070071;
    public static final int ali_feedback_common_back_btn_bg = 0x7f070072;
    public static final int ali_feedback_common_back_btn_normal = 0x7f070073;
    public static final int ali_feedback_common_back_btn_pressed = 0x7f070074;
    public static final int ali_feedback_commont_title_btn_text = 0x7f070075;
    public static final int ali_feedback_ic_element_noresult = 0x7f070076;
    public static final int ali_feedback_icon_back_white = 0x7f070077;
    public static final int ali_feedback_icon_more = 0x7f070078;
    public static final int ali_feedback_icon_redpoint = 0x7f070079;
    public static final int ali_feedback_popup_bg = 0x7f07007a;
    public static final int ali_feedback_progress_bar_states = 0x7f07007b;
    public static final int ali_feedback_pub_btn_white_nor = 0x7f07007c;
    public static final int all_corner_grey_bg = 0x7f07007d;
    public static final int all_corner_white90_bg = 0x7f07007e;
    public static final int all_corner_white_bg = 0x7f07007f;
    public static final int app_download_qr_code = 0x7f070080;
    public static final int app_f1s_2_meter = 0x7f070081;
    public static final int app_icon = 0x7f070082;
    public static final int app_lock_2_meter = 0x7f070083;
    public static final int app_unlock_hint_icon = 0x7f070084;
    public static final int arrow_back = 0x7f070085;
    public static final int arrow_back_white = 0x7f070086;
    public static final int auth_pwd_image = 0x7f070087;
    public static final int auth_status_image = 0x7f070088;
    public static final int avd_hide_password = 0x7f070089;
    public static final int avd_show_password = 0x7f07008a;
    /**
     * Suffixes compare as text, not as numbers: battery_power_10 is 0x7f07008b, battery_power_100
     * is 0x7f07008c and battery_power_40 is 0x7f07008d, so these values do not rise with the level
     * in the name, and adding an offset to the _10 entry does not step through the levels in
     * numeric order.
     */
    public static final int battery_power_10 = 0x7f07008b;
    public static final int battery_power_100 = 0x7f07008c;
    public static final int battery_power_40 = 0x7f07008d;
    public static final int battery_power_60 = 0x7f07008e;
    public static final int battery_power_80 = 0x7f07008f;
    public static final int battery_power_empty = 0x7f070090;
    public static final int bg_active = 0x7f070091;
    public static final int bg_lock_long_click = 0x7f070092;
    public static final int bg_white_grey_normal = 0x7f070093;
    public static final int bg_white_grey_press = 0x7f070094;
    public static final int black_btn_bg = 0x7f070095;
    public static final int black_btn_bg_normal = 0x7f070096;
    public static final int black_btn_bg_pressed = 0x7f070097;
    /**
     * Same text ordering as above, but this group has no _10 entry: _100 (0x7f070098) comes first,
     * then _20, _40, _60 and _80 at 0x7f070099 to 0x7f07009c.
     */
    public static final int ble_list_power_100 = 0x7f070098;
    public static final int ble_list_power_20 = 0x7f070099;
    public static final int ble_list_power_40 = 0x7f07009a;
    public static final int ble_list_power_60 = 0x7f07009b;
    public static final int ble_list_power_80 = 0x7f07009c;
    public static final int ble_lock_password = 0x7f07009d;
    /**
     * The empty entry for this family is named ble_power_empty, outside the ble_list_power run;
     * ble_lock_password at 0x7f07009d sits between that run's end (0x7f07009c) and this value
     * (0x7f07009e).
     */
    public static final int ble_power_empty = 0x7f07009e;
    public static final int btn_bound_bg = 0x7f07009f;
    public static final int button_gradient_gold = 0x7f0700a0;
    public static final int button_gradient_grey = 0x7f0700a1;
    public static final int button_gradient_red_bg = 0x7f0700a2;
    public static final int button_grey_bg = 0x7f0700a3;
    public static final int button_selector = 0x7f0700a4;
    public static final int button_selector_grey = 0x7f0700a5;
    public static final int button_selector_white = 0x7f0700a6;
    public static final int checkbox_checked = 0x7f0700a7;
    public static final int checkbox_normal = 0x7f0700a8;
    public static final int checkbox_select = 0x7f0700a9;
    public static final int circular_bead_logo = 0x7f0700aa;
    public static final int clear_text = 0x7f0700ab;
    public static final int close = 0x7f0700ac;
    public static final int common_header_bg = 0x7f0700ad;
    public static final int contact = 0x7f0700ae;
    public static final int corner_4_popupwindow_shape = 0x7f0700af;
    public static final int crop__divider = 0x7f0700b0;
    public static final int crop__ic_cancel = 0x7f0700b1;
    public static final int crop__ic_done = 0x7f0700b2;
    public static final int crop__selectable_background = 0x7f0700b3;
    public static final int crop__texture = 0x7f0700b4;
    public static final int crop__tile = 0x7f0700b5;
    public static final int default_ad = 0x7f0700b6;
    public static final int default_header = 0x7f0700b7;
    public static final int default_header_big = 0x7f0700b8;
    public static final int default_ptr_flip = 0x7f0700b9;
    public static final int default_ptr_rotate = 0x7f0700ba;
    public static final int delete_image_icon = 0x7f0700bb;
    public static final int delete_locker_hint_icon = 0x7f0700bc;
    public static final int description_hint_icon = 0x7f0700bd;
    public static final int design_bottom_navigation_item_background = 0x7f0700be;
    public static final int design_fab_background = 0x7f0700bf;
    public static final int design_ic_visibility = 0x7f0700c0;
    public static final int design_ic_visibility_off = 0x7f0700c1;
    public static final int design_password_eye = 0x7f0700c2;
    public static final int design_snackbar_background = 0x7f0700c3;
    public static final int device_search = 0x7f0700c4;
    public static final int device_search_hint = 0x7f0700c5;
    public static final int dialog_base_bg = 0x7f0700c6;
    public static final int dialog_base_title_bg = 0x7f0700c7;
    public static final int dialog_error_icon = 0x7f0700c8;
    public static final int dialog_go_plus_bg = 0x7f0700c9;
    public static final int dialog_title_icon = 0x7f0700ca;
    public static final int done = 0x7f0700cb;
    public static final int door_info_all_closed = 0x7f0700cc;
    public static final int door_info_anti_unlock_off = 0x7f0700cd;
    public static final int door_info_door_open = 0x7f0700ce;
    public static final int door_info_locker_is_off = 0x7f0700cf;
    public static final int door_info_main_locker_off = 0x7f0700d0;
    public static final int door_memeber = 0x7f0700d1;
    public static final int door_no_add_ic = 0x7f0700d2;
    public static final int door_tips_open = 0x7f0700d3;
    public static final int down = 0x7f0700d4;
    public static final int edit_bg = 0x7f0700d5;
    public static final int edit_cursor = 0x7f0700d6;
    public static final int edit_text_grey_bg = 0x7f0700d7;
    public static final int edit_text_grey_dark_bg = 0x7f0700d8;
    public static final int empty_member = 0x7f0700d9;
    public static final int empty_view = 0x7f0700da;
    public static final int error_view = 0x7f0700db;
    public static final int f0_lock_password = 0x7f0700dc;
    public static final int f0_normal_no_card = 0x7f0700dd;
    public static final int f1_set_wifi_popup_window_shape = 0x7f0700de;
    public static final int f1s_setting_delete_lock_hint = 0x7f0700df;
    public static final int f2_home_wifi_offline = 0x7f0700e0;
    public static final int f2_home_wifi_unknow = 0x7f0700e1;
    public static final int f2_lock_voice_max = 0x7f0700e2;
    public static final int f2_lock_voice_min = 0x7f0700e3;
    public static final int feedback_corner_bg = 0x7f0700e4;
    public static final int feedback_success_icon = 0x7f0700e5;
    public static final int finger_add_guide = 0x7f0700e6;
    public static final int finger_add_guide_bg = 0x7f0700e7;
    public static final int finger_add_guide_f0v3 = 0x7f0700e8;
    public static final int finger_add_guide_f1s = 0x7f0700e9;
    public static final int finger_goto_guide = 0x7f0700ea;
    public static final int finger_print_0 = 0x7f0700eb;
    public static final int firmware_current_verion_hint_icon = 0x7f0700ec;
    public static final int firmware_latest_verion_hint_icon = 0x7f0700ed;
    public static final int flash_light = 0x7f0700ee;
    public static final int flash_light_on = 0x7f0700ef;
    public static final int frequently_checked_on = 0x7f0700f0;
    public static final int gateway_install_address = 0x7f0700f1;
    public static final int gateway_org = 0x7f0700f2;
    public static final int gateway_org_spinner = 0x7f0700f3;
    public static final int gesture_setting_arrow_error = 0x7f0700f4;
    public static final int gesture_setting_arrow_selected = 0x7f0700f5;
    public static final int gesture_setting_bg = 0x7f0700f6;
    public static final int gesture_setting_bg_error = 0x7f0700f7;
    public static final int gesture_setting_bg_error_with_arrow = 0x7f0700f8;
    public static final int gesture_setting_bg_normal = 0x7f0700f9;
    public static final int gesture_setting_bg_selected = 0x7f0700fa;
    public static final int gesture_setting_bg_selected_with_arrow = 0x7f0700fb;
    public static final int gesture_setting_pre_bg = 0x7f0700fc;
    public static final int gesture_setting_pre_bg_normal = 0x7f0700fd;
    public static final int gesture_setting_pre_bg_pressed = 0x7f0700fe;
    public static final int get_wifi_fail = 0x7f0700ff;
    public static final int goplus_progress_small = 0x7f070100;
    public static final int grey_btn_bg = 0x7f070101;
    public static final int grey_btn_bg_normal_2 = 0x7f070102;
    public static final int grey_btn_bg_pressed = 0x7f070103;
    public static final int grey_semicircle_bound_bg = 0x7f070104;
    public static final int help_red_ic = 0x7f070105;
    public static final int house_no = 0x7f070106;
    public static final int ic = 0x7f070107;
    /**
     * ic_ names come before icon_ names because '_' (0x5F) sorts below 'o' (0x6F); here
     * ic_arrow_back is 0x7f070108 and icon_about_version is 0x7f07010a.
     */
    public static final int ic_arrow_back = 0x7f070108;
    public static final int ic_done_white = 0x7f070109;
    public static final int icon_about_version = 0x7f07010a;
    public static final int icon_close_act = 0x7f07010b;
    public static final int icon_device_gray = 0x7f07010c;
    public static final int icon_device_nor = 0x7f07010d;
    public static final int icon_edit_close = 0x7f07010e;
    public static final int icon_explain = 0x7f07010f;
    public static final int icon_feedback = 0x7f070110;
    public static final int icon_go_plus = 0x7f070111;
    public static final int icon_mine_gray = 0x7f070112;
    public static final int icon_mine_nor = 0x7f070113;
    public static final int icon_open_state_detection = 0x7f070114;
    public static final int icon_pair = 0x7f070115;
    public static final int icon_reading = 0x7f070116;
    public static final int icon_refresh = 0x7f070117;
    public static final int icon_to_share = 0x7f070118;
    public static final int icon_verification_refresh_loading = 0x7f070119;
    public static final int image_placeholder = 0x7f07011a;
    public static final int img_door_one = 0x7f07011b;
    public static final int img_select = 0x7f07011c;
    public static final int indeterminate_drawable = 0x7f07011d;
    public static final int indicator_arrow = 0x7f07011e;
    public static final int indicator_bg_bottom = 0x7f07011f;
    public static final int indicator_bg_top = 0x7f070120;
    public static final int input_right_hint_icon = 0x7f070121;
    public static final int install_lock_hint_bg = 0x7f070122;
    public static final int install_locker_comment_icon = 0x7f070123;
    public static final int item_frequently_lock = 0x7f070124;
    public static final int item_lock_owner = 0x7f070125;
    public static final int jpush_ic_richpush_actionbar_back = 0x7f070126;
    public static final int jpush_ic_richpush_actionbar_divider = 0x7f070127;
    public static final int jpush_richpush_btn_selector = 0x7f070128;
    public static final int jpush_richpush_progressbar = 0x7f070129;
    public static final int ksw_md_thumb = 0x7f07012a;
    public static final int layer_splash = 0x7f07012b;
    public static final int lead_swipe_card = 0x7f07012c;
    /**
     * Single-digit suffixes keep numeric and text order the same, so list_wifi_0 to list_wifi_4
     * occupy 0x7f07012d to 0x7f070131 in order: list_wifi_0 plus 3 gives 0x7f070130, which is
     * list_wifi_3. The entry after the run, list_wifi_no_connet, is 0x7f070132.
     */
    public static final int list_wifi_0 = 0x7f07012d;
    public static final int list_wifi_1 = 0x7f07012e;
    public static final int list_wifi_2 = 0x7f07012f;
    public static final int list_wifi_3 = 0x7f070130;
    public static final int list_wifi_4 = 0x7f070131;
    public static final int list_wifi_no_connet = 0x7f070132;
    public static final int loading = 0x7f070133;
    /**
     * lock_card, lock_finger, lock_member, lock_pwd and lock_setting_icon each have gray, nor and
     * selector entries, in that text order, on three consecutive values; for lock_card these are
     * 0x7f070134, 0x7f070135 and 0x7f070136.
     */
    public static final int lock_card_gray = 0x7f070134;
    public static final int lock_card_nor = 0x7f070135;
    public static final int lock_card_selector = 0x7f070136;
    public static final int lock_door_close = 0x7f070137;
    public static final int lock_door_open = 0x7f070138;
    public static final int lock_door_unknown = 0x7f070139;
    public static final int lock_finger_gray = 0x7f07013a;
    public static final int lock_finger_nor = 0x7f07013b;
    public static final int lock_finger_selector = 0x7f07013c;
    /**
     * Text order again puts _100 between _0 and _20: lock_home_batter_0 is 0x7f07013d, _100 is
     * 0x7f07013e, _20 is 0x7f07013f, _50 is 0x7f070140 and _unknown is 0x7f070141, so the values
     * are not in level order.
     */
    public static final int lock_home_batter_0 = 0x7f07013d;
    public static final int lock_home_batter_100 = 0x7f07013e;
    public static final int lock_home_batter_20 = 0x7f07013f;
    public static final int lock_home_batter_50 = 0x7f070140;
    public static final int lock_home_batter_unknown = 0x7f070141;
    public static final int lock_home_f0 = 0x7f070142;
    public static final int lock_home_f1s = 0x7f070143;
    public static final int lock_home_f2 = 0x7f070144;
    public static final int lock_home_header = 0x7f070145;
    public static final int lock_home_m1 = 0x7f070146;
    public static final int lock_home_m2 = 0x7f070147;
    public static final int lock_home_wifi_offline = 0x7f070148;
    public static final int lock_home_wifi_online = 0x7f070149;
    public static final int lock_home_wifi_unknown = 0x7f07014a;
    public static final int lock_install_guide = 0x7f07014b;
    public static final int lock_item_ble = 0x7f07014c;
    public static final int lock_item_f0 = 0x7f07014d;
    public static final int lock_item_f0v3 = 0x7f07014e;
    public static final int lock_item_f1s = 0x7f07014f;
    public static final int lock_item_f2 = 0x7f070150;
    public static final int lock_item_right_arrow = 0x7f070151;
    /**
     * Same layout as the lock_home_batter group: _0, _100, _20, _50 and _unknown take 0x7f070152
     * to 0x7f070156 in that order.
     */
    public static final int lock_list_batter_0 = 0x7f070152;
    public static final int lock_list_batter_100 = 0x7f070153;
    public static final int lock_list_batter_20 = 0x7f070154;
    public static final int lock_list_batter_50 = 0x7f070155;
    public static final int lock_list_batter_unknown = 0x7f070156;
    public static final int lock_list_bg = 0x7f070157;
    public static final int lock_list_loading = 0x7f070158;
    public static final int lock_member_gray = 0x7f070159;
    public static final int lock_member_nor = 0x7f07015a;
    public static final int lock_member_selector = 0x7f07015b;
    public static final int lock_pwd_gray = 0x7f07015c;
    public static final int lock_pwd_nor = 0x7f07015d;
    public static final int lock_pwd_selector = 0x7f07015e;
    public static final int lock_setting_icon_gray = 0x7f07015f;
    public static final int lock_setting_icon_nor = 0x7f070160;
    public static final int lock_setting_icon_selector = 0x7f070161;
    public static final int lock_unlock_disable = 0x7f070162;
    public static final int locker_delete_all_hint_icon = 0x7f070163;
    public static final int locker_detail_address_hint_icon = 0x7f070164;
    public static final int locker_home_custom_pwd = 0x7f070165;
    public static final int locker_home_member_manager = 0x7f070166;
    public static final int locker_home_noti_history = 0x7f070167;
    public static final int locker_home_one_pwd = 0x7f070168;
    public static final int locker_home_period_pwd = 0x7f070169;
    public static final int locker_home_setting = 0x7f07016a;
    public static final int locker_home_unlock_history = 0x7f07016b;
    public static final int locker_quit = 0x7f07016c;
    public static final int locker_region_code_hint_icon = 0x7f07016d;
    public static final int locker_remove_tip = 0x7f07016e;
    public static final int locker_setting_house_no = 0x7f07016f;
    public static final int main_device_selector = 0x7f070170;
    public static final int main_mine_selector = 0x7f070171;
    public static final int main_tab_text_color = 0x7f070172;
    public static final int manager_ic = 0x7f070173;
    public static final int md_btn_selected = 0x7f070174;
    public static final int md_btn_selected_dark = 0x7f070175;
    public static final int md_btn_selector = 0x7f070176;
    public static final int md_btn_selector_dark = 0x7f070177;
    public static final int md_btn_selector_ripple = 0x7f070178;
    public static final int md_btn_selector_ripple_dark = 0x7f070179;
    public static final int md_btn_shape = 0x7f07017a;
    public static final int md_item_selected = 0x7f07017b;
    public static final int md_item_selected_dark = 0x7f07017c;
    public static final int md_nav_back = 0x7f07017d;
    public static final int md_selector = 0x7f07017e;
    public static final int md_selector_dark = 0x7f07017f;
    public static final int md_transparent = 0x7f070180;
    public static final int memeber_ic = 0x7f070181;
    public static final int memeber_no_add_ic = 0x7f070182;
    public static final int menu_delete = 0x7f070183;
    public static final int menu_h_three_dot = 0x7f070184;
    /**
     * A double underscore sorts before any single-underscore continuation because '_' (0x5F) is
     * below every lowercase letter, so the ms__ names (0x7f070185 to 0x7f070188) precede
     * ms_menu_down (0x7f070189).
     */
    public static final int ms__arrow = 0x7f070185;
    public static final int ms__drawable = 0x7f070186;
    public static final int ms__drop_down_shadow = 0x7f070187;
    public static final int ms__selector = 0x7f070188;
    public static final int ms_menu_down = 0x7f070189;
    public static final int navigation_back = 0x7f07018a;
    public static final int navigation_back_white = 0x7f07018b;
    public static final int navigation_empty_icon = 0x7f07018c;
    public static final int new_loading = 0x7f07018d;
    public static final int newble_delete_all_pwd = 0x7f07018e;
    public static final int newble_delete_lock = 0x7f07018f;
    public static final int no_locker_ic = 0x7f070190;
    public static final int no_wifi = 0x7f070191;
    public static final int notification_action_background = 0x7f070192;
    public static final int notification_bg = 0x7f070193;
    public static final int notification_bg_low = 0x7f070194;
    public static final int notification_bg_low_normal = 0x7f070195;
    public static final int notification_bg_low_pressed = 0x7f070196;
    public static final int notification_bg_normal = 0x7f070197;
    public static final int notification_bg_normal_pressed = 0x7f070198;
    public static final int notification_icon_background = 0x7f070199;
    public static final int notification_template_icon_bg = 0x7f07019a;
    public static final int notification_template_icon_low_bg = 0x7f07019b;
    public static final int notification_tile_bg = 0x7f07019c;
    public static final int notify_panel_notification_icon_bg = 0x7f07019d;
    public static final int one_pass_img = 0x7f07019e;
    public static final int one_send_pssd_img = 0x7f07019f;
    public static final int outdate_delete_image = 0x7f0701a0;
    public static final int outdate_tip_image = 0x7f0701a1;
    public static final int password_invisible_status = 0x7f0701a2;
    public static final int password_visible_status = 0x7f0701a3;
    public static final int period_image = 0x7f0701a4;
    public static final int phone_add_home_ic = 0x7f0701a5;
    public static final int phone_book_bg = 0x7f0701a6;
    public static final int phone_help = 0x7f0701a7;
    public static final int phone_ic = 0x7f0701a8;
    public static final int point_red = 0x7f0701a9;
    public static final int pop_bg_white = 0x7f0701aa;
    public static final int progress_bg = 0x7f0701ab;
    public static final int progress_drawable = 0x7f0701ac;
    public static final int progress_h_status_error = 0x7f0701ad;
    public static final int progress_h_status_loading = 0x7f0701ae;
    public static final int progress_indeterminate_drawable = 0x7f0701af;
    public static final int progress_loading = 0x7f0701b0;
    public static final int progress_loading_lock_list = 0x7f0701b1;
    public static final int pwd_common = 0x7f0701b2;
    public static final int pwd_common_transparent = 0x7f0701b3;
    public static final int pwd_lock = 0x7f0701b4;
    public static final int pwd_one_time = 0x7f0701b5;
    public static final int pwd_one_time_sms_normal = 0x7f0701b6;
    public static final int pwd_one_time_sms_pressed = 0x7f0701b7;
    public static final int pwd_one_time_wx_normal = 0x7f0701b8;
    public static final int pwd_one_time_wx_pressed = 0x7f0701b9;
    public static final int pwd_vadility = 0x7f0701ba;
    public static final int qcode_ic = 0x7f0701bb;
    public static final int qq_icon = 0x7f0701bc;
    public static final int red_dot = 0x7f0701bd;
    public static final int right_arrow = 0x7f0701be;
    public static final int right_red = 0x7f0701bf;
    public static final int right_top_dialog_bg = 0x7f0701c0;
    public static final int round_red_bg = 0x7f0701c1;
    public static final int round_white_bg = 0x7f0701c2;
    public static final int sample_footer_loading = 0x7f0701c3;
    public static final int sample_footer_loading_progress = 0x7f0701c4;
    public static final int search_icon = 0x7f0701c5;
    public static final int search_view_bg = 0x7f0701c6;
    /**
     * see (0x7f0701c7) precedes see_not (0x7f0701c8), which precedes seek_bar_style (0x7f0701c9),
     * because '_' (0x5F) sorts before 'k' (0x6B) in the fourth character.
     */
    public static final int see = 0x7f0701c7;
    public static final int see_not = 0x7f0701c8;
    public static final int seek_bar_style = 0x7f0701c9;
    public static final int selector_bg_white_grey = 0x7f0701ca;
    public static final int selector_bg_white_grey_corner = 0x7f0701cb;
    public static final int selector_btn_login = 0x7f0701cc;
    public static final int selector_corner_bg = 0x7f0701cd;
    public static final int selector_gradient_origin_bg = 0x7f0701ce;
    public static final int selector_transpanrent_grey = 0x7f0701cf;
    public static final int selector_tv_black_grey = 0x7f0701d0;
    public static final int send_no = 0x7f0701d1;
    public static final int send_pwd_ic = 0x7f0701d2;
    public static final int set_wifi_bg = 0x7f0701d3;
    public static final int set_wifi_dot_circle = 0x7f0701d4;
    public static final int set_wifi_lock = 0x7f0701d5;
    public static final int set_wifi_phone = 0x7f0701d6;
    public static final int set_wifi_point = 0x7f0701d7;
    public static final int set_wifi_server = 0x7f0701d8;
    public static final int setting_locker_address_hint_icon = 0x7f0701d9;
    public static final int setting_locker_alarm_hint_icon = 0x7f0701da;
    public static final int setting_locker_delete_hint_icon = 0x7f0701db;
    public static final int setting_locker_firmware_hint_icon = 0x7f0701dc;
    public static final int setting_locker_help_hint_icon = 0x7f0701dd;
    public static final int setting_locker_name_hint_icon = 0x7f0701de;
    public static final int setting_locker_no_hint_icon = 0x7f0701df;
    public static final int setting_locker_notification_hint_icon = 0x7f0701e0;
    public static final int setting_locker_remove_icon = 0x7f0701e1;
    public static final int setting_locker_set_unlock_password_hint_icon = 0x7f0701e2;
    public static final int setting_locker_sync_time_hint_icon = 0x7f0701e3;
    public static final int setting_locker_wifi_hint_icon = 0x7f0701e4;
    public static final int setting_system_mobile_hint_icon = 0x7f0701e5;
    public static final int setting_wifi = 0x7f0701e6;
    public static final int shape_bg_grey_bottom_radius = 0x7f0701e7;
    public static final int shape_bg_lock_item_longclick = 0x7f0701e8;
    public static final int shape_bg_white_radius = 0x7f0701e9;
    public static final int shape_bg_white_top_radius = 0x7f0701ea;
    public static final int shape_corners_et_gray = 0x7f0701eb;
    public static final int shape_corners_et_orange = 0x7f0701ec;
    public static final int shape_corners_left_gray = 0x7f0701ed;
    public static final int shape_corners_right_orange = 0x7f0701ee;
    public static final int shape_gradient_update_grey = 0x7f0701ef;
    public static final int shape_gradient_white = 0x7f0701f0;
    public static final int shape_gray_add_bg = 0x7f0701f1;
    public static final int shape_transprant_btn_bg = 0x7f0701f2;
    public static final int shape_transprant_radius_bg = 0x7f0701f3;
    public static final int shape_white_add_bg = 0x7f0701f4;
    public static final int share_one_time_pwd_bg = 0x7f0701f5;
    public static final int share_sms_selector = 0x7f0701f6;
    public static final int share_wx_selector = 0x7f0701f7;
    public static final int splash_ico = 0x7f0701f8;
    public static final int start_install_locker_warning = 0x7f0701f9;
    public static final int start_logo = 0x7f0701fa;
    /**
     * static_finger_print_1 to static_finger_print_8 form the unbroken run 0x7f0701fb to
     * 0x7f070202. With one-digit suffixes, entry n is static_finger_print_1 plus (n - 1), so n = 5
     * gives 0x7f0701ff. finger_print_0 is not part of this run; its value is 0x7f0700eb, and
     * 0x7f0701fa just before the run belongs to start_logo.
     */
    public static final int static_finger_print_1 = 0x7f0701fb;
    public static final int static_finger_print_2 = 0x7f0701fc;
    public static final int static_finger_print_3 = 0x7f0701fd;
    public static final int static_finger_print_4 = 0x7f0701fe;
    public static final int static_finger_print_5 = 0x7f0701ff;
    public static final int static_finger_print_6 = 0x7f070200;
    public static final int static_finger_print_7 = 0x7f070201;
    public static final int static_finger_print_8 = 0x7f070202;
    public static final int submit_button_bg = 0x7f070203;
    public static final int success = 0x7f070204;
    public static final int switch_bg_selector = 0x7f070205;
    public static final int switch_close_bg = 0x7f070206;
    public static final int switch_close_thumb = 0x7f070207;
    public static final int switch_open_bg = 0x7f070208;
    public static final int switch_open_thumb = 0x7f070209;
    public static final int switch_thumb_selector = 0x7f07020a;
    public static final int time_select_image = 0x7f07020b;
    public static final int tip_version_remind = 0x7f07020c;
    public static final int tooltip_frame_dark = 0x7f07020d;
    public static final int tooltip_frame_light = 0x7f07020e;
    public static final int top_corner_white_bg = 0x7f07020f;
    /**
     * The two-digit, zero-padded suffixes keep text and numeric order the same, so unlock_01 to
     * unlock_14 fill 0x7f070210 to 0x7f07021d in order, and unlock_01 plus (n - 1) gives entry n;
     * n = 14 gives 0x7f07021d. Unpadded suffixes, as in the battery groups above, would have
     * scattered them instead.
     */
    public static final int unlock_01 = 0x7f070210;
    public static final int unlock_02 = 0x7f070211;
    public static final int unlock_03 = 0x7f070212;
    public static final int unlock_04 = 0x7f070213;
    public static final int unlock_05 = 0x7f070214;
    public static final int unlock_06 = 0x7f070215;
    public static final int unlock_07 = 0x7f070216;
    public static final int unlock_08 = 0x7f070217;
    public static final int unlock_09 = 0x7f070218;
    public static final int unlock_10 = 0x7f070219;
    public static final int unlock_11 = 0x7f07021a;
    public static final int unlock_12 = 0x7f07021b;
    public static final int unlock_13 = 0x7f07021c;
    public static final int unlock_14 = 0x7f07021d;
    /**
     * unlock_anim follows unlock_14 because 'a' (0x61) sorts after '1' (0x31), giving 0x7f07021e
     * right after the numbered run.
     */
    public static final int unlock_anim = 0x7f07021e;
    public static final int unlock_bg_icon = 0x7f07021f;
    public static final int unlock_circle_bg = 0x7f070220;
    public static final int unlock_history_date = 0x7f070221;
    public static final int unlock_open_icon = 0x7f070222;
    public static final int unlock_open_red_iocn = 0x7f070223;
    public static final int unlock_reset_anim = 0x7f070224;
    /**
     * unlocking_circle_bg (0x7f070225) comes after every unlock_ name because '_' (0x5F) sorts
     * below 'i' (0x69), so unlock_reset_anim at 0x7f070224 precedes it.
     */
    public static final int unlocking_circle_bg = 0x7f070225;
    public static final int update_fail = 0x7f070226;
    public static final int update_firmware_icon = 0x7f070227;
    public static final int update_new_version = 0x7f070228;
    public static final int update_record_grey_bg = 0x7f070229;
    public static final int user_add_home_ic = 0x7f07022a;
    public static final int user_delete_tip_image = 0x7f07022b;
    public static final int user_ic = 0x7f07022c;
    public static final int voice_setting_circle_bg = 0x7f07022d;
    public static final int wechat = 0x7f07022e;
    public static final int wechat_group = 0x7f07022f;
    public static final int weixin_ic = 0x7f070230;
    public static final int white_back = 0x7f070231;
    public static final int white_bound_bg_normal = 0x7f070232;
    public static final int white_shape_bg = 0x7f070233;
    /**
     * wi_fi_selector (0x7f070234) precedes every wifi_ name because '_' (0x5F) sorts below 'f'
     * (0x66) in the third character.
     */
    public static final int wi_fi_selector = 0x7f070234;
    public static final int wifi_disconnect = 0x7f070235;
    /**
     * wifi_f2_1 to wifi_f2_4 take the consecutive values 0x7f070236 to 0x7f070239, with
     * single-digit suffixes in numeric order.
     */
    public static final int wifi_f2_1 = 0x7f070236;
    public static final int wifi_f2_2 = 0x7f070237;
    public static final int wifi_f2_3 = 0x7f070238;
    public static final int wifi_f2_4 = 0x7f070239;
    /**
     * Number words sort as words, not as numbers: wifi_four_ic is 0x7f07023a, wifi_one_ic is
     * 0x7f07023f, wifi_three_ic is 0x7f070244 and wifi_two_ic is 0x7f070245, spread among other
     * wifi_ entries instead of forming a run.
     */
    public static final int wifi_four_ic = 0x7f07023a;
    public static final int wifi_name = 0x7f07023b;
    public static final int wifi_normal = 0x7f07023c;
    public static final int wifi_not_disconnect = 0x7f07023d;
    public static final int wifi_offline = 0x7f07023e;
    public static final int wifi_one_ic = 0x7f07023f;
    public static final int wifi_online = 0x7f070240;
    public static final int wifi_pwd = 0x7f070241;
    public static final int wifi_pwd_not_see = 0x7f070242;
    public static final int wifi_pwd_see = 0x7f070243;
    public static final int wifi_three_ic = 0x7f070244;
    public static final int wifi_two_ic = 0x7f070245;
    /**
     * The last constant, 0x7f070246, is 0x240 (576) above the first at 0x7f070006, which matches
     * the 577 constants declared from the first field down to this one.
     */
    public static final int wpa = 0x7f070246;

    /**
     * Private and empty, so code outside the class cannot call new R$drawable(); no instance is
     * ever needed, because every member is static.
     */
    private R$drawable() {
    }
}
