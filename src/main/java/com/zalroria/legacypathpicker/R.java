package com.zalroria.legacypathpicker;

public final class R {
  private R() {}

  public static final class drawable {
    public static int outline_check = 2131230978;
    public static int outline_chevron_backward = 2131230979;
    public static int outline_create_new_folder = 2131230981;
    public static int outline_drive_folder_upload = 2131230984;
    public static int outline_folder_copy = 2131230985;
    public static int outline_sd = 2131230987;

    private drawable() {}
  }

  public static final class id {
    public static int lpp_app_settings = 2131296527;
    public static int lpp_create_folder = 2131296528;
    public static int lpp_entries = 2131296529;
    public static int lpp_exit = 2131296530;
    public static int lpp_locations = 2131296531;
    public static int lpp_open_path = 2131296532;
    public static int lpp_path = 2131296533;
    public static int lpp_permission_notice = 2131296534;
    public static int lpp_select = 2131296535;
    public static int lpp_status = 2131296536;
    public static int lpp_up = 2131296537;

    private id() {}
  }

  public static final class layout {
    public static int lpp_activity_picker = 2131492954;

    private layout() {}
  }

  public static final class string {
    public static int lpp_cancel = 2131886313;
    public static int lpp_create = 2131886314;
    public static int lpp_create_folder = 2131886315;
    public static int lpp_creating_folder = 2131886316;
    public static int lpp_exit = 2131886317;
    public static int lpp_folder_create_failed = 2131886318;
    public static int lpp_folder_created = 2131886319;
    public static int lpp_folder_exists = 2131886320;
    public static int lpp_folder_name = 2131886321;
    public static int lpp_folder_name_invalid = 2131886322;
    public static int lpp_folder_readonly = 2131886323;
    public static int lpp_go_up = 2131886324;
    public static int lpp_open = 2131886325;
    public static int lpp_select_folder = 2131886326;
    public static int lpp_storage_app_settings = 2131886327;
    public static int lpp_storage_empty_folder = 2131886328;
    public static int lpp_storage_file_unreadable = 2131886329;
    public static int lpp_storage_folder_unreadable = 2131886330;
    public static int lpp_storage_loading = 2131886331;
    public static int lpp_storage_locations = 2131886332;
    public static int lpp_storage_open_path = 2131886333;
    public static int lpp_storage_permission_required = 2131886334;
    public static int lpp_storage_write_required = 2131886335;

    private string() {}
  }
}
