// Hands out unique increasing ids for notifications and PendingIntent request codes.
package com.bradator.soylunanewsongs;

import java.util.concurrent.atomic.AtomicInteger;

public final class NotificationIdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private NotificationIdGenerator() {
    }

    public static int next() {
        // The first id is 1. Ids are unique only within one process, because the counter starts
        // again with it.
        return last.incrementAndGet();
    }
}
