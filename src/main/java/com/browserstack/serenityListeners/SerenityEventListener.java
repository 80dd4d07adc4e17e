/*
 * Collects Serenity Cucumber scenario and step events into per-test containers and reports each
 * finished scenario to the TestOps event API, along with the log and screenshot requests gathered
 * while it ran. Serenity's step listener is patched with Java source built by the snippet methods
 * at the end. That source calls testStarted, stepStarted, stepFinished and testFinished with a key
 * made of the story id plus the running platform index. testStarted registers a container and
 * empties the step buffer and this thread's banked requests; step events go to the container, or
 * to the buffer when none exists. testFinished posts the run, replays the banked requests tagged
 * with the run UUID and then drops the container. The event methods catch Throwable and write only
 * a debug log, so reporting errors do not propagate to the caller.
 */
package com.browserstack.serenityListeners;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilitySeleniumUtilityMethods;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.SeleniumMethodUtils;
import com.browserstack.utils.UtilityMethods;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * All state is static and shared across threads: the two maps are synchronized wrappers, while
 * banked requests are kept separately for each thread.
 */
public class SerenityEventListener {

    /**
     * Singleton configuration read once at class load; it decides whether output streams are
     * wrapped, whether TestOps events are posted and whether sync annotations are sent to the
     * remote session.
     */
    private static BrowserStackConfig config = BrowserStackConfig.getInstance();

    /*
        The below maps keep track of the test and steps data used for publishing
        events to the TestOps App. The containers map holds the current state of
        each test as a SerenityContainer instance, which is updated on-the-fly.
        Steps that arrive before a container exists are kept in stepsByTest.
        Requests banked during a test are published when the test finishes.

        Note : The "key" of all HashMaps is a String containing the Story ID + the
        value returned by UtilityMethods.getRunningPlatformIndex(), so that parallel
        runs of the same test on different platforms do not overwrite each other.
    */
    private static final Map<String, SerenityContainer> containers = Collections.synchronizedMap(new HashMap<>());
    /**
     * Reset to an empty list at test start and again at test finish rather than removed, so a key
     * keeps an entry after its scenario ends; stepStarted creates the list on demand if a step
     * arrives for an unknown key.
     */
    private static final Map<String, ArrayList<Map<String, String>>> stepsByTest = Collections.synchronizedMap(new HashMap<>());
    /**
     * Held per thread, so requests banked through bankDataForTestFinish are published only if
     * testFinished runs on the same thread. testStarted clears this thread's list so leftovers
     * from an earlier scenario are not attached to the new one.
     */
    private static final ThreadLocal<ArrayList<JSONObject>> bankedRequests = ThreadLocal.withInitial(() -> new ArrayList<>());

    /**
     * Translates the result adjective Serenity reports for a scenario into the TestOps result
     * string, e.g. "Compromised" becomes "failed" and "Ignored" becomes "skipped". An adjective
     * not listed here yields null from get, and that null is what reaches the container's update.
     */
    private static final HashMap<String, String> statusMapping = new HashMap<String, String>(){
        {
            // Failed Mappings
            put("Unsuccessful", "failed");
            put("Compromised", "failed");
            put("Broken", "failed");
            put("Failing", "failed");
            put("Aborted", "failed");

            // Skipped Mappings
            put("Skipped", "skipped");
            put("Ignored", "skipped");
            put("Pending", "skipped");

            // Passed Mappings
            put("Passing", "passed");

            // Pending Mappings
            put("Undefined", "pending");
        }
    };

    /**
     * Looks up the live container by the same story-id-plus-platform-index key; returns null
     * before testStarted for that key or after testFinished has removed it.
     */
    public static SerenityContainer getCurrentSerenityContainerInstance(String key){
        return containers.get(key);
    }

