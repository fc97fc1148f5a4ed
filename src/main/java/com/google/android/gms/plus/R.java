package com.google.android.gms.plus;

public final class R {
    public static final class attr {
        public static final int circleCrop = 2130772267;
        public static final int imageAspectRatio = 2130772266;
        public static final int imageAspectRatioAdjust = 2130772265;
        public static final int buttonSize = 2130772301;
        public static final int colorScheme = 2130772302;
        public static final int scopeUris = 2130772303;
    }
    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837652;
        public static final int common_google_signin_btn_icon_dark = 2130837653;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837654;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837655;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837656;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837657;
        public static final int common_google_signin_btn_icon_light = 2130837658;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837659;
        public static final int common_google_signin_btn_icon_light_focused = 2130837660;
        public static final int common_google_signin_btn_icon_light_normal = 2130837661;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837662;
        public static final int common_google_signin_btn_text_dark = 2130837663;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837664;
        public static final int common_google_signin_btn_text_dark_focused = 2130837665;
        public static final int common_google_signin_btn_text_dark_normal = 2130837666;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837667;
        public static final int common_google_signin_btn_text_light = 2130837668;
        public static final int common_google_signin_btn_text_light_disabled = 2130837669;
        public static final int common_google_signin_btn_text_light_focused = 2130837670;
        public static final int common_google_signin_btn_text_light_normal = 2130837671;
        public static final int common_google_signin_btn_text_light_pressed = 2130837672;
        public static final int ic_plusone_medium_off_client = 2130837677;
        public static final int ic_plusone_small_off_client = 2130837678;
        public static final int ic_plusone_standard_off_client = 2130837679;
        public static final int ic_plusone_tall_off_client = 2130837680;
    }
    public static final class color {
        public static final int common_google_signin_btn_text_dark_default = 2131427394;
        public static final int common_google_signin_btn_text_dark_disabled = 2131427395;
        public static final int common_google_signin_btn_text_dark_focused = 2131427396;
        public static final int common_google_signin_btn_text_dark_pressed = 2131427397;
        public static final int common_google_signin_btn_text_dark = 2131427475;
        public static final int common_google_signin_btn_text_light_default = 2131427398;
        public static final int common_google_signin_btn_text_light_disabled = 2131427399;
        public static final int common_google_signin_btn_text_light_focused = 2131427400;
        public static final int common_google_signin_btn_text_light_pressed = 2131427401;
        public static final int common_google_signin_btn_text_light = 2131427476;
    }
    public static final class string {
        public static final int common_google_play_services_enable_button = 2131099684;
        public static final int common_google_play_services_enable_text = 2131099685;
        public static final int common_google_play_services_enable_title = 2131099686;
        public static final int common_google_play_services_install_button = 2131099687;
        public static final int common_google_play_services_install_title = 2131099689;
        public static final int common_google_play_services_notification_ticker = 2131099690;
        public static final int common_google_play_services_unknown_issue = 2131099691;
        public static final int common_google_play_services_unsupported_text = 2131099692;
        public static final int common_google_play_services_update_button = 2131099693;
        public static final int common_google_play_services_update_text = 2131099694;
        public static final int common_google_play_services_update_title = 2131099695;
        public static final int common_google_play_services_updating_text = 2131099696;
        public static final int common_open_on_phone = 2131099698;
        public static final int common_signin_button_text = 2131099699;
        public static final int common_signin_button_text_long = 2131099700;
    }
    public static final class id {
        public static final int adjust_height = 2131492923;
        public static final int adjust_width = 2131492924;
        public static final int auto = 2131492903;
        public static final int none = 2131492885;
        public static final int normal = 2131492881;
        public static final int icon_only = 2131492930;
        public static final int standard = 2131492931;
        public static final int wide = 2131492932;
        public static final int dark = 2131492933;
        public static final int light = 2131492934;
        public static final int wrap_content = 2131492901;
    }
    public static final class integer {
        public static final int google_play_services_version = 2131296278;
    }
    public static final class raw {
    }
    public static final class style {
    }
    public static final class styleable {
        public static final int[] LoadingImageView = { 2130772265, 2130772266, 2130772267 };
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_circleCrop = 2;
        public static final int[] SignInButton = { 2130772301, 2130772302, 2130772303 };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
