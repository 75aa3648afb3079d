package com.melrozo.spamblocker;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070073;
        public static int ic_launcher_foreground = 0x7f070074;
        public static int launch_background = 0x7f070075;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }
    public static final class style {
        public static int LaunchTheme = 0x7f0f00a2;
        public static int NormalTheme = 0x7f0f00a3;
        private style() {}
    }
}
