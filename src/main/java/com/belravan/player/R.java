package com.belravan.player;

public final class R {
    private R() {}
    public static final class drawable {
        public static int banner = 0x7f040000;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }
    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        private style() {}
    }
    public static final class xml {
        public static int network_security_config = 0x7f0c0000;
        private xml() {}
    }
}
