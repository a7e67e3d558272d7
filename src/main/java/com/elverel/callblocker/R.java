package com.elverel.callblocker;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}
        public static int screening_service = 0x7f010000;
    }
}
