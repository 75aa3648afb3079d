package org.renlebex.truly_open_file;

public final class R {
    private R() {}

    public static final class xml {
        public static int truly_open_file_paths = 0x7f110005;
        private xml() {}
    }
}
