package com.velvitor.toptrendingmusicvideos.util;

/**
 * Processor class to generate unique request ids.
 */
public class RequestIdGenerator {

    private static int sRequestId = 0;

    public static synchronized int getRequestId() {
        // Wraps before incrementing, so ids run from 1 to MAX_VALUE and never reach 0 or go
        // negative. Ids repeat after wrapping.
        sRequestId = sRequestId == Integer.MAX_VALUE ? 0 : sRequestId;
        return ++sRequestId;
    }
}
