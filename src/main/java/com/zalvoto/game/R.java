package com.zalvoto.game;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int launcher_background = 2130968591;
    }
    public static final class drawable {
        private drawable() {}
        public static int launcher_art = 2131099675;
        public static int launcher_foreground = 2131099676;
        public static int launcher_monochrome = 2131099677;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131361792;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131492865;
    }
    public static final class style {
        private style() {}
        public static int GameTheme = 2131558400;
    }
    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 2131689473;
    }
}
