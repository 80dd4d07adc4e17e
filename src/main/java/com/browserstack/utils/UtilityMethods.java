package com.browserstack.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.stream.Stream;

public class UtilityMethods {

    /**
     * Returns the absolute path of the file under root whose path ends with fileUri (a
     * "classpath:" or "file:" prefix dropped), or fileUri unchanged when none does.
     */
    public static String findFileMatcher(String root, String fileUri) throws IOException {
        Path wanted = Paths.get(fileUri.replaceFirst("^(classpath|file):", ""));
        try(Stream<Path> files = Files.walk(Paths.get(root))) {
            Optional<Path> match = files.filter(path -> Files.isRegularFile(path) && path.toAbsolutePath().endsWith(wanted)).sorted().findFirst();
            return match.map(path -> path.toAbsolutePath().toString()).orElse(fileUri);
        }
    }

    /**
     * Returns the platform index that the run was started with, 0 when it has none.
     */
    public static int getRunningPlatformIndex() {
        return Integer.getInteger("platformIndex", 0);
    }
}
