package com.selvero.manfen.teacher;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 0x7f040007;
        public static int manfen_brand_logo = 0x7f040008;
        public static int manfen_launcher_foreground = 0x7f040009;
    }

    public static final class color {
        private color() {}

        public static int manfen_icon_background = 0x7f020004;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0a0000;
    }

    public static final class xml {
        private xml() {}

        public static int apk_update_paths = 0x7f0c0000;
    }
}
