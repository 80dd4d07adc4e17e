package com.browserstack.utils;

import org.json.simple.JSONObject;
import org.openqa.selenium.remote.RemoteWebDriver;

public class SeleniumMethodUtils {

    /**
     * Annotates the remote session with the given text through the hub's executor command.
     */
    public static void annotateTest(String data, String level, RemoteWebDriver driver) {
        JSONObject arguments = new JSONObject();
        arguments.put("data", data);
        arguments.put("level", level);
        JSONObject command = new JSONObject();
        command.put("action", "annotate");
        command.put("arguments", arguments);
        driver.executeScript("browserstack_executor: " + command.toJSONString());
    }
}
