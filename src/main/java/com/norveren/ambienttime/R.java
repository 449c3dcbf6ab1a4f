package com.norveren.ambienttime;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int enable_after_dark_dream = 2130968578;

        private bool() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2131034219;

        private color() {
        }
    }

    public static final class drawable {
        public static int dream_preview = 2131165298;
        public static int ic_launcher_background = 2131165337;
        public static int ic_launcher_foreground = 2131165338;
        public static int space_rage_sortie_bg = 2131165353;
        public static int space_rage_sortie_earth = 2131165354;
        public static int space_rage_sortie_spritesheet = 2131165355;
        public static int splash = 2131165356;
        public static int tv_banner = 2131165360;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {
        }
    }

    public static final class string {
        public static int after_dark_dream_label = 2131623963;
        public static int app_name = 2131623965;
        public static int custom_url_scheme = 2131623996;
        public static int dream_content_description = 2131624000;
        public static int dream_label = 2131624001;
        public static int package_name = 2131624014;
        public static int title_activity_main = 2131624030;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;

        private style() {
        }
    }

    public static final class xml {
        public static int ambient_dream = 2131820544;
        public static int config = 2131820548;
        public static int file_paths = 2131820553;

        private xml() {
        }
    }
}