    /**
     * Wraps standard output and error in LogReportingAPI streams only for TestOps sessions; the
     * boolean argument marks which wrapper carries the error stream. A failure while wrapping is
     * only logged.
     */
    public static void testStoryStarted() {
        try{
            if(config != null && config.isTestOpsSession()) {
                System.setOut(new LogReportingAPI(System.out, false));
                System.setErr(new LogReportingAPI(System.err, true));
            }
        } catch(final Throwable e) {
            LogReportingAPI.observabilityDebug("\n["+Instant.now().toString()+"][ OBSERVABILITY ] Exception in patching log stream : "+ ObservabilityUtilityMethods.getStackTraceAsString(e)+"\n", false, true);
        }
    }

    /**
     * Starts tracking a scenario by building a container with a fresh random UUID, which becomes
     * the test run UUID in later events. That UUID is also registered for the current thread.
     * Calling this again for the same key replaces the container.
     */
    public static void testStarted(String testKey, String testName, String featureId, String description, String fileUri) {
        try{

            // Passes the working directory (absolute, normalized) and the feature path to
            // findFileMatcher, then strips the directory prefix to get a project-relative
            // location. Example: with working directory /work/proj and a resolved file
            // /work/proj/src/test/resources/login.feature, locationVariable is
            // /src/test/resources/login.feature.
            fileUri = UtilityMethods.findFileMatcher(java.nio.file.Paths.get(".").toAbsolutePath().normalize().toString(), fileUri);
            String locationVariable = fileUri.replace(java.nio.file.Paths.get(".").toAbsolutePath().normalize().toString(), "");

            // generate testContainer
            SerenityContainer serenityObj = new SerenityContainer(UUID.randomUUID().toString(), featureId, description, locationVariable, testName, testKey, "Scenario");
            containers.put(testKey, serenityObj);
            // A fresh empty buffer discards any steps buffered under this key before the start,
            // since from now on steps go straight to the container.
            stepsByTest.put(testKey, new ArrayList<>());
            // Clears only the current thread's banked list; other threads' lists are untouched.
            bankedRequests.get().clear();

            // Thread ids are narrowed to int to match the int keys of CurrentTestMap and
            // BrowserStackDriverMap; the entry is removed again in testFinished.
            CurrentTestMap.addToCurrentTestMap((int) Thread.currentThread().getId(), serenityObj.getUUID());

            /* Marks the session with a sync timestamp annotation */
            TestNgCurrentRemoteWebdriver webdriver = BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get((int) Thread.currentThread().getId());
            // Sent only on Automate sessions with a driver registered for this thread; the same
            // annotation is sent again at finish, so the two timestamps bracket the scenario in
            // the remote session.
            if (config.isAutomateSession() && webdriver != null) {
                // The annotation text is "ObservabilitySync:" followed by epoch milliseconds.
                String requestBody = "ObservabilitySync:"+ System.currentTimeMillis();
                SeleniumMethodUtils.annotateTest(requestBody,"debug", webdriver.getRemoteWebDriver());
            }

        } catch (final Throwable e) {
            LogReportingAPI.observabilityDebug("\n["+Instant.now().toString()+"][ OBSERVABILITY ] Exception in populating data for Test Start : "+ ObservabilityUtilityMethods.getStackTraceAsString(e)+"\n", false, true);
        }
    }

