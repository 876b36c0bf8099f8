/*
 * A process-wide atomic counter yields distinct non-negative request codes from any thread.
 */
package com.mivorio.dev845013.app1023658;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one on every call, so PendingIntents that differ only in their
 * extras do not match each other. Seeded from the clock, so codes of PendingIntents that outlive
 * the process are unlikely to come again.
 */
public final class IdGenerator {
    /**
     * Masking to the low 30 bits gives a non-negative seed well below Integer.MAX_VALUE.
     */
    private static final AtomicInteger counter = new AtomicInteger((int) (System.currentTimeMillis() & 0x3FFFFFFF));

    private IdGenerator() {
    }

    public static int next() {
        // The mask clears the sign bit, so codes stay non-negative even after the counter wraps.
        return counter.incrementAndGet() & 0x7FFFFFFF;
    }
}
