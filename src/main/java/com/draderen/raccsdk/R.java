package com.draderen.raccsdk;

public final class R {
    private R() {
        // Private constructor to avoid instantiating the "container" class
    }
}