    /**
     * Completes a scenario and publishes it in a fixed order. First the container gets its final
     * status and failure data, then the TestRunFinished event is posted and banked logs are
     * replayed with that run's UUID. Only then are the container, the thread mapping and the step
     * buffer reset. The key must match the one used at start for the live container to be found.
     */
    public static void testFinished(String testKey, String testName, String scenarioStatus, String featureId, String description, String fileUri, String exceptionMsg, String exceptionType, java.lang.StackTraceElement[] stackTraceErrorElement, String scenarioStartedAt, Long scenarioDuration, List<String> featureTags, Map<String, String> examplesTable) {
        try {
            // If no container was registered for this key at test start, a new one is created here.
            SerenityContainer serenityObj = SerenityEventListener.containers.get(testKey);

            if(serenityObj != null) {
                // The status argument is statusMapping's translation of Serenity's adjective, e.g.
                // "Passing" arrives as "passed".
                serenityObj.update(exceptionMsg, exceptionType, stackTraceErrorElement, statusMapping.get(scenarioStatus), scenarioStartedAt, null, featureTags, examplesTable);
            } else {
                fileUri = UtilityMethods.findFileMatcher(java.nio.file.Paths.get(".").toAbsolutePath().normalize().toString(), fileUri);
                String locationVariable = fileUri.replace(java.nio.file.Paths.get(".").toAbsolutePath().normalize().toString(), "");
                containers.put(testKey, serenityObj);
                serenityObj = new SerenityContainer(UUID.randomUUID().toString(), featureId, description, locationVariable, testName, testKey, "Scenario");
                serenityObj.update(exceptionMsg, exceptionType, stackTraceErrorElement, statusMapping.get(scenarioStatus), scenarioStartedAt, scenarioDuration, featureTags, examplesTable);
                // Steps that arrived while no container existed for this key are copied into the
                // new container in arrival order, so the reported run still lists them.
                ArrayList<Map<String, String>> steps = stepsByTest.get(testKey);
                if(steps != null) {
                    for(Map<String, String> step : steps) { serenityObj.addStepData(step); }
                }

            }

            // Index 0 of the auth list is what is sent as the auth argument; the event is posted
            // only for a TestOps session and only when the first two entries are both non-null.
            ArrayList testOpsAuth = ObservabilityUtilityMethods.getTestOpsAuth();
            if(config != null && config.isTestOpsSession() && testOpsAuth.get(0) != null && testOpsAuth.get(1) != null) {
                ObservabilityUtilityMethods.requestToTestOpsV2("POST", "TestRunFinished", (String ) testOpsAuth.get(0), "api/v1/event", buildTestRunJson(serenityObj,"TestRunFinished").toJSONString(), true);
            }

            // Each banked request is replayed against the UUID of the run just posted, so its logs
            // attach to this scenario.
            String testRunUUID = serenityObj.getUUID();
            for(JSONObject requestObj:bankedRequests.get()) {
                try {
                    String payloadJson = null;
                    // Copies the data map; only the first log entry is kept and tagged with
                    // test_run_uuid, and entries whose logs list is empty are skipped. Example: a
                    // request with logs [a, b] is sent with logs [a], where a now carries the run
                    // UUID.
                    JSONObject logData = new JSONObject((Map) requestObj.get("data"));
                    ArrayList logs = (ArrayList) logData.get("logs");
                    if(logs.size()>0) {
                        JSONObject log = (JSONObject) logs.get(0);
                        log.put("test_run_uuid", testRunUUID);
                        logs.clear();
                        logs.add(log);
                        logData.put("logs", logs);
                        // The request kind decides the payload shape: screenshot requests are
                        // wrapped in a one-element JSON array, and log requests are sent as the
                        // object itself.
                        if(requestObj.get("requestKind").toString().equals("Screenshot:LogCreated")) {
                            JSONArray ar = new JSONArray();
                            ar.add(logData);
                            payloadJson = ar.toJSONString();
                        } else if(requestObj.get("requestKind").toString().equals("LogReportingAPI:LogCreated")) {
                            payloadJson = logData.toJSONString();
                        }
                        // Method, kind, auth, URL and batching flag all come from the banked
                        // object, so each entry must carry these keys; a missing key throws here
                        // and only that entry is dropped by the inner catch.
                        ObservabilityUtilityMethods.requestToTestOpsV2(requestObj.get("reqType").toString(),requestObj.get("requestKind").toString(),requestObj.get("auth").toString(),requestObj.get("reqUrl").toString(),payloadJson,Boolean.parseBoolean(requestObj.get("shouldBatch").toString()));
                    }
                } catch (final Throwable e) {
                    LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in batching banked data : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
                }
            }

            // Emptying the list after the replay stops the same requests from being sent again
            // with the next scenario on this thread.
            bankedRequests.get().clear();

            // After removal, lookups by this key return null, so step events that arrive later for
            // it go to the step buffer instead.
            containers.remove(testKey);
            CurrentTestMap.removeFromCurrentTestMap((int) Thread.currentThread().getId());

            stepsByTest.put(testKey, new ArrayList<>());

            /* Marks the session with a sync timestamp annotation */
            TestNgCurrentRemoteWebdriver webdriver = BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get((int) Thread.currentThread().getId());
            // Closing sync annotation, mirroring the one sent in testStarted.
            if (config.isAutomateSession() && webdriver != null) {
                String requestBody = "ObservabilitySync:"+System.currentTimeMillis();
                SeleniumMethodUtils.annotateTest(requestBody, "debug", webdriver.getRemoteWebDriver());
            }

        } catch (final Throwable e) {
            LogReportingAPI.observabilityDebug("\n["+Instant.now().toString()+"][ OBSERVABILITY ] Exception in populating data for Test Finish : "+ ObservabilityUtilityMethods.getStackTraceAsString(e)+"\n", false, true);
        }
    }

