package com.zalroria.newtodos;

public final class R {
  private R() {}

  public static final class color {
    public static int card_background = 2131099690;
    public static int ic_launcher_background = 2131099749;

    private color() {}
  }

  public static final class drawable {
    public static int help_facebook = 2131230857;
    public static int help_reddit = 2131230858;
    public static int ic_launcher_foreground = 2131230885;
    public static int lunar_icon = 2131230901;
    public static int outline_add = 2131230973;
    public static int outline_back = 2131230974;
    public static int outline_box_edit = 2131230975;
    public static int outline_calendar_clock = 2131230976;
    public static int outline_category = 2131230977;
    public static int outline_chevron_left = 2131230980;
    public static int outline_delete = 2131230982;
    public static int outline_directory = 2131230983;
    public static int outline_mobile_unlock = 2131230986;
    public static int outline_upgrade_icon = 2131230988;
    public static int widget_background = 2131230993;

    private drawable() {}
  }

  public static final class id {
    public static int add_category_button = 2131296324;
    public static int bottom_actions = 2131296346;
    public static int cancel_task_button = 2131296363;
    public static int categories_toolbar = 2131296366;
    public static int category_filter = 2131296367;
    public static int category_list = 2131296368;
    public static int customOverflowButtonId = 2131296399;
    public static int empty_trash_button = 2131296436;
    public static int fragment_other_settings = 2131296465;
    public static int nav_account = 2131296601;
    public static int nav_help = 2131296602;
    public static int nav_information = 2131296603;
    public static int nav_language = 2131296604;
    public static int nav_settings = 2131296605;
    public static int nav_unlock_categories = 2131296606;
    public static int nav_update = 2131296607;
    public static int new_task_button = 2131296616;
    public static int page_root = 2131296629;
    public static int save_task_button = 2131296668;
    public static int settings_toolbar = 2131296706;
    public static int status_text = 2131296739;
    public static int sync_button = 2131296747;
    public static int task_body = 2131296762;
    public static int task_category = 2131296763;
    public static int task_toolbar = 2131296764;
    public static int tasks_container = 2131296765;
    public static int tasks_swipe_refresh = 2131296766;
    public static int toolbar = 2131296799;
    public static int trash_back_button = 2131296810;
    public static int trash_button = 2131296811;

    private id() {}
  }

  public static final class layout {
    public static int activity_categories = 2131492892;
    public static int activity_main = 2131492893;
    public static int activity_settings = 2131492894;
    public static int activity_task_editor = 2131492895;

    private layout() {}
  }

  public static final class menu {
    public static int navigation_menu = 2131623938;

    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131689473;
    public static int ic_launcher_foreground = 2131689474;
    public static int ic_launcher_round = 2131689475;

    private mipmap() {}
  }

  public static final class raw {
    public static int isrg_root_x1 = 2131820544;

    private raw() {}
  }

