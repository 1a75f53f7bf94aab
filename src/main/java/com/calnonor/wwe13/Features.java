package com.calnonor.wwe13;

/**
 * Switch for optional launcher extras.
 */
final class Features {
    /**
     * Compile-time constant, so branches guarded by it are dropped while false.
     */
    static final boolean EXTRAS = false;

    private Features() {
    }
}
