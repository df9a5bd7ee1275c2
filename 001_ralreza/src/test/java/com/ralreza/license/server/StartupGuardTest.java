package com.ralreza.license.server;

import com.ralreza.license.LicenseType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

/**
 * A second server on the same work folder, or a server whose licenses were issued for another
 * system identifier, stops at start-up.
 */
public class StartupGuardTest {

    private static String startAnotherServer(Path workPath) throws Exception {
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), TestServer.class.getName(), workPath.toString())
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Assert.assertTrue(process.waitFor(2, TimeUnit.MINUTES));
        Assert.assertEquals(output, 255, process.exitValue());
        return output;
    }

    @Test
    public void aSecondInstanceAndAMovedServerAreStopped() throws Exception {
        TestServer.start();
        TestServer.addLicense("1", LicenseType.FULL);
        Path workPath = Paths.get(System.getProperty("licenseServer.workPath"));
        Assert.assertTrue(startAnotherServer(workPath).contains("More than one instance of the LicenseServer detected"));

        // The work folder is part of the system identifier, so a copy of the database elsewhere
        // holds a license issued for another identifier.
        Path moved = Files.createTempDirectory("moved-license-server");
        Files.createDirectories(moved.resolve("db"));
        try (var files = Files.list(workPath.resolve("db"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (!file.toString().endsWith(".lck")) {
                    Files.copy(file, moved.resolve("db").resolve(file.getFileName()));
                }
            }
        }
        Assert.assertTrue(startAnotherServer(moved).contains("Licence Server has been moved"));
    }
}
