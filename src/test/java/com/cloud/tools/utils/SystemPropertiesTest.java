/*
 * Checks that SystemProperties reads url.properties from the classpath. It covers the shipped
 * zookeeper.url, null for an unknown key, and a copy found in a directory whose path contains a
 * space.
 */
package com.cloud.tools.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SystemPropertiesTest {

    @TempDir
    File dir;

    @Test
    void readsTheShippedSettingAndNullForAnUnknownKey() throws Exception {
        assertEquals("127.0.0.1:2181", SystemProperties.getInstance().getPropertie("zookeeper.url"));
        assertNull(SystemProperties.getInstance().getPropertie("no.such.key"));

        // url.properties 所在目录带空格，如 C:\Program Files\Tomcat
        File classes = new File(dir, "Program Files");
        classes.mkdirs();
        Files.write(new File(classes, "url.properties").toPath(), "zookeeper.url=localhost:2181".getBytes(StandardCharsets.UTF_8));
        // With a null parent the loader sees only these locations and the JDK. SystemProperties
        // therefore loads afresh with its own singleton and reads the new file. The LogManager jar
        // is listed so log4j still resolves.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{classes.toURI().toURL(),
                SystemProperties.class.getProtectionDomain().getCodeSource().getLocation(),
                LogManager.class.getProtectionDomain().getCodeSource().getLocation()}, null)) {
            // This Class is distinct from the test's own SystemProperties, so it is reached
            // through reflection.
            Class<?> type = loader.loadClass(SystemProperties.class.getName());
            Object instance = type.getMethod("getInstance").invoke(null);
            assertEquals("localhost:2181", type.getMethod("getPropertie", String.class).invoke(instance, "zookeeper.url"));
        }
    }
}
