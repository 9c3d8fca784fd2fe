package com.vellavex.shiftsalary;

public final class R {

  private R() {}

  public static final class color {
    public static int accent = 0x7f020000;
    public static int brand = 0x7f020003;
    public static int brand_dark = 0x7f020004;
    public static int surface = 0x7f020009;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f040006;
    public static int ic_notification = 0x7f040007;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f090001;
    public static int notification_channel = 0x7f090009;

    private string() {}
  }

  public static final class style {
    public static int Theme_ShiftSalary = 0x7f0a0005;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f0c0000;

    private xml() {}
  }
}
