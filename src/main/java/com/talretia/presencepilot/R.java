package com.talretia.presencepilot;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_presence = 0x7f070072;

    public static int presence_chevron = 0x7f070080;

    public static int presence_dropdown = 0x7f070081;

    private drawable() {}
  }

  public static final class raw {
    public static int station_ready = 0x7f0c0000;

    private raw() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0e0005;

    private style() {}
  }
}