  public static final class string {
    public static int all_categories = 2131886107;
    public static int all_category_choice = 2131886108;
    public static int app_name = 2131886111;
    public static int app_pin_lock_message = 2131886112;
    public static int app_version = 2131886113;
    public static int archive = 2131886115;
    public static int back = 2131886116;
    public static int backup_export_success = 2131886117;
    public static int backup_failed = 2131886118;
    public static int backup_file_name = 2131886119;
    public static int backup_import_merge_message = 2131886120;
    public static int backup_import_success = 2131886121;
    public static int backup_import_title = 2131886122;
    public static int backup_invalid_format = 2131886123;
    public static int backup_io_error = 2131886124;
    public static int backup_overwrite_message = 2131886125;
    public static int backup_overwrite_title = 2131886126;
    public static int backup_unsupported_version = 2131886127;
    public static int biometric_auth_failed = 2131886129;
    public static int biometric_enable_prompt_subtitle = 2131886130;
    public static int biometric_enable_prompt_title = 2131886131;
    public static int biometric_lock_message = 2131886132;
    public static int biometric_lock_summary = 2131886133;
    public static int biometric_lock_title = 2131886134;
    public static int biometric_lock_unavailable = 2131886135;
    public static int biometric_prompt_subtitle = 2131886136;
    public static int biometric_prompt_title = 2131886137;
    public static int biometric_unlock = 2131886138;
    public static int biometric_unsupported_skip = 2131886139;
    public static int build_date = 2131886151;
    public static int cancel = 2131886152;
    public static int categories = 2131886155;
    public static int category = 2131886156;
    public static int category_filter = 2131886157;
    public static int category_lock_summary = 2131886158;
    public static int category_name = 2131886159;
    public static int category_unlock_prompt = 2131886160;
    public static int change_password = 2131886162;
    public static int choose_folder = 2131886166;
    public static int completed = 2131886170;
    public static int confirm_security_pin = 2131886176;
    public static int connection_error = 2131886177;
    public static int continue_label = 2131886179;
    public static int copied_to_clipboard = 2131886180;
    public static int create = 2131886185;
    public static int create_category = 2131886186;
    public static int create_password = 2131886187;
    public static int create_security_pin = 2131886188;
    public static int current_password = 2131886189;
    public static int day_label = 2131886190;
    public static int delete = 2131886193;
    public static int delete_category = 2131886194;
    public static int delete_forever = 2131886195;
    public static int delete_forever_question = 2131886196;
    public static int developed_by = 2131886197;
    public static int edit = 2131886198;
    public static int edit_task = 2131886199;
    public static int email = 2131886200;
    public static int email_subject = 2131886201;
    public static int empty_trash = 2131886202;
    public static int empty_trash_question = 2131886203;
    public static int empty_trash_warning = 2131886204;
    public static int enter_security_pin = 2131886205;
    public static int exact_alarm_permission_message = 2131886208;
    public static int exact_alarm_permission_title = 2131886209;
    public static int export_tasks_json = 2131886211;
    public static int export_tasks_json_summary = 2131886212;
    public static int facebook_group = 2131886216;
    public static int folder_selected = 2131886225;
    public static int follow_page = 2131886226;
    public static int gregorian_calendar = 2131886232;
    public static int help = 2131886234;
    public static int import_tasks_json = 2131886297;
    public static int import_tasks_json_summary = 2131886298;
    public static int information = 2131886299;
    public static int invalid_email = 2131886302;
    public static int invalid_new_password = 2131886303;
    public static int language_summary = 2131886307;
    public static int locked_todo_message = 2131886309;
    public static int locked_todo_title = 2131886310;
    public static int login_failed = 2131886311;
    public static int lunar_calendar = 2131886336;
    public static int lunar_date_out_of_range = 2131886337;
    public static int lunar_day_month = 2131886338;
    public static int lunar_leap_month = 2131886339;
    public static int lunar_year_format = 2131886340;
    public static int manage_categories = 2131886356;
    public static int manage_password = 2131886357;
    public static int menu_help = 2131886380;
    public static int menu_information = 2131886381;
    public static int menu_language = 2131886382;
    public static int menu_settings = 2131886383;
    public static int menu_sync = 2131886384;
    public static int messenger_copy = 2131886385;
    public static int month_calendar_next = 2131886386;
    public static int month_calendar_previous = 2131886387;
    public static int month_calendar_title = 2131886388;
    public static int month_label = 2131886389;
    public static int moon_phase = 2131886390;
    public static int move_to_trash = 2131886392;
    public static int msg_acra_comment_prompt = 2131886393;
    public static int new_password = 2131886457;
    public static int new_task = 2131886458;
    public static int new_update = 2131886459;
    public static int no_browser_available = 2131886461;
    public static int no_categories = 2131886462;
    public static int no_category = 2131886463;
    public static int open_settings = 2131886467;
    public static int password_optional = 2131886468;
    public static int password_save_failed = 2131886469;
    public static int password_saved = 2131886470;
    public static int path_choose_folder = 2131886472;
    public static int path_empty = 2131886473;
    public static int path_up = 2131886478;
    public static int pin = 2131886479;
    public static int pin_failed = 2131886480;
    public static int pin_resent = 2131886481;
    public static int pin_sent = 2131886482;
    public static int profile = 2131886485;
    public static int profile_load_failed = 2131886486;
    public static int reminder_date_label = 2131886488;
    public static int reminder_failed_title = 2131886489;
    public static int reminder_future_message = 2131886490;
    public static int reminder_future_title = 2131886491;
    public static int reminder_time_label = 2131886492;
    public static int reminder_title = 2131886493;
    public static int resend_pin = 2131886494;
    public static int restore = 2131886495;
    public static int save = 2131886496;
    public static int security_pin_four_digits = 2131886501;
    public static int security_pin_invalid = 2131886502;
    public static int security_pin_mismatch = 2131886503;
    public static int security_pin_wrong = 2131886504;
    public static int set_reminder = 2131886509;
    public static int settings_about = 2131886510;
    public static int settings_data = 2131886511;
    public static int settings_security = 2131886512;
    public static int settings_storage = 2131886513;
    public static int settings_theme = 2131886514;
    public static int settings_version = 2131886515;
    public static int settings_widget = 2131886516;
    public static int shopping_list = 2131886517;
    public static int sign_in = 2131886520;
    public static int sign_out = 2131886521;
    public static int stop_reminder = 2131886524;
    public static int sync = 2131886527;
    public static int sync_complete = 2131886528;
    public static int sync_credentials_missing = 2131886529;
    public static int sync_failed = 2131886530;
    public static int syncing = 2131886531;
    public static int task_text_hint = 2131886532;
    public static int task_title_first_line = 2131886533;
    public static int tasks = 2131886534;
    public static int tasks_empty = 2131886535;
    public static int tasks_folder = 2131886536;
    public static int telegram_copy = 2131886537;
    public static int tet_countdown_days = 2131886538;
    public static int tet_countdown_title = 2131886539;
    public static int trash = 2131886541;
    public static int trash_empty = 2131886542;
    public static int unknown = 2131886543;
    public static int untitled = 2131886544;
    public static int update = 2131886545;
    public static int use_theme_white = 2131886550;
    public static int use_theme_white_instead_auto_day_night = 2131886551;
    public static int widget_alarm_permission_summary = 2131886556;
    public static int widget_gregorian_date = 2131886557;
    public static int widget_lunar_day = 2131886558;
    public static int widget_nightly_refresh = 2131886559;
    public static int widget_refresh_summary = 2131886560;
    public static int widget_show_solar_date = 2131886561;
    public static int widget_solar_date_summary = 2131886562;
    public static int year_format = 2131886564;
    public static int year_label = 2131886565;

    private string() {}
  }

  public static final class style {
    public static int Theme_App = 2131952174;
    public static int customOverflowButtonStyle = 2131952763;

    private style() {}
  }

  public static final class xml {
    public static int locales_config = 2132082692;
    public static int settings_preferences = 2132082696;

    private xml() {}
  }
}
