package com.browserstack;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the stand-in from stubs/ on the port that browserstack.yml names, and keeps the lines it prints.
 */
public class StubServer implements AutoCloseable {

    private final Process process;
    private final List<String> lines = new CopyOnWriteArrayList<>();

    public StubServer() throws Exception {
        process = new ProcessBuilder(javaCommand(), "stubs/TestOpsStub.java", "8085").redirectErrorStream(true).start();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream())).lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
        awaitLines("listening on", 1);
    }

    public static String javaCommand() {
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }

    /**
     * Waits until the stand-in has printed count lines that start with prefix, and returns them.
     */
    public List<String> awaitLines(String prefix, int count) throws InterruptedException {
        for(int i = 0; i < 300; i++) {
            List<String> found = lines.stream().filter(line -> line.startsWith(prefix)).toList();
            if(found.size() >= count) return found;
            Thread.sleep(100);
        }
        throw new AssertionError("the stand-in printed fewer than " + count + " lines starting with " + prefix + ": " + lines);
    }

    @Override
    public void close() {
        process.destroy();
    }
}
