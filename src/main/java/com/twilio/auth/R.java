package com.twilio.auth;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131886183;

        private string() {
        }
    }

    public static final class xml {
        public static final int sdk_backup_rules = 2132082689;

        private xml() {
        }
    }
}
