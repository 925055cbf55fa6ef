package org.norteno.client;

/**
 * Top level class for accessing resources.
 */
public final class R {
  /**
   * Class for accessing color resources.
   */
  public static final class color {
    public static int ic_launcher_background=0x7f050054;

    private color() {}
  }

  /**
   * Class for accessing drawable resources.
   */
  public static final class drawable {
    public static int ic_notify=0x7f07015f;

    private drawable() {}
  }

  /**
   * Class for accessing mipmap resources.
   */
  public static final class mipmap {
    public static int ic_launcher=0x7f0c0000;
    public static int ic_launcher_foreground=0x7f0c0001;
    public static int ic_launcher_round=0x7f0c0002;

    private mipmap() {}
  }

  /**
   * Class for accessing style resources.
   */
  public static final class style {
    public static int Shell=0x7f0e00c0;

    private style() {}
  }

  /**
   * Class for accessing xml resources.
   */
  public static final class xml {
    public static int data_extraction_rules=0x7f100000;
    public static int network_security_config=0x7f100001;

    private xml() {}
  }

  private R() {}
}
