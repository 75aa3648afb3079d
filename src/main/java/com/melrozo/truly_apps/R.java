package com.melrozo.truly_apps;

public final class R {
    private R() {}
}
