package life.lazyfox.app;

public final class R {
  private R() {}

  public static final class string {
    public static int app_name = 0x7f0d001c;

    private string() {}
  }

  public static final class drawable {
    public static int ic_launcher_bg = 0x7f060066;
    public static int ic_launcher_fg = 0x7f060067;
    public static int ic_notif = 0x7f060068;
    public static int ic_fox = 0x7f060065;

    private drawable() {}
  }

  public static final class color {
    public static int window_bg = 0x7f04005d;
    public static int ic_bg_a = 0x7f040034;
    public static int ic_bg_b = 0x7f040035;

    private color() {}
  }

  public static final class bool {
    public static int light_bars = 0x7f030003;

    private bool() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f100000;

    private xml() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;

    private mipmap() {}
  }

  public static final class style {
    public static int Theme_Lazyfox = 0x7f0e0113;

    private style() {}
  }

  public static final class font {
    public static int inter = 0x7f070000;
    public static int jbmono = 0x7f070001;

    private font() {}
  }
}
