package io.vivi.display;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int black = 2131034145;
        public static final int purple_200 = 2131034303;
        public static final int purple_500 = 2131034304;
        public static final int purple_700 = 2131034305;
        public static final int teal_200 = 2131034319;
        public static final int teal_700 = 2131034320;
        public static final int white = 2131034325;

        private color() {
        }
    }

    public static final class drawable {
        public static final int audio_only = 2131165269;
        public static final int banner = 2131165272;
        public static final int incompatible_webview_splash = 2131165293;
        public static final int offline_splash = 2131165327;
        public static final int old_webview_splash = 2131165328;

        private drawable() {
        }
    }

    public static final class id {
        public static final int audio_only = 2131230798;
        public static final int helpText = 2131230902;
        public static final int incompatible_webview_splash = 2131230914;
        public static final int mainText = 2131230933;
        public static final int offline_splash = 2131231001;
        public static final int old_webview_splash = 2131231002;
        public static final int password = 2131231012;
        public static final int setButton = 2131231075;
        public static final int username = 2131231165;
        public static final int webrtc_view = 2131231173;
        public static final int webview_container = 2131231174;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131427356;
        public static final int proxy_dialog = 2131427440;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131492864;
        public static final int ic_launcher_background = 2131492865;
        public static final int ic_launcher_foreground = 2131492866;
        public static final int ic_launcher_round = 2131492867;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131623963;
        public static final int proxy_dialog_help_text = 2131624043;
        public static final int proxy_dialog_main_text = 2131624044;
        public static final int proxy_dialog_set_button = 2131624045;
        public static final int proxy_password_hint = 2131624046;
        public static final int proxy_username_hint = 2131624047;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_ViviDisplay = 2131689970;

        private style() {
        }
    }

    public static final class xml {
        public static final int device_filter = 2131820544;

        private xml() {
        }
    }
}
