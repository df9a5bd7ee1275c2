package com.ralreza.license;

/**
 * A license could not be read, installed or does not allow this server to run.
 */
public class LicenseException extends Exception {
    public LicenseException(final String message) {
        super(message);
    }

    public LicenseException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
