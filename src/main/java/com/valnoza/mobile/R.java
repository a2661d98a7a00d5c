package com.valnoza.mobile;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_foreground = 2130968582;

    public static int ic_valnoza_mark = 2130968583;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131296259;

    private string() {}
  }
}
