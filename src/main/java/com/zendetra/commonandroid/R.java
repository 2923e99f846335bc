package com.zendetra.commonandroid;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131886183;

        private string() {
        }
    }
}
