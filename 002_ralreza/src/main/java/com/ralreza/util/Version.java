/*
 * Holds a parsed version's major and minor numbers alongside its trimmed original text. It loads
 * the running version once, when the class is initialized, from a properties file beside the
 * class.
 */
package com.ralreza.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A product version, major.minor[.more]. The running version comes from version.properties, which
 * the build fills in with the project's version.
 */
public final class Version {
    /**
     * This runs during class initialization, so a failure here surfaces as
     * ExceptionInInitializerError on the first use of Version.
     */
    private static final Version SYSTEM_VERSION = readSystemVersion();

    private final int _major;
    private final int _minor;
    private final String _text;

    private Version(final int major, final int minor, final String text) {
        _major = major;
        _minor = minor;
        _text = text;
    }

    /**
     * Throws IllegalArgumentException when the text does not start with major.minor numbers.
     */
    public static Version parse(final String text) {
        // Splits on dots and hyphens: "3.2-beta" gives major 3 and minor 2, while toString still
        // returns "3.2-beta". Input of "3" fails at parts[1], and null fails at parts[0].
        final String[] parts = text == null ? new String[0] : text.trim().split("[.-]");
        try {
            return new Version(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), text.trim());
        } catch (final ArrayIndexOutOfBoundsException | NumberFormatException e) {
            throw new IllegalArgumentException("Invalid version: " + text, e);
        }
    }

    public static Version getSystemVersion() {
        return SYSTEM_VERSION;
    }

    private static Version readSystemVersion() {
        try (InputStream stream = Version.class.getResourceAsStream("version.properties")) {
            final Properties properties = new Properties();
            properties.load(stream);
            return parse(properties.getProperty("version"));
        } catch (final IOException | NullPointerException e) {
            throw new IllegalStateException("version.properties is missing from the build", e);
        }
    }

    public int getMajor() {
        return _major;
    }

    public int getMinor() {
        return _minor;
    }

    @Override
    public String toString() {
        return _text;
    }
}
