package com.beldetia.xdevice_api;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f030000;
        public static final int whitegrey=0x7f030001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int ble_not_supported=0x7f040001;
        public static final int cancel=0x7f040002;
        public static final int no_ble_devices=0x7f040003;
        public static final int paired=0x7f040004;
        public static final int scan=0x7f040005;
        public static final int scanning=0x7f040006;
        public static final int select_device=0x7f040007;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
    }
}
