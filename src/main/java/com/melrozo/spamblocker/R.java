package com.melrozo.spamblocker;

public final class R {
  private R() {
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_launcher_background = 2131230840;

    public static int ic_launcher_foreground = 2131230841;

    public static int launch_background = 2131230842;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131558400;
  }

  public static final class style {
    private style() {
    }

    public static int LaunchTheme = 2131755170;

    public static int NormalTheme = 2131755171;
  }
}
