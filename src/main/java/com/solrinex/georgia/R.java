package com.solrinex.georgia;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int slide_in_left=2130772000;
    public static int slide_in_right=2130772001;
    public static int slide_out_left=2130772002;
    public static int slide_out_right=2130772003;
  }
  public static final class color {
    private color() {}

    public static int Orange=2131034112;
    public static int accent=2131034138;
    public static int cdv_splashscreen_background=2131034165;
    public static int hint_color=2131034228;
    public static int success_color=2131034354;
    public static int warning_color=2131034367;
  }
  public static final class drawable {
    private drawable() {}

    public static int android_robot=2131165269;
    public static int ic_action_next_item=2131165318;
    public static int ic_action_previous_item=2131165319;
    public static int ic_action_remove=2131165320;
    public static int ic_cdv_splashscreen=2131165328;
    public static int ic_fingerprint_error=2131165330;
    public static int ic_fingerprint_success=2131165331;
    public static int ic_fp_40px=2131165332;
  }
  public static final class id {
    private id() {}

    public static int buttonPanel=2131230847;
    public static int cancel_button=2131230861;
    public static int fingerprint_auth_dialog_title=2131230963;
    public static int fingerprint_container=2131230964;
    public static int fingerprint_description=2131230965;
    public static int fingerprint_icon=2131230966;
    public static int fingerprint_status=2131230967;
    public static int second_dialog_button=2131231176;
    public static int spacer=2131231199;
    public static int statusPanel=2131231219;
  }
  public static final class layout {
    private layout() {}

    public static int fingerprint_dialog_container=2131427379;
    public static int fingerprint_dialog_content=2131427380;
  }
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=2131492864;
  }
  public static final class string {
    private string() {}

    public static int activity_name=2131689499;
    public static int app_name=2131689501;
    public static int cancel=2131689524;
    public static int com_crashlytics_android_build_id=2131689531;
    public static int default_notification_channel_id=2131689552;
    public static int default_notification_channel_name=2131689553;
    public static int fingerprint_auth_dialog_title=2131689568;
    public static int fingerprint_description=2131689569;
    public static int fingerprint_hint=2131689570;
    public static int fingerprint_not_recognized=2131689571;
    public static int fingerprint_success=2131689572;
    public static int fingerprint_too_many_attempts=2131689573;
    public static int gcm_defaultSenderId=2131689575;
    public static int google_api_key=2131689576;
    public static int google_app_id=2131689577;
    public static int google_crash_reporting_api_key=2131689578;
    public static int google_storage_bucket=2131689579;
    public static int launcher_name=2131689587;
    public static int new_fingerprint_enrolled_description=2131689642;
    public static int ok=2131689646;
    public static int project_id=2131689653;
    public static int secure_lock_screen_required=2131689658;
    public static int use_backup=2131689668;
  }
  public static final class style {
    private style() {}

    public static int AppTheme=2131755016;
    public static int CustomScanbotSdkUITheme=2131755246;
    public static int Theme_App_SplashScreen=2131755460;
  }
  public static final class xml {
    private xml() {}

    public static int cdv_core_file_provider_paths=2131886080;
    public static int config=2131886081;
    public static int emailcomposer_provider_paths=2131886082;
  }
}
