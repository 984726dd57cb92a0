package ai.norbedor.preview;

public final class R {
    private R() {
    }

    public static final class bool {
        private bool() {
        }

        public static int show_internal_notice = 0x7f010000;
    }

    public static final class color {
        private color() {
        }

        public static int norbedor_icon_background = 0x7f020000;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int norbedor_app_icon = 0x7f030000;

        public static int norbedor_icon_foreground = 0x7f030001;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int norbedor_launcher = 0x7f040000;
    }

    public static final class style {
        private style() {
        }

        public static int NorbeDorTheme = 0x7f050000;
    }
}
