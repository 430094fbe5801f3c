package app.fendavel.tv;

/** Generated resource ids. */
public final class R {
  private R() {}

  public static final class mipmap { public static int ic_launcher = 0x7f020000; private mipmap() {} }
  public static final class drawable {
    public static int ic_notify = 0x7f010001;
    public static int banner = 0x7f010000;
    private drawable() {}
  }
  public static final class xml { public static int data_extraction_rules = 0x7f040000; private xml() {} }

  public static final class string {
    public static int app_name = 0x7f030003;
    public static int close = 0x7f030006;
    public static int waiting_source = 0x7f03002e;
    public static int show_on = 0x7f030027;
    public static int this_tv = 0x7f030028;
    public static int no_settings_page = 0x7f030013;
    public static int no_hdmi = 0x7f030011;
    public static int webview_how = 0x7f03002f;
    public static int webview_old = 0x7f030030;
    public static int play_inside_why = 0x7f03001e;
    public static int language_tv = 0x7f03000e;
    public static int allow = 0x7f030002;
    public static int self_denied = 0x7f03001f;
    public static int self_refused = 0x7f030024;
    public static int self_dev_closed = 0x7f030020;
    public static int connected_not_allowed = 0x7f030007;
    public static int connected_to = 0x7f030009;
    public static int disconnect = 0x7f03000a;
    public static int looking_for = 0x7f030010;
    public static int no_picture = 0x7f030012;
    public static int back_to_game = 0x7f030005;
    public static int self_dev_open = 0x7f030021;
    public static int hdmi_input = 0x7f03000c;
    public static int overlays_off = 0x7f030018;
    public static int open_settings = 0x7f030017;
    public static int where_on_pc = 0x7f030031;
    public static int enter_code = 0x7f03000b;
    public static int try_again = 0x7f030029;
    public static int self_steps = 0x7f030025;
    public static int open_play = 0x7f030016;
    public static int play_inside = 0x7f03001c;
    public static int update_available = 0x7f03002b;
    public static int update = 0x7f03002a;
    public static int update_downloading = 0x7f03002c;
    public static int update_failed = 0x7f03002d;
    public static int play_inside_second = 0x7f03001d;
    public static int permission_needed = 0x7f03001b;
    public static int self_ok = 0x7f030023;
    public static int self_failed = 0x7f030022;
    public static int self_wait = 0x7f030026;
    public static int language = 0x7f03000d;
    public static int back_again = 0x7f030004;
    public static int all_inputs = 0x7f030001;
    public static int leave = 0x7f03000f;
    public static int connected_not_allowed_or_play = 0x7f030008;
    public static int adb_hint = 0x7f030000;
    public static int notify_channel = 0x7f030014;
    public static int notify_text = 0x7f030015;
    public static int pair_notify = 0x7f03001a;
    public static int pair_channel = 0x7f030019;
    private string() {}
  }
}
