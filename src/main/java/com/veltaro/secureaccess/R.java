package com.veltaro.secureaccess;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 2131034137;
        public static int accent_dark = 2131034138;
        public static int accent_light = 2131034139;
        public static int bg = 2131034148;
        public static int bg_elevated = 2131034149;
        public static int brand = 2131034150;
        public static int brand_end = 2131034151;
        public static int card = 2131034162;
        public static int err = 2131034209;
        public static int idle = 2131034216;
        public static int muted = 2131034868;
        public static int ok = 2131034871;
        public static int switch_thumb = 2131034886;
        public static int switch_track = 2131034893;
        public static int switch_track_off = 2131034894;
        public static int text = 2131034895;
        public static int warn = 2131034898;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_card = 2131165305;
        public static int bg_status_circle = 2131165306;
        public static int bg_warning_banner = 2131165307;
        public static int ic_launcher = 2131165331;
        public static int ic_launcher_background = 2131165332;
        public static int ic_launcher_foreground = 2131165333;

        private drawable() {
        }
    }

    public static final class id {
        public static int aboutBody = 2131230734;
        public static int aboutTitle = 2131230735;
        public static int appIcon = 2131230802;
        public static int brandTitle = 2131230821;
        public static int btnAccount = 2131230822;
        public static int btnApplySplit = 2131230823;
        public static int btnBackSettings = 2131230824;
        public static int btnGoAccount = 2131230825;
        public static int btnLogout = 2131230826;
        public static int btnRegister = 2131230827;
        public static int btnRenew = 2131230828;
        public static int btnSaveSettings = 2131230829;
        public static int btnSendLog = 2131230830;
        public static int btnSettings = 2131230831;
        public static int btnSignIn = 2131230832;
        public static int errorText = 2131230914;
        public static int expiresText = 2131230918;
        public static int expiryBanner = 2131230919;
        public static int expiryWarningText = 2131230920;
        public static int inputEmail = 2131230963;
        public static int inputExclusions = 2131230964;
        public static int inputPassword = 2131230965;
        public static int progress = 2131231095;
        public static int renewHint = 2131231101;
        public static int statusText = 2131231166;
        public static int switchBlock = 2131231172;
        public static int switchConnect = 2131231173;
        public static int switchLabel = 2131231174;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_login = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_settings = 2131427358;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int about_body = 2131689499;
        public static int about_title = 2131689500;
        public static int access_disabled = 2131689501;
        public static int access_revoked = 2131689502;
        public static int account = 2131689503;
        public static int activate_access = 2131689504;
        public static int app_name = 2131689506;
        public static int config_load_error = 2131689525;
        public static int config_updated = 2131689526;
        public static int connect_failed = 2131689527;
        public static int connect_label = 2131689528;
        public static int days_unknown = 2131689529;
        public static int deactivate_access = 2131689530;
        public static int dialog_cancel = 2131689531;
        public static int dialog_go_to_site = 2131689532;
        public static int dialog_payment_message = 2131689533;
        public static int dialog_payment_title = 2131689534;
        public static int dialog_register_message = 2131689535;
        public static int dialog_register_title = 2131689536;
        public static int email = 2131689537;
        public static int expiry_push_text = 2131689540;
        public static int expiry_warning = 2131689541;
        public static int expiry_warning_title = 2131689542;
        public static int go_account = 2131689546;
        public static int log_email_body = 2131689550;
        public static int log_email_subject = 2131689551;
        public static int login_failed = 2131689552;
        public static int login_title = 2131689553;
        public static int logout = 2131689554;
        public static int logs_not_found = 2131689555;
        public static int no_config = 2131689656;
        public static int not_registered = 2131689657;
        public static int notif_channel_connection = 2131689658;
        public static int notif_channel_subscription = 2131689659;
        public static int notif_connection_text = 2131689660;
        public static int open_vpn_settings = 2131689661;
        public static int password = 2131689662;
        public static int permission_denied = 2131689668;
        public static int register_on_site = 2131689669;
        public static int register_prompt = 2131689670;
        public static int renew = 2131689671;
        public static int renew_hint = 2131689672;
        public static int reset_done = 2131689673;
        public static int reset_settings = 2131689674;
        public static int reset_settings_confirm = 2131689675;
        public static int send_log = 2131689680;
        public static int send_log_failed = 2131689681;
        public static int send_log_hint = 2131689682;
        public static int settings = 2131689683;
        public static int settings_applied = 2131689684;
        public static int settings_apply = 2131689685;
        public static int settings_apply_failed = 2131689686;
        public static int settings_back = 2131689687;
        public static int settings_save = 2131689688;
        public static int settings_saved = 2131689689;
        public static int settings_split_hint = 2131689690;
        public static int settings_split_hint_field = 2131689691;
        public static int settings_split_label = 2131689692;
        public static int settings_title = 2131689693;
        public static int sign_in = 2131689696;
        public static int status_connecting = 2131689698;
        public static int status_error = 2131689699;
        public static int status_expired = 2131689700;
        public static int status_idle = 2131689701;
        public static int status_up = 2131689702;
        public static int sub_inactive = 2131689703;
        public static int subscription_active_until = 2131689704;
        public static int support_email = 2131689705;
        public static int vpn_permission_cancel = 2131689706;
        public static int vpn_permission_continue = 2131689707;
        public static int vpn_permission_denied_body = 2131689708;
        public static int vpn_permission_explain = 2131689709;
        public static int vpn_permission_title = 2131689710;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_SecureAccess = 2131755633;
        public static int Widget_SecureAccess_Button = 2131756124;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131886080;
        public static int network_security_config = 2131886081;

        private xml() {
        }
    }
}
