/*
 * Talks to the TestOps service over HTTP. launchTestOpsBuild stores the jwt and build ID that
 * other code reads through getTestOpsAuth. requestToTestOpsV2 either sends a payload at once or,
 * when shouldBatch is set, adds it to a shared JSON array. A shutdown hook posts that array to
 * api/v1/batch in a single request. Every failure is caught and written through LogReportingAPI's
 * debug channel.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class ObservabilityUtilityMethods {

    /**
     * These are set only by a successful launch; if they stay null, logs are not reported.
     */
    private static String jwt;
    private static String buildHashedId;

    /* Events sent with shouldBatch, posted together to api/v1/batch when the JVM exits. */
    private static final JSONArray batch = new JSONArray();
    private static String batchAuth;

    public static String getStackTraceAsString(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Returns [jwt, build_hashed_id] of the build that this run opened, nulls when it opened none.
     */
    public static ArrayList getTestOpsAuth() {
        // A fresh list on each call, index 0 the jwt and index 1 the build ID, keeps callers from
        // changing the stored values.
        return new ArrayList<>(Arrays.asList(jwt, buildHashedId));
    }

    /**
     * Opens the TestOps build of this run with the user's credentials.
     */
    public static void launchTestOpsBuild(BrowserStackConfig config) {
        try {
            JSONObject build = new JSONObject();
            build.put("name", config.getBuildName());
            build.put("project_name", config.getProjectName());
            build.put("started_at", Instant.now().toString());
            // The Basic credential is base64 of "user:key" in UTF-8; a missing key becomes the
            // text "null".
            String credentials = Base64.getEncoder().encodeToString((config.getUserName() + ":" + config.getAccessKey()).getBytes(StandardCharsets.UTF_8));
            // A response that is not a JSON object throws a ClassCastException or a
            // NullPointerException, which the catch handles, and the jwt stays null.
            JSONObject response = (JSONObject) JSONValue.parse(send("POST", "api/v1/builds", "Basic " + credentials, build.toJSONString()));
            jwt = (String) response.get("jwt");
            buildHashedId = (String) response.get("build_hashed_id");
        } catch (final Throwable e) {
            LogReportingAPI.observabilityDebug("\n["+Instant.now().toString()+"][ OBSERVABILITY ] Exception in launching the build : "+ getStackTraceAsString(e)+"\n", false, true);
        }
    }

    /**
     * Sends the payload to the TestOps service, or queues it for the batch when shouldBatch. A null
     * payload is dropped.
     */
    public static void requestToTestOpsV2(String reqType, String requestKind, String auth, String reqUrl, String payload, boolean shouldBatch) {
        try {
            if(payload == null) return;
            if(!shouldBatch) {
                send(reqType, reqUrl, "Bearer " + auth, payload);
                return;
            }
            synchronized (batch) {
                // The batch is never emptied, so under this lock the hook is registered exactly
                // once, at the first queued payload.
                if(batch.isEmpty()) {
                    Runtime.getRuntime().addShutdownHook(new Thread(ObservabilityUtilityMethods::sendBatch));
                }
                // The last caller's auth is used for the whole batch.
                batchAuth = auth;
                batch.add(JSONValue.parse(payload));
            }
        } catch (final Throwable e) {
            LogReportingAPI.observabilityDebug("\n["+Instant.now().toString()+"][ OBSERVABILITY ] Exception in sending " + requestKind + " : "+ getStackTraceAsString(e)+"\n", false, true);
        }
    }

    private static void sendBatch() {
        try {
            synchronized (batch) {
                // The lock keeps the shutdown post from reading the array while a late payload is
                // being added.
                send("POST", "api/v1/batch", "Bearer " + batchAuth, batch.toJSONString());
            }
        } catch (final Throwable e) {
            LogReportingAPI.observabilityDebug("\n["+Instant.now().toString()+"][ OBSERVABILITY ] Exception in sending the batch : "+ getStackTraceAsString(e)+"\n", false, true);
        }
    }

    private static String send(String method, String path, String authorization, String body) throws Exception {
        // Needs a loaded config; the path is appended to testOpsUrl after a slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(BrowserStackConfig.getInstance().getTestOpsUrl() + "/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", authorization);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try(OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Any status of 300 or above, redirects included, is raised as an error that callers catch
        // and log.
        if(connection.getResponseCode() >= 300) {
            throw new IllegalStateException(method + " " + path + " answered " + connection.getResponseCode());
        }
        try(InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
