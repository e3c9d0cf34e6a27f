package com.sollavo.rdo;

public final class R {
    public static final class drawable {
        public static final int app_icon=0x7f020057;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
    }
}
