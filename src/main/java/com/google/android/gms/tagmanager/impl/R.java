package com.google.android.gms.tagmanager.impl;

public final class R {

  private R() {
    // prevent object creation
  }

  public static final class string {
    private string() {
      // prevent object creation
    }

    public static int tagmanager_preview_dialog_button = 2131689662;
    public static int tagmanager_preview_dialog_message = 2131689663;
    public static int tagmanager_preview_dialog_title = 2131689664;
  }
}
