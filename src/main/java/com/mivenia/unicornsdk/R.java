package com.mivenia.unicornsdk;

public final class R {

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 2132082691;
        public static int network_security_config_debug = 2132082692;
    }

    private R() {
    }
}
