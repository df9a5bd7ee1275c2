package com.ralreza.license;

/**
 * The license has expired, or was issued for another version of the product.
 */
public class LicenseExpiredException extends LicenseException {
    public LicenseExpiredException(final String message) {
        super(message);
    }
}