    /**
     * Records a step as pending with its start time, in the container if one is live or in the
     * key's buffer otherwise; stepFinished later completes the matching entry.
     */
    public static void stepStarted(String testKey, String fullStepName) {
        try{
            // Steps carrying example arguments are not reported
            if(fullStepName.contains("({")) return;

            SerenityContainer serenityObj = containers.get(testKey);
            Map<String, String> stepObj = new HashMap<>();
            stepObj.put("id", UUID.randomUUID().toString());
            // The first space-separated word becomes the keyword and the rest the text. Example:
            // "Given the user is on the login page" gives keyword "Given" and text "the user is on
            // the login page". A name without a space gets the whole name as both keyword and
            // text.
            stepObj.put("keyword", fullStepName.split(" ")[0]);
            stepObj.put("text", fullStepName.replace(stepObj.get("keyword")+" ", ""));
            stepObj.put("started_at", Instant.now().toString());
            stepObj.put("finished_at", null);
            stepObj.put("duration", null);
            stepObj.put("result", "pending");

            if(serenityObj != null) {
                serenityObj.addStepData(stepObj);
            } else {
                // The buffer is created on demand, so steps for a key seen before testStarted are
                // kept until a container takes them over.
                if(stepsByTest.get(testKey) == null) stepsByTest.put(testKey, new ArrayList<Map<String, String>>());
                stepsByTest.get(testKey).add(stepObj);
            }
        } catch (final Throwable e) {
            LogReportingAPI.observabilityDebug("\n["+Instant.now().toString()+"][ OBSERVABILITY ] Exception in populating data for Step Start : "+ ObservabilityUtilityMethods.getStackTraceAsString(e)+"\n", false, true);
        }
    }

