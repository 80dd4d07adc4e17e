/*
 * Runs the sample Cucumber suite in a child JVM with the packaged agent and a StubServer, then
 * checks what the server printed. The setup collects the build POST lines, the WebDriver hub lines
 * and the single batch POST, and sorts the batch into test runs and logs. Each test then asserts
 * reporting, log mapping and session annotation against that data.
 */
package com.browserstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONValue;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the sample suite with the packaged agent against the stand-in, as a user runs it.
 */
public class AgentIT {

    private static List<String> buildStarts;
    private static List<String> hubLines;
    private static final List<Map> testRuns = new ArrayList<>();
    private static final Map<String, Map> logByMessage = new HashMap<>();
    private static int logCount;

    @BeforeClass
    public static void runSampleSuite() throws Exception {
        try(StubServer stub = new StubServer()) {
            // The child uses this JVM's class path and the jar named by the agent.jar property,
            // and its output goes to target/sample-suite.log.
            Process suite = new ProcessBuilder(StubServer.javaCommand(), "-javaagent:" + System.getProperty("agent.jar"), "-cp", System.getProperty("java.class.path"),
                    "net.serenitybdd.cucumber.cli.Main", "--glue", "sample", "src/test/resources/features")
                    .redirectErrorStream(true).redirectOutput(new File("target/sample-suite.log")).start();
            // Only completion within five minutes is asserted, not the exit status.
            assertTrue(suite.waitFor(5, TimeUnit.MINUTES));
            // The batch arrives from the child's shutdown hook, so each awaitLines polls up to 300
            // times 100 ms for the lines.
            buildStarts = stub.awaitLines("POST /api/v1/builds ", 1);
            hubLines = stub.awaitLines("POST /wd/hub/session/", 1);
            // substring(19) skips "POST /api/v1/batch ", which is 19 characters, leaving the JSON
            // array body.
            for(Object event : (List) JSONValue.parse(stub.awaitLines("POST /api/v1/batch ", 1).get(0).substring(19))) {
                if(((Map) event).containsKey("test_run")) testRuns.add((Map) ((Map) event).get("test_run"));
                else for(Object log : (List) ((Map) event).get("logs")) logCount += logByMessage.put((String) ((Map) log).get("message"), (Map) log) == null ? 1 : 2;
            }
        }
    }

    private static Map testRun(String name, int index) {
        // index selects the nth run with that name in batch order, which separates example rows
        // that share a name.
        return testRuns.stream().filter(run -> name.equals(run.get("name"))).toList().get(index);
    }

    private static List<Object> steps(Map testRun, String field) {
        return ((List<Map>) ((Map) testRun.get("meta")).get("steps")).stream().map(step -> step.get(field)).toList();
    }

    private static long millis(Object instant) {
        return Instant.parse((String) instant).toEpochMilli();
    }

    @Test
    public void reportsEachScenarioAsATestRun() {
        assertEquals(1, buildStarts.size());
        assertTrue(buildStarts.get(0).contains("\"name\":\"Sample build\""));
        assertEquals(6, testRuns.size());

        Map passing = testRun("Adding two numbers", 0);
        assertEquals("passed", passing.get("result"));
        assertEquals(List.of("arithmetic"), passing.get("scopes"));
        assertEquals("/src/test/resources/features/arithmetic.feature", passing.get("location"));
        assertTrue(((List) passing.get("tags")).containsAll(List.of("tag:smoke", "tag:fast")));
        // This holds exactly because SerenityContainer derives finished_at from started_at plus
        // the duration.
        assertEquals(millis(passing.get("finished_at")) - millis(passing.get("started_at")), passing.get("duration_in_ms"));
        assertEquals("Given a number 2\nWhen I add 3\nThen the result is 5\n", ((Map) passing.get("body")).get("code"));
        assertEquals(List.of("passed", "passed", "passed"), steps(passing, "result"));

        Map failing = testRun("Adding the wrong number", 0);
        assertEquals("failed", failing.get("result"));
        assertEquals("AssertionError", failing.get("failure_type"));
        assertTrue(((String) failing.get("failure_reason")).contains("expected:<5> but was:<4>"));
        // The step after the failing assertion must be reported as skipped.
        assertEquals(List.of("passed", "passed", "failed", "skipped"), steps(failing, "result"));

        // The second example row has no test start of its own: its steps are buffered and completed at finish.
        Map secondRow = testRun("Adding numbers from a table", 1);
        assertEquals(Map.of("first", "1", "second", "1", "sum", "2"), ((Map) testRun("Adding numbers from a table", 0).get("meta")).get("examples"));
        assertEquals(Map.of("first", "3", "second", "4", "sum", "7"), ((Map) secondRow.get("meta")).get("examples"));
        assertEquals(List.of("passed", "passed", "passed"), steps(secondRow, "result"));
        assertFalse(steps(secondRow, "duration").contains(null));
    }

    @Test
    public void reportsConsoleOutputOfEachScenarioAsItsLogs() {
        assertEquals(testRun("Adding two numbers", 0).get("uuid"), logByMessage.get("checking 5").get("test_run_uuid"));
        assertEquals(testRun("Adding the wrong number", 0).get("uuid"), logByMessage.get("checking 4").get("test_run_uuid"));
        assertEquals(testRun("Adding the wrong number", 0).get("uuid"), logByMessage.get("mismatch 4").get("test_run_uuid"));
        // ERROR comes from the stream built with isError set.
        assertEquals("ERROR", logByMessage.get("mismatch 4").get("level"));
        assertFalse(logByMessage.containsKey("outside any scenario"));
        assertEquals("each line once", logByMessage.size(), logCount);
    }

    @Test
    public void annotatesTheRemoteSessionAndReportsIt() {
        Map opening = testRun("Opening a remote session", 0);
        Map reusing = testRun("Using the remote session again", 0);
        Object sessionId = ((Map) ((Map) opening.get("integrations")).get("automate")).get("session_id");
        assertEquals(sessionId, ((Map) ((Map) reusing.get("integrations")).get("automate")).get("session_id"));
        // A scenario without a remote session reports an empty integrations object.
        assertEquals(Map.of(), testRun("Adding two numbers", 0).get("integrations"));

        List<Long> syncs = new ArrayList<>();
        for(String line : hubLines) {
            // Matches execute/sync calls on the first scenario's session whose script carries
            // ObservabilitySync followed by a millisecond timestamp.
            Matcher sync = Pattern.compile("^POST /wd/hub/session/" + sessionId + "/execute/sync .*ObservabilitySync:(\\d+)").matcher(line);
            if(sync.find()) syncs.add(Long.parseLong(sync.group(1)));
        }
        // At the finish of the first scenario, then at the start and at the finish of the second.
        assertEquals(3, syncs.size());
        // Each sync timestamp must fall inside the window between the neighbouring step and run
        // boundaries.
        assertTrue(syncs.get(0) >= millis(steps(opening, "finished_at").get(0)) && syncs.get(0) <= millis(reusing.get("started_at")));
        assertTrue(syncs.get(1) >= millis(reusing.get("started_at")) && syncs.get(1) <= millis(steps(reusing, "started_at").get(0)));
        assertTrue(syncs.get(2) >= millis(steps(reusing, "finished_at").get(0)));
    }
}
