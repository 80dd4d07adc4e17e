package com.browserstack.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The UUID of the test run that is current on each thread, keyed by the thread ID narrowed to int.
 */
public class CurrentTestMap {

    private static final Map<Integer, String> currentTests = new ConcurrentHashMap<>();

    public static void addToCurrentTestMap(int threadId, String testRunUUID) {
        currentTests.put(threadId, testRunUUID);
    }

    public static void removeFromCurrentTestMap(int threadId) {
        currentTests.remove(threadId);
    }

    public static String getCurrentTestUUID(int threadId) {
        return currentTests.get(threadId);
    }
}
