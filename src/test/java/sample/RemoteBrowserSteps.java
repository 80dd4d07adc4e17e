/*
 * Cucumber steps that open a remote Chrome session on a WebDriver hub at localhost:8085 and run a
 * script in it. The driver is static so the static AfterAll hook can quit it after all scenarios.
 */
package sample;

import io.cucumber.java.AfterAll;
import io.cucumber.java.en.Given;
import io.cucumber.java.en.When;

import java.net.URL;
import java.util.Map;

import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

public class RemoteBrowserSteps {

    private static RemoteWebDriver driver;

    @Given("a remote browser session is open")
    public void aRemoteBrowserSessionIsOpen() throws Exception {
        MutableCapabilities capabilities = new MutableCapabilities(Map.of("browserName", "chrome", "browserVersion", "120", "platformName", "linux"));
        driver = new RemoteWebDriver(new URL("http://localhost:8085/wd/hub"), capabilities);
    }

    @When("the remote browser session runs a script")
    public void theRemoteBrowserSessionRunsAScript() {
        driver.executeScript("return document.title");
    }

    @AfterAll
    public static void quit() {
        // Null if no scenario opened a session.
        if(driver != null) driver.quit();
    }
}
