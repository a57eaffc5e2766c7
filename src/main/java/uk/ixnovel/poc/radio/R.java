package uk.ixnovel.poc.radio;

/** Android resource identifiers. */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f070065;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0c001c;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ShobRadio = 0x7f0d012c;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f0f0000;

        private xml() {
        }
    }
}
