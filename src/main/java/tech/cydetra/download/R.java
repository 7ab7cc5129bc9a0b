package tech.cydetra.download;

public final class R {

    private R() {
    }

    public static final class color {
        public static int black = 2131099682;
        public static int ic_launcher_background = 2131099760;
        public static int notfall_rot = 2131100586;
        public static int purple_200 = 2131100597;
        public static int purple_500 = 2131100598;
        public static int purple_700 = 2131100599;
        public static int teal_200 = 2131100612;
        public static int teal_700 = 2131100613;
        public static int white = 2131100616;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_notfall_klein = 2131230897;
        public static int ic_notfall_vorne = 2131230898;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
        public static int ic_notfall = 2131623939;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int main_activity_title = 2131755113;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_cydetra_mobile = 2131821240;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131951616;

        private xml() {
        }
    }
}