    /**
     * Builds a partial step record with the finish time and result, then merges it into the
     * matching pending step. A non-null exception takes precedence over the pending and ignored
     * flags. Pending or ignored gives skipped, with the optional message as the reason; otherwise
     * the step is passed.
     */
    public static void stepFinished(String testKey, String fullStepName, Throwable exception, String message, boolean isPending, boolean isStepIgnored) {
        try{
            // Steps carrying example arguments are not reported
            if(fullStepName.contains("({")) return;

            SerenityContainer serenityObj = containers.get(testKey);
            Map<String, String> stepObj = new HashMap<>();
            stepObj.put("keyword", fullStepName.split(" ")[0]);
            stepObj.put("text", fullStepName.replace(stepObj.get("keyword")+" ", ""));
            stepObj.put("finished_at", Instant.now().toString());
            if(exception != null) {
                stepObj.put("failure_reason", exception.toString() != null ? exception.toString() : exception.getMessage().replaceAll("\n", " "));
                // The failure type is AssertionError whenever the exception's string form contains
                // that word, e.g. "java.lang.AssertionError: expected 2", and UnhandledError for
                // anything else.
                stepObj.put("failure_type", exception.toString().indexOf("AssertionError") != -1 ? "AssertionError" : "UnhandledError");
                stepObj.put("result", "failed");
            } else if(isPending || isStepIgnored) {
                stepObj.put("result", "skipped");
                if(message != null) {
                    stepObj.put("failure_reason", message);
                }
            } else {
                stepObj.put("result", "passed");
            }

            // With a live container, matching and merging are delegated to updateStepData.
            if(serenityObj != null) {
                serenityObj.updateStepData(stepObj);
            } else {
                // Complete the latest matching step that is still pending
                ArrayList<Map<String, String>> steps = stepsByTest.get(testKey);
                // Scans from the newest step backwards, so when the same step text appears more
                // than once the latest unfinished one is completed. If the key has no buffer,
                // steps is null and the resulting exception is only logged by the outer catch.
                for(int i=steps.size()-1;i>=0;i--) {
                    Map<String, String> step = steps.get(i);

                    if(
                            (step.get("keyword")+step.get("text")).equals(stepObj.get("keyword")+stepObj.get("text")) &&
                            step.get("finished_at") == null &&
                            step.get("result").equals("pending")
                    ) {

                        // Copies every field of the finish record over the started step,
                        // overwriting keyword, text and result and adding finished_at and any
                        // failure fields.
                        Iterator<String> iterator = stepObj.keySet().iterator();
                        while(iterator.hasNext()) {
                            String key = iterator.next();
                            step.put(key, stepObj.get(key));
                        }

                        // Duration is the milliseconds between the two ISO-8601 instants stored as
                        // strings; two instants 1.25 seconds apart give "1250".
                        step.put("duration", Duration.between(Instant.parse(step.get("started_at")), Instant.parse(step.get("finished_at"))).toMillis() + "");
                        steps.set(i, step);
                        stepsByTest.put(testKey, steps);
                        break;
                    }

                }
            }
        } catch(final Throwable e) {
            LogReportingAPI.observabilityDebug("\n["+Instant.now().toString()+"][ OBSERVABILITY ] Exception in populating data for Step Finish : "+ ObservabilityUtilityMethods.getStackTraceAsString(e)+"\n", false, true);
        }
    }

    /**
     * Appends to the calling thread's list. Only a later testFinished on this thread consumes the
     * entry, and it reads the keys data, requestKind, reqType, auth, reqUrl and shouldBatch.
     */
    public static void bankDataForTestFinish(JSONObject requestData) {
        bankedRequests.get().add(requestData);
    }

    /**
     * Builds the TestOps event body, with event_type at the top and all run fields under test_run.
     * If any getter throws, the error is logged and the partly built response is returned; it then
     * holds event_type but no test_run, because that key is set last.
     */
    private static JSONObject buildTestRunJson(SerenityContainer args, String eventType) {
        // formulate schema for TO.
        JSONObject response = new JSONObject();
        try{
            response.put("event_type", eventType);

            JSONObject featuresObj = new JSONObject();
            JSONObject bodyObj = new JSONObject();

            featuresObj.put("framework", "Serenity");
            featuresObj.put("uuid", args.getUUID());
            featuresObj.put("name", args.getName());
            featuresObj.put("scope", args.getName());
            featuresObj.put("scopes", Arrays.asList(args.getFeatureName()));
            featuresObj.put("file_name", args.getFileParams().get("file_name"));
            featuresObj.put("location", args.getFileParams().get("location"));
            featuresObj.put("vc_filepath", args.getFileParams().get("vc_filepath"));
            featuresObj.put("result", args.getStatus());

            // Test markers are read by position (index 0 start, 1 finish, 2 duration in
            // milliseconds), so the container must supply at least three entries.
            featuresObj.put("started_at", args.getTestMarkers().get(0));
            featuresObj.put("finished_at", args.getTestMarkers().get(1));
            featuresObj.put("duration_in_ms", args.getTestMarkers().get(2));

            featuresObj.put("tags", args.getTags());
            featuresObj.put("meta", args.getMeta());

            // Failure fields are added for any event type containing "Finished", while the code
            // body below is added only for TestRunFinished itself, compared without regard to
            // case.
            if(eventType.contains("Finished")) {
                //Handle test_finished parameters
                featuresObj.put("failure", args.getFailureParams().get("failure"));
                featuresObj.put("failure_reason", args.getFailureParams().get("failure_reason"));
                featuresObj.put("failure_type", args.getFailureParams().get("failure_type"));
            }

            if(eventType.equalsIgnoreCase("TestRunFinished")) {
                bodyObj.put("lang", "java");
                bodyObj.put("code", args.getCode());
                featuresObj.put("body", bodyObj);

            }

            featuresObj.put("integrations", ObservabilitySeleniumUtilityMethods.getIntegrationsData());

            response.put("test_run", featuresObj);

        } catch (final Throwable e) {
            LogReportingAPI.observabilityDebug("\n["+Instant.now().toString()+"][ OBSERVABILITY ] EXCEPTION IN DATA POPULATION : " + ObservabilityUtilityMethods.getStackTraceAsString(e)+ "\n", false, true);
        }
        return response;
    }

