package com.symefen.nzproxy;

public final class R {

    public static final class drawable {
        public static int ic_launcher_background;
        public static int ic_launcher_foreground;

        private drawable() {
        }

        static {
            ic_launcher_background = 2131165328;
            ic_launcher_foreground = 2131165329;
        }
    }

    public static final class id {
        public static int detailText;
        public static int logText;
        public static int statusText;

        private id() {
        }

        static {
            detailText = 2131230872;
            logText = 2131230966;
            statusText = 2131231149;
        }
    }

    public static final class layout {
        public static int activity_main;

        private layout() {
        }

        static {
            activity_main = 2131427356;
        }
    }

    public static final class mipmap {
        public static int ic_launcher;

        private mipmap() {
        }

        static {
            ic_launcher = 2131558400;
        }
    }

    public static final class string {
        public static int app_name;

        private string() {
        }

        static {
            app_name = 2131689500;
        }
    }

    public static final class style {
        public static int Theme_NzProxyTunnel;

        private style() {
        }

        static {
            Theme_NzProxyTunnel = 2131755636;
        }
    }

    public static final class xml {
        public static int backup_rules;

        private xml() {
        }

        static {
            backup_rules = 2131886080;
        }
    }

    private R() {
    }
}
