package com.browserstack.utils;

import com.browserstack.config.TestNgCurrentRemoteWebdriver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The remote WebDriver session of each thread, keyed by the thread ID narrowed to int.
 */
public class BrowserStackDriverMap {

    private static final Map<Integer, TestNgCurrentRemoteWebdriver> webdrivers = new ConcurrentHashMap<>();

    public static Map<Integer, TestNgCurrentRemoteWebdriver> getTestNgCurrentRemoteWebdriverHashMap() {
        return webdrivers;
    }
}
