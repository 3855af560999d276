package com.cynonor.collector;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_background = 2131230969;

    public static int ic_launcher_foreground = 2131230970;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131689472;

    public static int ic_launcher_round = 2131689473;

    private mipmap() {}
  }

  public static final class raw {
    public static int iphonesilencededit = 2131820544;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131886112;

    public static int gcm_defaultSenderId = 2131886243;

    public static int google_api_key = 2131886244;

    public static int google_app_id = 2131886245;

    public static int google_crash_reporting_api_key = 2131886246;

    public static int google_storage_bucket = 2131886247;

    public static int project_id = 2131886425;

    private string() {}
  }

  public static final class style {
    public static int Theme_CollectionLabelApp = 2131952203;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2132082688;

    private xml() {}
  }
}
