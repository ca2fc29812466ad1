package co.bravinor.privacyaudit;

public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int app_name        = 0x7f0f001c;
        public static int app_tagline     = 0x7f0f001d;
        public static int brand_signature = 0x7f0f0025;
    }

    public static final class style {
        private style() {}
        public static int Theme_PrivacyAudit = 0x7f100274;
    }

    public static final class color {
        private color() {}
        public static int pa_bg            = 0x7f0502f3;
        public static int pa_bg_deep       = 0x7f0502f4;
        public static int pa_surface       = 0x7f0502fb;
        public static int pa_surface_alt   = 0x7f0502fc;
        public static int pa_border        = 0x7f0502f5;
        public static int pa_gold          = 0x7f0502f7;
        public static int pa_gold_dim      = 0x7f0502f8;
        public static int pa_gold_lt       = 0x7f0502f9;
        public static int pa_text          = 0x7f0502fd;
        public static int pa_muted         = 0x7f0502fa;
        public static int pa_faint         = 0x7f0502f6;
        public static int band_secure      = 0x7f050024;
        public static int band_monitor     = 0x7f050023;
        public static int band_atrisk      = 0x7f050021;
        public static int band_critical    = 0x7f050022;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background   = 0x7f070093;
        public static int ic_launcher_foreground   = 0x7f070094;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }
}
