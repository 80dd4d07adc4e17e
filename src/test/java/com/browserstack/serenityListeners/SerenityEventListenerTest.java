/*
 * Drives SerenityEventListener through its static calls: a scenario is started and finished under
 * a string key, and the container fetched by that key at start is read afterwards. Each test uses
 * its own key. The last test sends banked requests to a local StubServer and checks the event
 * bodies that arrive there.
 */
package com.browserstack.serenityListeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.browserstack.StubServer;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.utils.ObservabilityUtilityMethods;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

public class SerenityEventListenerTest {

    private static final StackTraceElement[] STACK_TRACE = {new StackTraceElement("sample.Steps", "check", "Steps.java", 7)};

    /**
     * The container is fetched right after start, so callers can still read it once the test has
     * finished.
     */
    private static SerenityContainer startTest(String key) {
        SerenityEventListener.testStarted(key, "A scenario", "feature", "", "feature.feature");
        return SerenityEventListener.getCurrentSerenityContainerInstance(key);
    }

    /**
     * Message and type, which is the exception class name, are null for a pass.
     */
    private static void finishTest(String key, String adjective, String message, String type) {
        SerenityEventListener.testFinished(key, "A scenario", adjective, "feature", "", "feature.feature", message, type, STACK_TRACE, ZonedDateTime.now().toString(), null, new ArrayList<>(), new HashMap<>());
    }

    /**
     * Each call runs a fresh test under the one key mapping0.
     */
    private static SerenityContainer finishedWith(String adjective, String message, String type) {
        SerenityContainer container = startTest("mapping0");
        finishTest("mapping0", adjective, message, type);
        return container;
    }

    @Test
    public void mapsSerenityResultsAndGivesNullForAnUnlistedOne() {
        assertEquals("passed", finishedWith("Passing", null, null).getStatus());
        assertEquals("skipped", finishedWith("Pending", null, null).getStatus());
        // An adjective the listener does not list is expected to leave the status null, and a pass
        // leaves failure_type unset.
        assertNull(finishedWith("Frobnicated", null, null).getStatus());
        assertNull(finishedWith("Passing", null, null).getFailureParams().get("failure_type"));

        // For an AssertionError, failure_type is expected to be the simple class name, and the
        // trace a list of frame strings in StackTraceElement.toString form.
        SerenityContainer assertion = finishedWith("Failing", "expected:<5> but was:<4>", "java.lang.AssertionError");
        assertEquals("failed", assertion.getStatus());
        assertEquals("AssertionError", assertion.getFailureParams().get("failure_type"));
        assertEquals("expected:<5> but was:<4>", assertion.getFailureParams().get("failure_reason"));
        assertEquals(List.of("sample.Steps.check(Steps.java:7)"), assertion.getFailureParams().get("failure"));
        assertEquals("UnhandledError", finishedWith("Broken", "boom", "java.lang.IllegalStateException").getFailureParams().get("failure_type"));
    }

    @Test
    public void leavesOutStepsThatCarryExampleArgumentsAndCompletesTheOthers() {
        // The step with an example map ({first=1}) in its text opens and closes inside the plain
        // step. It is expected to be missing from both the code text and the step list.
        SerenityContainer container = startTest("steps0");
        SerenityEventListener.stepStarted("steps0", "Given a number 2");
        SerenityEventListener.stepStarted("steps0", "Given a number ({first=1})");
        SerenityEventListener.stepFinished("steps0", "Given a number ({first=1})", null, null, false, false);
        SerenityEventListener.stepFinished("steps0", "Given a number 2", null, null, false, false);
        SerenityEventListener.stepStarted("steps0", "Then it fails");
        SerenityEventListener.stepFinished("steps0", "Then it fails", new AssertionError("expected 1"), null, false, false);

        // Kept steps appear in start order, each text followed by a newline. The failing step is
        // typed by the simple name of the class it threw.
        assertEquals("Given a number 2\nThen it fails\n", container.getCode());
        List<Map<String, String>> steps = (List<Map<String, String>>) container.getMeta().get("steps");
        assertEquals("passed", steps.get(0).get("result"));
        assertNotNull(steps.get(0).get("duration"));
        assertEquals("failed", steps.get(1).get("result"));
        assertEquals("AssertionError", steps.get(1).get("failure_type"));
        finishTest("steps0", "Failing", "expected 1", "java.lang.AssertionError");
    }

    /**
     * Message and kind are pasted into the JSON text unescaped, so they must hold no quotes or
     * backslashes.
     */
    private static JSONObject request(String requestKind, String message) {
        return (JSONObject) JSONValue.parse("{\"reqType\":\"POST\",\"requestKind\":\"" + requestKind + "\",\"auth\":\"" + ObservabilityUtilityMethods.getTestOpsAuth().get(0)
                + "\",\"reqUrl\":\"api/v1/event\",\"shouldBatch\":false,\"data\":{\"logs\":[{\"message\":\"" + message + "\"}]}}");
    }

    @Test
    public void sendsTheBankedRequestsOfATestRunByKind() throws Exception {
        try(StubServer stub = new StubServer()) {
            ObservabilityUtilityMethods.launchTestOpsBuild(BrowserStackConfig.getInstance());
            // Only the later Screenshot and LogReportingAPI requests, banked while the test runs,
            // are expected to be sent. This one and the Other kind are not.
            SerenityEventListener.bankDataForTestFinish(request("LogReportingAPI:LogCreated", "before the test"));
            SerenityContainer container = startTest("banked0");
            SerenityEventListener.bankDataForTestFinish(request("Other:LogCreated", "another kind"));
            SerenityEventListener.bankDataForTestFinish(request("Screenshot:LogCreated", "a screenshot"));
            SerenityEventListener.bankDataForTestFinish(request("LogReportingAPI:LogCreated", "a log"));
            finishTest("banked0", "Passing", null, null);

            List<String> events = stub.awaitLines("POST /api/v1/event ", 2);
            assertEquals(2, events.size());
            String uuid = container.getUUID();
            Map log = Map.of("logs", List.of(Map.of("message", "a screenshot", "test_run_uuid", uuid)));
            // substring(19) cuts the prefix "POST /api/v1/event " to leave the body. The
            // screenshot is expected as a one-element array of the data and the log as the bare
            // object, and each log gains test_run_uuid.
            assertEquals(List.of(log), JSONValue.parse(events.get(0).substring(19)));
            assertEquals(Map.of("logs", List.of(Map.of("message", "a log", "test_run_uuid", uuid))), JSONValue.parse(events.get(1).substring(19)));
        }
    }
}
