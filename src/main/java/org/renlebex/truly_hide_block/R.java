package org.renlebex.truly_hide_block;

public final class R {
    private R() {}
}
