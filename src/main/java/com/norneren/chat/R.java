package com.norneren.chat;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131099682;
        public static int norneren_emerald = 2131099742;
        public static int norneren_mint = 2131099743;
        public static int norneren_splash = 2131099744;
        public static int norneren_teal = 2131099745;
        public static int tring_emerald = 2131099754;
        public static int tring_mint = 2131099755;
        public static int tring_splash = 2131099756;
        public static int tring_teal = 2131099757;
        public static int white = 2131099760;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_app_logo = 2131230830;
        public static int ic_launcher_fg = 2131230837;
        public static int ic_launcher_foreground = 2131230838;
        public static int ic_logo = 2131230839;
        public static int ic_nav_admin = 2131230840;
        public static int ic_nav_calls = 2131230841;
        public static int ic_nav_calls_fill = 2131230842;
        public static int ic_nav_chats = 2131230843;
        public static int ic_nav_chats_fill = 2131230844;
        public static int ic_nav_friends = 2131230845;
        public static int ic_nav_groups = 2131230846;
        public static int ic_nav_profile = 2131230847;
        public static int ic_nav_profile_fill = 2131230848;
        public static int ic_nav_status = 2131230849;
        public static int ic_nav_status_fill = 2131230850;
        public static int ic_wordmark = 2131230851;
        public static int ic_wordmark_lg = 2131230852;
        public static int whatsapp_doodle_dark = 2131230869;
        public static int whatsapp_doodle_light = 2131230870;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
        public static int gcm_defaultSenderId = 2131689541;
        public static int google_api_key = 2131689545;
        public static int google_app_id = 2131689546;
        public static int google_crash_reporting_api_key = 2131689547;
        public static int google_storage_bucket = 2131689548;
        public static int offline_body = 2131689610;
        public static int offline_title = 2131689611;
        public static int project_id = 2131689612;
        public static int retry = 2131689615;
        public static int search = 2131689616;
        public static int qr_scan_my_code = 2131689617;
        public static int edit_profile = 2131689618;
    }

    public static final class style {
        private style() {}

        public static int Theme_NorneRenChat = 2131755279;
        public static int Theme_TringChat = 2131755280;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131886080;
        public static int network_security_config = 2131886081;
    }
}
