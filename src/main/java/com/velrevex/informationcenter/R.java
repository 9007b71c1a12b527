package com.velrevex.informationcenter;

/** Build-time resource IDs. */
public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
  }

  public static final class string {
    private string() {}

    public static int default_lan_url = 0x7f0d0035;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0e0005;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f100000;
  }
}
