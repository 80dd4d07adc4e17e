package com.browserstack.config;

import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * The remote WebDriver session that is current on a thread.
 */
public class TestNgCurrentRemoteWebdriver {

    private final RemoteWebDriver remoteWebDriver;

    public TestNgCurrentRemoteWebdriver(RemoteWebDriver remoteWebDriver) {
        this.remoteWebDriver = remoteWebDriver;
    }

    public RemoteWebDriver getRemoteWebDriver() {
        return remoteWebDriver;
    }
}
