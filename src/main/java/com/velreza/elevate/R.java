package com.velreza.elevate;

/** Resource IDs for the app. */
public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int root = 0x7f08007e;
        public static int web = 0x7f0800bb;
        public static int field = 0x7f080054;
        public static int gate = 0x7f080057;
        public static int gate_action = 0x7f080058;
        public static int gate_body = 0x7f080059;
        public static int gate_error = 0x7f08005a;
        public static int gate_foot = 0x7f08005b;
        public static int gate_signout = 0x7f08005c;
        public static int gate_title = 0x7f08005d;
    }

    public static final class color {
        private color() {}
        public static int deck_ground = 0x7f05002b;
    }

    public static final class drawable {
        private drawable() {}
        public static int gate_mark = 0x7f070063;
        public static int ic_launcher_background = 0x7f07006a;
        public static int ic_launcher_foreground = 0x7f07006b;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
        public static int gate_activate_body = 0x7f0d0024;
        public static int gate_activate_title = 0x7f0d0025;
        public static int gate_cancel = 0x7f0d0026;
        public static int gate_code_hint = 0x7f0d0027;
        public static int gate_code_sent_email = 0x7f0d0028;
        public static int gate_code_sent_sms = 0x7f0d0029;
        public static int gate_code_title = 0x7f0d002a;
        public static int gate_code_title_sms = 0x7f0d002b;
        public static int gate_deck_failed = 0x7f0d002c;
        public static int gate_deck_failed_title = 0x7f0d002d;
        public static int gate_different_id = 0x7f0d002e;
        public static int gate_downloading = 0x7f0d002f;
        public static int gate_downloading_body = 0x7f0d0030;
        public static int gate_id_hint = 0x7f0d0031;
        public static int gate_locked_title = 0x7f0d0032;
        public static int gate_no_deck = 0x7f0d0033;
        public static int gate_no_deck_title = 0x7f0d0034;
        public static int gate_offline_body = 0x7f0d0035;
        public static int gate_offline_title = 0x7f0d0036;
        public static int gate_org_inactive = 0x7f0d0037;
        public static int gate_reactivate = 0x7f0d0038;
        public static int gate_retry = 0x7f0d0039;
        public static int gate_revoked = 0x7f0d003a;
        public static int gate_send_code = 0x7f0d003b;
        public static int gate_sign_out = 0x7f0d003c;
        public static int gate_sign_out_body = 0x7f0d003d;
        public static int gate_sign_out_confirm = 0x7f0d003e;
        public static int gate_sign_out_title = 0x7f0d003f;
        public static int gate_stale = 0x7f0d0040;
        public static int gate_unknown_device = 0x7f0d0041;
        public static int gate_user_inactive = 0x7f0d0042;
        public static int gate_verify = 0x7f0d0043;
    }

    public static final class style {
        private style() {}
        public static int Theme_Elevate = 0x7f0e010a;
    }
}
