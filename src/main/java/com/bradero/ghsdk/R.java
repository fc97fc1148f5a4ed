package com.bradero.ghsdk;

public final class R {
    public static final class attr {
        public static final int buttonSize = 0x7f01014d;
        public static final int circleCrop = 0x7f01012b;
        public static final int colorScheme = 0x7f01014e;
        public static final int imageAspectRatio = 0x7f01012a;
        public static final int imageAspectRatioAdjust = 0x7f010129;
        public static final int scopeUris = 0x7f01014f;
    }
    public static final class color {
        public static final int common_google_signin_btn_text_dark = 0x7f0b0093;
        public static final int common_google_signin_btn_text_dark_default = 0x7f0b0042;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f0b0043;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f0b0044;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f0b0045;
        public static final int common_google_signin_btn_text_light = 0x7f0b0094;
        public static final int common_google_signin_btn_text_light_default = 0x7f0b0046;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f0b0047;
        public static final int common_google_signin_btn_text_light_focused = 0x7f0b0048;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f0b0049;
    }
    public static final class drawable {
        public static final int common_full_open_on_phone = 0x7f020094;
        public static final int common_google_signin_btn_icon_dark = 0x7f020095;
        public static final int common_google_signin_btn_icon_dark_disabled = 0x7f020096;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f020097;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f020098;
        public static final int common_google_signin_btn_icon_dark_pressed = 0x7f020099;
        public static final int common_google_signin_btn_icon_light = 0x7f02009a;
        public static final int common_google_signin_btn_icon_light_disabled = 0x7f02009b;
        public static final int common_google_signin_btn_icon_light_focused = 0x7f02009c;
        public static final int common_google_signin_btn_icon_light_normal = 0x7f02009d;
        public static final int common_google_signin_btn_icon_light_pressed = 0x7f02009e;
        public static final int common_google_signin_btn_text_dark = 0x7f02009f;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f0200a0;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f0200a1;
        public static final int common_google_signin_btn_text_dark_normal = 0x7f0200a2;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f0200a3;
        public static final int common_google_signin_btn_text_light = 0x7f0200a4;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f0200a5;
        public static final int common_google_signin_btn_text_light_focused = 0x7f0200a6;
        public static final int common_google_signin_btn_text_light_normal = 0x7f0200a7;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f0200a8;
        public static final int ghsdk_abc_ic_clear_mtrl_alpha = 0x7f0200ac;
    }
    public static final class id {
        public static final int adjust_height = 0x7f0c003b;
        public static final int adjust_width = 0x7f0c003c;
        public static final int auto = 0x7f0c0027;
        public static final int dark = 0x7f0c0045;
        public static final int icon_only = 0x7f0c0042;
        public static final int light = 0x7f0c0046;
        public static final int none = 0x7f0c0015;
        public static final int standard = 0x7f0c0043;
        public static final int wide = 0x7f0c0044;
    }
    public static final class integer {
        public static final int google_play_services_version = 0x7f090016;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }
    public static final class string {
        public static final int common_google_play_services_enable_button = 0x7f060024;
        public static final int common_google_play_services_enable_text = 0x7f060025;
        public static final int common_google_play_services_enable_title = 0x7f060026;
        public static final int common_google_play_services_install_button = 0x7f060027;
        public static final int common_google_play_services_install_text = 0x7f060028;
        public static final int common_google_play_services_install_title = 0x7f060029;
        public static final int common_google_play_services_notification_ticker = 0x7f06002a;
        public static final int common_google_play_services_unknown_issue = 0x7f06002b;
        public static final int common_google_play_services_unsupported_text = 0x7f06002c;
        public static final int common_google_play_services_update_button = 0x7f06002d;
        public static final int common_google_play_services_update_text = 0x7f06002e;
        public static final int common_google_play_services_update_title = 0x7f06002f;
        public static final int common_google_play_services_updating_text = 0x7f060030;
        public static final int common_google_play_services_wear_update_text = 0x7f060031;
        public static final int common_open_on_phone = 0x7f060032;
        public static final int common_signin_button_text = 0x7f060033;
        public static final int common_signin_button_text_long = 0x7f060034;
    }
    public static final class style {
    }
    public static final class styleable {
        public static final int[] LoadingImageView = { 0x7f010129, 0x7f01012a, 0x7f01012b };
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = { 0x7f01014d, 0x7f01014e, 0x7f01014f };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
