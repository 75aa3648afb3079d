package org.renlebex.truly_telephony;

public final class R {
    private R() {}

    public static final class xml {
        public static int mms_files = 0x7f110003;
        private xml() {}
    }
}
