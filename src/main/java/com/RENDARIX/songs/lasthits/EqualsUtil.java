package com.RENDARIX.songs.lasthits;

/**
 * Null-safe equality of two values.
 */
final class EqualsUtil {
    private EqualsUtil() {
    }

    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
