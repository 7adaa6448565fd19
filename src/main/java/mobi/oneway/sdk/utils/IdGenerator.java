/*
 * Hands out increasing integer ids starting at 1; the atomic counter gives concurrent callers
 * distinct values.
 */
package mobi.oneway.sdk.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * @fileName: IdGenerator
 */
public class IdGenerator {
    private static AtomicInteger counter = new AtomicInteger(1);
    public static Integer nextId() {
        return counter.getAndIncrement();
    }
}
