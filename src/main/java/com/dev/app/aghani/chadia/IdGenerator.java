package com.dev.app.aghani.chadia;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique ints for this process, used as PendingIntent request codes. */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    /** Returns a new id on every call. */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
