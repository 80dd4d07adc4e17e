/*
 * Checks that findFileMatcher maps a classpath: URI to the absolute path of the file below root
 * that ends in the URI's path, here under src/test/resources. When no file matches, it returns the
 * URI unchanged.
 */
package com.browserstack.utils;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;

import org.junit.Test;

public class UtilityMethodsTest {

    @Test
    public void findsTheFileThatEndsWithTheUriOrGivesTheUriBack() throws Exception {
        String root = Paths.get(".").toAbsolutePath().normalize().toString();
        assertEquals(root + "/src/test/resources/features/arithmetic.feature", UtilityMethods.findFileMatcher(root, "classpath:features/arithmetic.feature"));
        assertEquals("classpath:features/missing.feature", UtilityMethods.findFileMatcher(root, "classpath:features/missing.feature"));
    }
}
