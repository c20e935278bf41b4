package com.example.myapplication;

public final class R {
    private R() {
    }

    public static final class color {
        public static int background = 2131034141;
        public static int black = 2131034146;
        public static int border_light = 2131034147;
        public static int bottom_nav_item = 2131034148;
        public static int divider = 2131034205;
        public static int error = 2131034206;
        public static int on_primary_20 = 2131034839;
        public static int on_primary_70 = 2131034840;
        public static int primary = 2131034841;
        public static int primary_dark = 2131034842;
        public static int primary_light = 2131034845;
        public static int purple_200 = 2131034852;
        public static int purple_500 = 2131034853;
        public static int purple_700 = 2131034854;
        public static int success = 2131034861;
        public static int surface_alt = 2131034862;
        public static int teal_200 = 2131034869;
        public static int teal_700 = 2131034870;
        public static int text_primary = 2131034871;
        public static int text_secondary = 2131034872;
        public static int warning = 2131034875;
        public static int white = 2131034876;
        public static int white_transparent = 2131034877;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_avatar = 2131165305;
        public static int bg_card = 2131165306;
        public static int bg_invite_code = 2131165307;
        public static int ic_add = 2131165321;
        public static int ic_chevron_down = 2131165329;
        public static int ic_search = 2131165340;
        public static int ic_tab_family = 2131165342;
        public static int ic_tab_gift = 2131165343;
        public static int ic_tab_home = 2131165344;
        public static int ic_tab_mine = 2131165345;
        public static int ic_tab_stats = 2131165346;
        public static int spinner_bg = 2131165419;

        private drawable() {
        }
    }