    /**
     * PATCHES FUNCTIONS
     * */

    /*
        The below methods return Java source snippets that call into this listener
        from Serenity's step listener: on test start, on test finish and on each
        step state change.
    */

    public static String getTestStartedPatch() {
        // The emitted code reports only when the patched listener's testSource is cucumber and
        // needs a variable named testName in scope where it is inserted. When storyUnderTest is
        // null the key, feature id, narrative and path are all empty strings, so that key lacks
        // the platform index.
        StringBuilder smap = new StringBuilder();
        smap.append("try {\n");
        smap.append("    if(this.testSource.equalsIgnoreCase(\"cucumber\")) com.browserstack.serenityListeners.SerenityEventListener.testStarted(this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), testName, this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId(), this.storyUnderTest == null ? \"\" : this.storyUnderTest.getNarrative(), this.storyUnderTest == null ? \"\" : this.storyUnderTest.getPath() + \".feature\");\n");
        smap.append("} catch (java.lang.Throwable e) {\n");
        smap.append("    com.browserstack.utils.LogReportingAPI.LOGGER.debug(\"\\n[\" + java.time.Instant.now().toString() + \"][ OBSERVABILITY ] : \" + com.browserstack.utils.ObservabilityUtilityMethods.getStackTraceAsString(e) + \"\\n\");\n");
        smap.append("}\n");
        return smap.toString();
    }

    /**
     * The emitted code reads the base step listener's current test outcome, collecting the tags as
     * strings, the example row, the failure stack trace and the start time, then calls
     * testFinished. Its key comes from the outcome's user story rather than storyUnderTest, so it
     * must equal the start key for the container to be found.
     */
    public static String getTestFinishedPatch(){
        StringBuilder smap = new StringBuilder();
        smap.append("try {\n");
        smap.append("    net.thucydides.core.model.TestOutcome testOutcome = this.getBaseStepListener().getCurrentTestOutcome();\n");
        // Generic type arguments appear only inside comments, so the emitted source uses raw
        // collection types.
        smap.append("    java.util.ArrayList/*<java.lang.String>*/ testTags = new java.util.ArrayList/*<java.lang.String>*/();\n");
        smap.append("    java.lang.Object[] testTagsArray = testOutcome.getAllTags().toArray();\n");
        smap.append("    for(int i=0;i<testTagsArray.length;i++) {\n");
        smap.append("        testTags.add(testTagsArray[i].toString());\n");
        smap.append("    }\n");
        smap.append("    net.thucydides.core.model.DataTable dataTable = testOutcome.getDataTable();\n");
        // The example row is picked by the index of the last test step. Example: with three steps
        // the snippet reads dataTable.row(2); without a data table, examplesMap stays empty.
        smap.append("    int last = testOutcome.getTestSteps().size() - 1;\n");
        smap.append("    java.util.Map/*<java.lang.String,java.lang.String>*/ examplesMap = new java.util.HashMap/*<java.lang.String,java.lang.String>*/();\n");
        smap.append("    if(dataTable != null) {\n");
        smap.append("      net.thucydides.core.model.DataTable.RowValueAccessor row = dataTable.row(last);\n");
        smap.append("      examplesMap = row.toStringMap();\n");
        smap.append("    }\n");
        // Starting from an empty array means testFinished receives an empty trace rather than null
        // when the outcome has no failure cause.
        smap.append("    StackTraceElement[] failureStacktrace = new StackTraceElement[0];\n");
        smap.append("    if(testOutcome.getTestFailureCause() != null) {\n");
        smap.append("        failureStacktrace = testOutcome.getTestFailureCause().getStackTrace();\n");
        smap.append("    }\n");
        smap.append("    if(this.testSource.equalsIgnoreCase(\"cucumber\")) com.browserstack.serenityListeners.SerenityEventListener.testFinished(testOutcome.getUserStory().getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), testOutcome.getTitle(), testOutcome.getResult().getAdjective(), this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId(), this.storyUnderTest == null ? \"\" : this.storyUnderTest.getNarrative(), this.storyUnderTest == null ? \"\" : this.storyUnderTest.getPath() + \".feature\", testOutcome.getErrorMessage(), testOutcome.getTestFailureErrorType(), failureStacktrace, testOutcome.getStartTime().toString(), testOutcome.getDuration(), testTags, examplesMap);\n");
        smap.append("} catch (java.lang.Throwable e) {\n");
        smap.append("    com.browserstack.utils.LogReportingAPI.LOGGER.debug(\"\\n[\" + java.time.Instant.now().toString() + \"][ OBSERVABILITY ] : \" + com.browserstack.utils.ObservabilityUtilityMethods.getStackTraceAsString(e) + \"\\n\");\n");
        smap.append("}\n");
        return smap.toString();
    }

