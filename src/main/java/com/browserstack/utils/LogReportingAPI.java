/*
 * Wraps a console PrintStream so output still reaches the wrapped stream and each completed line
 * is also reported. Bytes are gathered per thread, and every newline turns the gathered text into
 * a TEST_LOG event. The event is queued through SerenityEventListener only when the thread has a
 * current test in CurrentTestMap and a TestOps build with a jwt exists. The agent's own debug
 * output is flagged so it is never reported.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.serenityListeners.SerenityEventListener;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Instant;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps System.out or System.err: everything printed reaches the wrapped stream, and each line
 * printed on a thread whose test is current is banked as that test's log.
 */
public class LogReportingAPI extends PrintStream {

    public static final Logger LOGGER = LoggerFactory.getLogger(LogReportingAPI.class);

    /* Set while the agent's own debug output is written, so that it is never banked. */
    private static final ThreadLocal<Boolean> debugging = ThreadLocal.withInitial(() -> false);

    private final boolean isError;
    /**
     * Each thread has its own buffer, so lines printed concurrently never mix; text without a
     * final newline waits for the next newline on the same thread.
     */
    private final ThreadLocal<ByteArrayOutputStream> line = ThreadLocal.withInitial(ByteArrayOutputStream::new);

    public LogReportingAPI(PrintStream wrapped, boolean isError) {
        // The super constructor stores the wrapped stream in out, which collect checks to avoid
        // reporting a line twice.
        super(wrapped, true);
        this.isError = isError;
    }

    public static void observabilityDebug(String message, boolean isError, boolean isDebug) {
        // The flag covers anything the logger prints to a wrapped console on this thread; finally
        // clears it even if logging throws.
        debugging.set(true);
        try {
            LOGGER.debug(message);
        } finally {
            debugging.set(false);
        }
    }

    @Override
    public void write(int b) {
        super.write(b);
        collect(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        super.write(buf, off, len);
        collect(buf, off, len);
    }

    /* A stream wrapped in another LogReportingAPI leaves the banking to the inner one. */
    private void collect(byte[] buf, int off, int len) {
        // When System.out is wrapped twice, the outer stream's out is the inner one, so only the
        // inner stream reports and each line is sent once.
        if(debugging.get() || out instanceof LogReportingAPI) return;
        for(int i = off; i < off + len; i++) {
            if(buf[i] == '\n') {
                // Dropping a trailing carriage return makes "abc\r\n" report as "abc".
                bank(line.get().toString().replaceAll("\r$", ""));
                line.get().reset();
            } else {
                line.get().write(buf[i]);
            }
        }
    }

    private void bank(String message) {
        try {
            String testRunUUID = CurrentTestMap.getCurrentTestUUID((int) Thread.currentThread().getId());
            BrowserStackConfig config = BrowserStackConfig.getInstance();
            ArrayList testOpsAuth = ObservabilityUtilityMethods.getTestOpsAuth();
            // Lines printed with no current test are dropped rather than held, because the buffer
            // is already reset.
            if(testRunUUID == null || config == null || !config.isTestOpsSession() || testOpsAuth.get(0) == null) return;

            JSONObject log = new JSONObject();
            log.put("kind", "TEST_LOG");
            log.put("timestamp", Instant.now().toString());
            log.put("level", isError ? "ERROR" : "INFO");
            log.put("message", message);
            JSONArray logs = new JSONArray();
            logs.add(log);
            JSONObject data = new JSONObject();
            data.put("event_type", "LogCreated");
            data.put("logs", logs);

            JSONObject request = new JSONObject();
            request.put("reqType", "POST");
            request.put("requestKind", "LogReportingAPI:LogCreated");
            // Index 0 of the auth list is the jwt from the build launch.
            request.put("auth", testOpsAuth.get(0));
            request.put("reqUrl", "api/v1/event");
            request.put("shouldBatch", true);
            request.put("data", data);
            SerenityEventListener.bankDataForTestFinish(request);
        } catch (final Throwable e) {
            observabilityDebug("\n["+Instant.now().toString()+"][ OBSERVABILITY ] Exception in banking a log : "+ ObservabilityUtilityMethods.getStackTraceAsString(e)+"\n", false, true);
        }
    }
}
