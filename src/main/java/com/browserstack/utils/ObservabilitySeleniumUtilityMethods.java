/*
 * Turns the RemoteWebDriver that the patched startSession registered for the current thread into
 * the "automate" integration object, with its session ID, browser, platform and browser version.
 */
package com.browserstack.utils;

import com.browserstack.config.TestNgCurrentRemoteWebdriver;

import org.json.simple.JSONObject;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

public class ObservabilitySeleniumUtilityMethods {

    /**
     * Returns the remote session of the current thread under "automate", or an empty object
     * when the thread has none.
     */
    public static JSONObject getIntegrationsData() {
        JSONObject integrations = new JSONObject();
        // The int-narrowed thread ID matches the agent's key, so only the thread that opened the
        // session finds it.
        TestNgCurrentRemoteWebdriver webdriver = BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get((int) Thread.currentThread().getId());
        if(webdriver != null) {
            RemoteWebDriver driver = webdriver.getRemoteWebDriver();
            Capabilities capabilities = driver.getCapabilities();
            JSONObject automate = new JSONObject();
            // String.valueOf renders a null session ID or platform as "null" instead of failing.
            automate.put("session_id", String.valueOf(driver.getSessionId()));
            automate.put("browser", capabilities.getBrowserName());
            automate.put("platform", String.valueOf(capabilities.getPlatformName()));
            automate.put("browser_version", capabilities.getBrowserVersion());
            integrations.put("automate", automate);
        }
        return integrations;
    }
}
