/*
 * Collects one test's report data. Identity and location are fixed at construction, steps are
 * appended as they start and completed as they finish, and update stores the outcome. getMeta,
 * getCode, getFileParams and getTestMarkers turn that state into the JSON fragments and values a
 * test run is built from.
 */
package com.browserstack.serenityListeners;

import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The state of one test as it is reported to TestOps: built at test start and updated by its
 * steps and its result.
 */
public class SerenityContainer {

    private final String uuid;
    private final String featureName;
    private final String featureDescription;
    private final String location;
    private final String name;
    private final ArrayList<Map<String, String>> steps = new ArrayList<>();
    private final HashMap<String, Object> failureParams = new HashMap<>();
    private String status;
    private List<String> tags = new ArrayList<>();
    private Map<String, String> examples = new HashMap<>();
    /**
     * Three nulls until update fills them, so indexes 0 to 2 can be read before the result is
     * known.
     */
    private ArrayList<Object> testMarkers = new ArrayList<>(Arrays.asList(null, null, null));

    public SerenityContainer(String uuid, String featureName, String featureDescription, String location, String name, String identifier, String scope) {
        this.uuid = uuid;
        this.featureName = featureName;
        this.featureDescription = featureDescription;
        this.location = location;
        this.name = name;
    }

    public String getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getFeatureName() {
        return featureName;
    }

    public String getStatus() {
        return status;
    }

    public List<String> getTags() {
        return tags;
    }

    public HashMap<String, String> getFileParams() {
        HashMap<String, String> fileParams = new HashMap<>();
        // For "/src/test/resources/features/arithmetic.feature" this gives file_name
        // "arithmetic.feature", and vc_filepath is the same path without its leading slash.
        fileParams.put("file_name", Paths.get(location).getFileName().toString());
        fileParams.put("location", location);
        fileParams.put("vc_filepath", location.replaceFirst("^/", ""));
        return fileParams;
    }

    /**
     * Returns [started_at, finished_at, duration_in_ms].
     */
    public ArrayList<Object> getTestMarkers() {
        return testMarkers;
    }

    public HashMap<String, Object> getFailureParams() {
        return failureParams;
    }

    public JSONObject getMeta() {
        JSONObject feature = new JSONObject();
        feature.put("path", location);
        feature.put("name", featureName);
        feature.put("description", featureDescription);
        JSONObject meta = new JSONObject();
        meta.put("feature", feature);
        meta.put("steps", steps);
        meta.put("examples", examples);
        return meta;
    }

    /**
     * Returns the steps as Gherkin lines, in order.
     */
    public String getCode() {
        StringBuilder code = new StringBuilder();
        for(Map<String, String> step : steps) {
            // A step {keyword "Given", text "a number 2"} yields "Given a number 2\n"; a missing
            // key prints as "null".
            code.append(step.get("keyword")).append(" ").append(step.get("text")).append("\n");
        }
        return code.toString();
    }

    public void addStepData(Map<String, String> step) {
        steps.add(step);
    }

    /**
     * Completes the latest step with the same keyword and text that is still pending.
     */
    public void updateStepData(Map<String, String> finishedStep) {
        // Scanning from the end makes the latest pending step with that keyword and text win, so a
        // repeated step line completes its newest start; no match drops finishedStep silently.
        for(int i = steps.size() - 1; i >= 0; i--) {
            Map<String, String> step = steps.get(i);
            if((step.get("keyword") + step.get("text")).equals(finishedStep.get("keyword") + finishedStep.get("text")) && step.get("finished_at") == null && "pending".equals(step.get("result"))) {
                step.putAll(finishedStep);
                // started_at and finished_at must be ISO instants or Instant.parse throws; a start
                // at second 0.000 and a finish at second 1.250 store "1250".
                step.put("duration", Duration.between(Instant.parse(step.get("started_at")), Instant.parse(step.get("finished_at"))).toMillis() + "");
                return;
            }
        }
    }

    /**
     * Records the result. A null duration is the time from startedAt until now.
     */
    public void update(String message, String type, StackTraceElement[] stackTrace, String status, String startedAt, Long duration, List<String> tags, Map<String, String> examples) {
        // startedAt must include a zone or offset, such as a trailing Z, for ZonedDateTime.parse.
        Instant started = ZonedDateTime.parse(startedAt).toInstant();
        long durationInMs = duration != null ? duration : Duration.between(started, Instant.now()).toMillis();
        // finished_at is computed as start plus duration rather than read from the clock, so
        // finished minus started always equals the duration; with 1500 ms, finished is 1.5 s after
        // started.
        testMarkers = new ArrayList<>(Arrays.asList(started.toString(), started.plusMillis(durationInMs).toString(), durationInMs));
        this.status = status;
        this.tags = tags;
        this.examples = examples;
        // Only a failed status fills failureParams, and then stackTrace must be non-null; a type
        // without "AssertionError", or a null type, is reported as UnhandledError.
        if("failed".equals(status)) {
            JSONArray failure = new JSONArray();
            for(StackTraceElement element : stackTrace) {
                failure.add(element.toString());
            }
            failureParams.put("failure", failure);
            failureParams.put("failure_reason", message);
            failureParams.put("failure_type", type != null && type.contains("AssertionError") ? "AssertionError" : "UnhandledError");
        }
    }
}
