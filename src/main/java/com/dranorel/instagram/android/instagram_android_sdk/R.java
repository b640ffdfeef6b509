package com.dranorel.instagram.android.instagram_android_sdk;

public final class R {
  public static final class string {
    public static final int app_name = 2131623968;
    public static final int page_load_error = 2131624025;
  }

  public static final class layout {
    public static final int fragment_webview_instagram = 2131361854;
  }

  public static final class id {
    public static final int socialfeedreader_webview_error = 2131231029;
    public static final int webview_error_layout = 2131231136;
    public static final int webview_instagram = 2131231137;
    public static final int webview_loading_layout = 2131231138;
    public static final int webview_normal_layout = 2131231139;
  }
}
