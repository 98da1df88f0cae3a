package com.google.android.gms.appindexing;

public final class R {
    public static final class attr {
        public static final int buttonSize = 2130772038;
        public static final int circleCrop = 2130772018;
        public static final int colorScheme = 2130772039;
        public static final int imageAspectRatio = 2130772017;
        public static final int imageAspectRatioAdjust = 2130772016;
        public static final int scopeUris = 2130772040;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131427349;
        public static final int common_google_signin_btn_text_dark = 2131427408;
        public static final int common_google_signin_btn_text_dark_default = 2131427350;
        public static final int common_google_signin_btn_text_dark_disabled = 2131427351;
        public static final int common_google_signin_btn_text_dark_focused = 2131427352;
        public static final int common_google_signin_btn_text_dark_pressed = 2131427353;
        public static final int common_google_signin_btn_text_light = 2131427409;
        public static final int common_google_signin_btn_text_light_default = 2131427354;
        public static final int common_google_signin_btn_text_light_disabled = 2131427355;
        public static final int common_google_signin_btn_text_light_focused = 2131427356;
        public static final int common_google_signin_btn_text_light_pressed = 2131427357;
        public static final int common_plus_signin_btn_text_dark = 2131427410;
        public static final int common_plus_signin_btn_text_dark_default = 2131427358;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131427359;
        public static final int common_plus_signin_btn_text_dark_focused = 2131427360;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131427361;
        public static final int common_plus_signin_btn_text_light = 2131427411;
        public static final int common_plus_signin_btn_text_light_default = 2131427362;
        public static final int common_plus_signin_btn_text_light_disabled = 2131427363;
        public static final int common_plus_signin_btn_text_light_focused = 2131427364;
        public static final int common_plus_signin_btn_text_light_pressed = 2131427365;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837563;
        public static final int common_google_signin_btn_icon_dark = 2130837564;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837565;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837566;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837567;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837568;
        public static final int common_google_signin_btn_icon_light = 2130837569;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837570;
        public static final int common_google_signin_btn_icon_light_focused = 2130837571;
        public static final int common_google_signin_btn_icon_light_normal = 2130837572;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837573;
        public static final int common_google_signin_btn_text_dark = 2130837574;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837575;
        public static final int common_google_signin_btn_text_dark_focused = 2130837576;
        public static final int common_google_signin_btn_text_dark_normal = 2130837577;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837578;
        public static final int common_google_signin_btn_text_light = 2130837579;
        public static final int common_google_signin_btn_text_light_disabled = 2130837580;
        public static final int common_google_signin_btn_text_light_focused = 2130837581;
        public static final int common_google_signin_btn_text_light_normal = 2130837582;
        public static final int common_google_signin_btn_text_light_pressed = 2130837583;
        public static final int common_ic_googleplayservices = 2130837584;
        public static final int common_plus_signin_btn_icon_dark = 2130837585;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837586;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130837587;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130837588;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837589;
        public static final int common_plus_signin_btn_icon_light = 2130837590;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130837591;
        public static final int common_plus_signin_btn_icon_light_focused = 2130837592;
        public static final int common_plus_signin_btn_icon_light_normal = 2130837593;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130837594;
        public static final int common_plus_signin_btn_text_dark = 2130837595;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837596;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837597;
        public static final int common_plus_signin_btn_text_dark_normal = 2130837598;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837599;
        public static final int common_plus_signin_btn_text_light = 2130837600;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837601;
        public static final int common_plus_signin_btn_text_light_focused = 2130837602;
        public static final int common_plus_signin_btn_text_light_normal = 2130837603;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837604;
    }

    public static final class id {
        public static final int adjust_height = 2131492886;
        public static final int adjust_width = 2131492887;
        public static final int auto = 2131492896;
        public static final int dark = 2131492897;
        public static final int icon_only = 2131492893;
        public static final int light = 2131492898;
        public static final int none = 2131492878;
        public static final int normal = 2131492874;
        public static final int standard = 2131492894;
        public static final int wide = 2131492895;
        public static final int wrap_content = 2131492901;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131361795;
    }

    public static final class string {
        public static final int auth_google_play_services_client_facebook_display_name = 2131099699;
        public static final int auth_google_play_services_client_google_display_name = 2131099700;
        public static final int common_google_play_services_api_unavailable_text = 2131099661;
        public static final int common_google_play_services_enable_button = 2131099662;
        public static final int common_google_play_services_enable_text = 2131099663;
        public static final int common_google_play_services_enable_title = 2131099664;
        public static final int common_google_play_services_install_button = 2131099665;
        public static final int common_google_play_services_install_text_phone = 2131099666;
        public static final int common_google_play_services_install_text_tablet = 2131099667;
        public static final int common_google_play_services_install_title = 2131099668;
        public static final int common_google_play_services_invalid_account_text = 2131099669;
        public static final int common_google_play_services_invalid_account_title = 2131099670;
        public static final int common_google_play_services_network_error_text = 2131099671;
        public static final int common_google_play_services_network_error_title = 2131099672;
        public static final int common_google_play_services_notification_ticker = 2131099673;
        public static final int common_google_play_services_restricted_profile_text = 2131099674;
        public static final int common_google_play_services_restricted_profile_title = 2131099675;
        public static final int common_google_play_services_sign_in_failed_text = 2131099676;
        public static final int common_google_play_services_sign_in_failed_title = 2131099677;
        public static final int common_google_play_services_unknown_issue = 2131099678;
        public static final int common_google_play_services_unsupported_text = 2131099679;
        public static final int common_google_play_services_unsupported_title = 2131099680;
        public static final int common_google_play_services_update_button = 2131099681;
        public static final int common_google_play_services_update_text = 2131099682;
        public static final int common_google_play_services_update_title = 2131099683;
        public static final int common_google_play_services_updating_text = 2131099684;
        public static final int common_google_play_services_updating_title = 2131099685;
        public static final int common_google_play_services_wear_update_text = 2131099686;
        public static final int common_open_on_phone = 2131099687;
        public static final int common_signin_button_text = 2131099688;
        public static final int common_signin_button_text_long = 2131099689;
    }

    public static final class styleable {
        public static final int[] LoadingImageView = {2130772016, 2130772017, 2130772018};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = {2130772038, 2130772039, 2130772040};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
