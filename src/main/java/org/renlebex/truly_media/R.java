package org.renlebex.truly_media;

public final class R {
    private R() {}

    public static final class xml {
        public static int truly_clip_image_paths = 0x7f110004;
        private xml() {}
    }
}
