package com.RENDARIX.songs.lasthits;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents made with them never match each other.
 */
final class RequestCodes {
    private static final AtomicInteger counter = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return counter.incrementAndGet();
    }
}