    public static final class id {
        public static int bottom_nav = 2131230807;
        public static int btn_about = 2131230809;
        public static int btn_add_gift_item = 2131230810;
        public static int btn_change_event = 2131230811;
        public static int btn_change_password = 2131230812;
        public static int btn_clear = 2131230813;
        public static int btn_confirm_event = 2131230814;
        public static int btn_copy_code = 2131230815;
        public static int btn_create_event = 2131230816;
        public static int btn_create_family = 2131230817;
        public static int btn_delete = 2131230818;
        public static int btn_edit_profile = 2131230819;
        public static int btn_event_date = 2131230820;
        public static int btn_go_create = 2131230821;
        public static int btn_go_select = 2131230822;
        public static int btn_join_family = 2131230823;
        public static int btn_leave_family = 2131230824;
        public static int btn_legacy_date = 2131230825;
        public static int btn_login = 2131230826;
        public static int btn_logout = 2131230827;
        public static int btn_remove_item = 2131230828;
        public static int btn_reset = 2131230829;
        public static int btn_search = 2131230830;
        public static int btn_submit = 2131230831;
        public static int btn_suili = 2131230832;
        public static int btn_switch_mode = 2131230833;
        public static int card_create = 2131230836;
        public static int card_join_applications = 2131230837;
        public static int card_recent = 2131230838;
        public static int card_select = 2131230839;
        public static int cb_agree = 2131230840;
        public static int cb_remember = 2131230841;
        public static int cb_returned = 2131230842;
        public static int et_address = 2131230908;
        public static int et_attend_count = 2131230909;
        public static int et_banquet_place = 2131230910;
        public static int et_captcha = 2131230911;
        public static int et_confirm_password = 2131230912;
        public static int et_date_from = 2131230913;
        public static int et_date_to = 2131230914;
        public static int et_email = 2131230915;
        public static int et_event_date = 2131230916;
        public static int et_event_location = 2131230917;
        public static int et_event_name = 2131230918;
        public static int et_field1 = 2131230919;
        public static int et_field2 = 2131230920;
        public static int et_field3 = 2131230921;
        public static int et_gi_category_custom = 2131230922;
        public static int et_gi_desc = 2131230923;
        public static int et_gi_name = 2131230924;
        public static int et_gi_qty = 2131230925;
        public static int et_gift_name = 2131230926;
        public static int et_host_name = 2131230927;
        public static int et_keyword = 2131230928;
        public static int et_money_amount = 2131230929;
        public static int et_name = 2131230930;
        public static int et_notes = 2131230931;
        public static int et_password = 2131230932;
        public static int et_phone = 2131230933;
        public static int et_real_name = 2131230934;
        public static int et_return_gift_name = 2131230935;
        public static int et_return_quantity = 2131230936;
        public static int et_return_unit_custom = 2131230937;
        public static int et_username = 2131230938;
        public static int fab_add = 2131230942;
        public static int fragment_container = 2131230957;
        public static int iv_captcha = 2131230985;
        public static int layout_by_event = 2131230990;
        public static int layout_by_relation = 2131230991;
        public static int layout_family = 2131230992;
        public static int layout_gift_items = 2131230993;
        public static int layout_join_applications = 2131230994;
        public static int layout_members = 2131230995;
        public static int layout_my_applications = 2131230996;
        public static int layout_no_family = 2131230997;
        public static int layout_recent = 2131230998;
        public static int layout_register_extra = 2131230999;
        public static int layout_return_detail = 2131231000;
        public static int layout_step1 = 2131231001;
        public static int layout_step2 = 2131231002;
        public static int link_privacy = 2131231009;
        public static int link_terms = 2131231010;
        public static int nav_family = 2131231072;
        public static int nav_gifts = 2131231073;
        public static int nav_home = 2131231074;
        public static int nav_mine = 2131231075;
        public static int nav_stats = 2131231076;
        public static int progress_bar = 2131231125;
        public static int rb_red = 2131231130;
        public static int rb_white = 2131231131;
        public static int rg_event_type = 2131231135;
        public static int rv_gifts = 2131231142;
        public static int rv_results = 2131231143;
        public static int rv_suili = 2131231144;
        public static int sp_event = 2131231179;
        public static int sp_event_name = 2131231180;
        public static int sp_events = 2131231181;
        public static int sp_gi_category = 2131231182;
        public static int sp_gi_unit = 2131231183;
        public static int sp_gift_category = 2131231184;
        public static int sp_money_type = 2131231185;
        public static int sp_rel = 2131231186;
        public static int sp_relationship = 2131231187;
        public static int sp_return_unit = 2131231188;
        public static int sp_returned = 2131231189;
        public static int sp_theme = 2131231190;
        public static int sp_type = 2131231191;
        public static int swipe_refresh = 2131231213;
        public static int toolbar = 2131231249;
        public static int tv_avatar = 2131231261;
        public static int tv_current_date = 2131231262;
        public static int tv_current_event = 2131231263;
        public static int tv_email = 2131231264;
        public static int tv_empty = 2131231265;
        public static int tv_event = 2131231266;
        public static int tv_event_count = 2131231267;
        public static int tv_family_info = 2131231268;
        public static int tv_family_name = 2131231269;
        public static int tv_footer = 2131231270;
        public static int tv_gift = 2131231271;
        public static int tv_gift_count = 2131231272;
        public static int tv_host = 2131231273;
        public static int tv_invite_code = 2131231274;
        public static int tv_item_index = 2131231275;
        public static int tv_join_apply_title = 2131231276;
        public static int tv_member_name = 2131231277;
        public static int tv_member_role = 2131231278;
        public static int tv_money = 2131231279;
        public static int tv_name = 2131231280;
        public static int tv_notes = 2131231281;
        public static int tv_phone = 2131231282;
        public static int tv_place = 2131231283;
        public static int tv_real_name = 2131231284;
        public static int tv_register_closed = 2131231285;
        public static int tv_relationship = 2131231286;
        public static int tv_result_summary = 2131231287;
        public static int tv_returned = 2131231288;
        public static int tv_returned_count = 2131231289;
        public static int tv_stat_count = 2131231290;
        public static int tv_stat_money = 2131231291;
        public static int tv_stat_name = 2131231292;
        public static int tv_summary = 2131231293;
        public static int tv_total_amount = 2131231294;
        public static int tv_total_count = 2131231295;
        public static int tv_total_money = 2131231296;
        public static int tv_user_type = 2131231297;
        public static int tv_username = 2131231298;
        public static int tv_year_amount = 2131231299;
        public static int tv_year_count = 2131231300;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_add = 2131427356;
        public static int activity_login = 2131427357;
        public static int activity_main = 2131427358;
        public static int activity_suili = 2131427359;
        public static int dialog_suili = 2131427376;
        public static int dialog_three_fields = 2131427377;
        public static int dialog_two_fields = 2131427378;
        public static int fragment_family = 2131427379;
        public static int fragment_gifts = 2131427380;
        public static int fragment_home = 2131427381;
        public static int fragment_mine = 2131427382;
        public static int fragment_stats = 2131427383;
        public static int item_gift = 2131427384;
        public static int item_gift_entry = 2131427385;
        public static int item_member_row = 2131427386;
        public static int item_stat_row = 2131427387;
        public static int item_suili = 2131427388;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131558400;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {
        }
    }

    public static final class style {
        public static int AppSpinner = 2131820555;
        public static int EmptyText = 2131820835;
        public static int FormLabel = 2131820836;
        public static int MineRow = 2131820857;
        public static int StatCol = 2131820951;
        public static int StatLabel = 2131820952;
        public static int StatValue = 2131820953;
        public static int SuiliFieldLabel = 2131820954;
        public static int Theme_MyApplication = 2131821177;
        public static int Theme_MyApplication_NoActionBar = 2131821178;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {
        }
    }
}
