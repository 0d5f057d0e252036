package com.galvozo.tv;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
    }
    public static final class drawable {
        private drawable() {}
        public static int tv_banner = 2131165336;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }
    public static final class style {
        private style() {}
        public static int Theme_Leanback = 2131755303;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 2131951616;
        public static int searchable = 2131951617;
    }
}
