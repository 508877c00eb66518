package com.pelnoto.app;

public final class R {

    private R() {
    }

    public static final class color {
        public static int pelnoto_blue = 0x7f05002f;
        public static int pelnoto_border = 0x7f050030;
        public static int pelnoto_dark = 0x7f050031;
        public static int pelnoto_gray = 0x7f050032;
        public static int pelnoto_green = 0x7f050033;
        public static int pelnoto_navy = 0x7f050034;
        public static int pelnoto_purple = 0x7f050035;
        public static int splash_bg = 0x7f050304;
        public static int white = 0x7f05030d;

        private color() {
        }
    }

    public static final class drawable {
        public static int btn_gradient = 0x7f07007d;
        public static int edit_bg = 0x7f070089;
        public static int ic_launcher_bg = 0x7f070094;
        public static int ic_launcher_foreground = 0x7f070095;
        public static int ic_launcher_foreground_432 = 0x7f070096;
        public static int splash_background = 0x7f0700e9;
        public static int splash_logo = 0x7f0700ea;
        public static int splash_logo_white = 0x7f0700eb;

        private drawable() {
        }
    }

    public static final class id {
        public static int email_input = 0x7f0800ae;
        public static int error_text = 0x7f0800b4;
        public static int login_button = 0x7f0800f3;
        public static int logo = 0x7f0800f4;
        public static int password_input = 0x7f08015d;
        public static int progress = 0x7f080167;
        public static int register_link = 0x7f08016d;
        public static int show_password = 0x7f080193;
        public static int swipe = 0x7f0801b5;
        public static int web_progress = 0x7f0801f5;
        public static int webview = 0x7f0801f6;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_login = 0x7f0b001c;
        public static int activity_panel = 0x7f0b001d;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Pelnoto = 0x7f100228;
        public static int Theme_Pelnoto_Splash = 0x7f100229;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f120000;

        private xml() {
        }
    }
}
