package com.pelnevik.keyboard;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int accessibility_service_desc = 0x7f090000;
        public static int activity_templates = 0x7f090002;
        public static int activity_subscription = 0x7f090001;
        public static int app_name = 0x7f090004;
        public static int keyboard_label = 0x7f090013;
        public static int my_styles = 0x7f09004d;
    }

    public static final class xml {
        private xml() {}

        public static int method = 0x7f0c0001;
        public static int accessibility_service_config = 0x7f0c0000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }
}
