package com.melberen.sdk;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static final int Progress = 0x7f080010;
        public static final int webview = 0x7f0802b6;
    }

    public static final class drawable {
        private drawable() {}

        public static final int progress = 0x7f07016a;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_pay = 0x7f0a0026;
    }
}
