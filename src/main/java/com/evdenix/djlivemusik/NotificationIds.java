/*
 * Hands out increasing request codes from one process-wide atomic counter, so concurrent calls
 * never receive the same code.
 */
package com.evdenix.djlivemusik;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so a PendingIntent made later
 * never replaces an earlier one that is still waiting.
 */
public final class NotificationIds {

    private static final AtomicInteger lastId = new AtomicInteger(0);

    private NotificationIds() {
    } // NotificationIds()

    public static int next() {
        // The first code is 1; the static counter starts again from 0 in each new process.
        return lastId.incrementAndGet();
    } // next()

} // class NotificationIds
