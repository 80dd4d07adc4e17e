/*
 * Loads browserstack.yml from the working directory once and serves its top-level keys as text.
 * getInstance is a lazily filled singleton. The getters read keys through get, and the two flags
 * are true only for a "true" value.
 */
package com.browserstack.config;

import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * The settings of a run, read from browserstack.yml in the working directory.
 */
public class BrowserStackConfig {

    private static BrowserStackConfig instance;

    private final Map<String, Object> settings;

    private BrowserStackConfig(Map<String, Object> settings) {
        this.settings = settings;
    }

    /**
     * Returns null when the working directory has no browserstack.yml or it can't be read.
     */
    public static synchronized BrowserStackConfig getInstance() {
        Path file = Paths.get("browserstack.yml");
        // A missing or unreadable file leaves instance null, so every later call checks the file
        // again.
        if(instance == null && Files.isRegularFile(file)) {
            try(InputStream in = new FileInputStream(file.toFile())) {
                // SnakeYAML returns null for an empty document, which becomes an empty map so the
                // getters return null instead of failing.
                Map<String, Object> settings = new Yaml().load(in);
                instance = new BrowserStackConfig(settings == null ? new HashMap<>() : settings);
            } catch (final Throwable e) {
                LogReportingAPI.observabilityDebug("\n["+Instant.now().toString()+"][ OBSERVABILITY ] Exception in reading browserstack.yml : "+ ObservabilityUtilityMethods.getStackTraceAsString(e)+"\n", false, true);
            }
        }
        return instance;
    }

    private String get(String key) {
        Object value = settings.get(key);
        // toString turns typed YAML values into text, so testObservability: true, read as a
        // Boolean, comes back as "true".
        return value == null ? null : value.toString();
    }

    public String getUserName() {
        return get("userName");
    }

    public String getAccessKey() {
        return get("accessKey");
    }

    public String getBuildName() {
        return get("buildName");
    }

    public String getProjectName() {
        return get("projectName");
    }

    public String getTestOpsUrl() {
        return get("testOpsUrl");
    }

    public boolean isTestOpsSession() {
        // parseBoolean accepts "true" in any case; a missing key gives null and therefore false.
        return Boolean.parseBoolean(get("testObservability"));
    }

    public boolean isAutomateSession() {
        return Boolean.parseBoolean(get("browserstackAutomation"));
    }
}
