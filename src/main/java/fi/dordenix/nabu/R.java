package fi.dordenix.nabu;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int splash_bg=0x7f05005c;
  }
  public static final class drawable {
    private drawable() {}

    public static int bg_btn_glass_dark=0x7f07004f;
    public static int bg_btn_glass_petrol=0x7f070050;
    public static int bg_nabu_dialog=0x7f070051;
    public static int splash_icon=0x7f070085;
    public static int splash_logo=0x7f070086;
    public static int splash_screen=0x7f070087;
  }
  public static final class id {
    private id() {}

    public static int btnClose=0x7f080044;
    public static int btnOpen=0x7f080045;
    public static int dlgMsg=0x7f080055;
    public static int dlgTitle=0x7f080056;
    public static int rowDivider=0x7f080080;
    public static int rowText=0x7f080081;
  }
  public static final class layout {
    private layout() {}

    public static int dialog_choice_row=0x7f0b001d;
    public static int dialog_ics=0x7f0b001e;
  }
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0c0000;
    public static int ic_launcher_round=0x7f0c0001;
  }
  public static final class raw {
    private raw() {}

    public static int birthday_clip=0x7f0d0000;
    public static int nabu_notification=0x7f0d0002;
  }
  public static final class string {
    private string() {}

    public static int app_name=0x7f0e001c;
    public static int gcm_defaultSenderId=0x7f0e0037;
    public static int google_api_key=0x7f0e0038;
    public static int google_app_id=0x7f0e0039;
    public static int google_crash_reporting_api_key=0x7f0e003a;
    public static int google_storage_bucket=0x7f0e003b;
    public static int project_id=0x7f0e003c;
  }
  public static final class style {
    private style() {}

    public static int ThemeOverlay_Nabu_Dialog=0x7f0f011f;
    public static int ThemeOverlay_Nabu_FileChooserDialog=0x7f0f0120;
    public static int Theme_Nabu=0x7f0f0111;
    public static int Theme_Nabu_Splash=0x7f0f0112;
  }
  public static final class xml {
    private xml() {}

    public static int file_paths=0x7f110000;
  }
}