    /**
     * methodType selects which listener call is emitted. START goes to stepStarted with
     * stepDescription's name, while FINISH, FAILED, IGNORED and PENDING go to stepFinished with
     * the name on top of stepStack. Any other value yields a snippet whose cucumber guard has an
     * empty body.
     */
    public static String getStepMethodPatch(String methodType){
        StringBuilder smap = new StringBuilder();
        smap.append("try {\n");
        smap.append("if(this.testSource.equalsIgnoreCase(\"cucumber\")) {\n");
        if(methodType.equals("START")) {
            smap.append("      com.browserstack.serenityListeners.SerenityEventListener.stepStarted(this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), stepDescription.getName());\n");
        } else if(methodType.equals("FINISH")) {
            // FINISH passes no exception and both flags false, so the step is recorded as passed;
            // the emitted code expects stepStack to be non-empty.
            smap.append("      com.browserstack.serenityListeners.SerenityEventListener.stepFinished(this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), this.stepStack.peek().toString(), (java.lang.Throwable)null, (java.lang.String)null, false, false);\n");
        } else if(methodType.equals("FAILED")) {
            // FAILED passes failure.getException(), so the host method must have a variable named
            // failure in scope.
            smap.append("      com.browserstack.serenityListeners.SerenityEventListener.stepFinished(this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), this.stepStack.peek().toString(), failure.getException(), (java.lang.String)null, false, false);\n");
        } else if(methodType.equals("IGNORED")) {
            // IGNORED sets only isStepIgnored, which stepFinished records as skipped with no
            // reason.
            smap.append("      com.browserstack.serenityListeners.SerenityEventListener.stepFinished(this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), this.stepStack.peek().toString(), (java.lang.Throwable)null, (java.lang.String)null, false, true);\n");
        } else if(methodType.equals("PENDING")) {
            // PENDING passes the host method's message and sets isPending, so the step is skipped
            // with that message as its failure_reason when message is non-null.
            smap.append("      com.browserstack.serenityListeners.SerenityEventListener.stepFinished(this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), this.stepStack.peek().toString(), (java.lang.Throwable)null, message, true, false);\n");
        }
        smap.append("}\n");
        smap.append("} catch (java.lang.Throwable e) {\n");
        smap.append("    com.browserstack.utils.LogReportingAPI.LOGGER.debug(\"\\n[\" + java.time.Instant.now().toString() + \"][ OBSERVABILITY ] : \" + com.browserstack.utils.ObservabilityUtilityMethods.getStackTraceAsString(e) + \"\\n\");\n");
        smap.append("}\n");
        return smap.toString();
    }
}
