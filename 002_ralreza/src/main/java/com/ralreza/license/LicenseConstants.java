/*
 * Holds shared license string constants, including UNLIMITED, which Feature compares against a
 * MAX_CONNECTIONS value, and one shared date formatter; the private constructor keeps the class
 * from being instantiated.
 */
package com.ralreza.license;

import java.text.SimpleDateFormat;

/**
 * Holder for general license constants
 */
public final class LicenseConstants {
    public static final String    ANY             = "any";
    public static final String    APPLIANCE       = "appliance";
    public static final String    CORES           = "cores";
    public static final String    MEMORY          = "memory";
    public static final String    CPUS            = "cpus";
    public static final String    EXPIRATION_DATE = "expiration-date";
    public static final String    FEATURE         = "feature";
    public static final String    FEATURES        = "features";
    public static final String    ID              = "id";
    public static final String    ISSUER          = "issuer";
    public static final String    LICENSE         = "license";
    public static final String    LICENSE_TYPE    = "license-type";
    /**
     * Unlike its neighbours this is a version value rather than a name.
     */
    public static final String    LICENSE_VERSION = "1.0";
    public static final String    LICENSEE        = "licensee";
    public static final String    NAME            = "name";
    public static final String    OS              = "os";
    public static final String    PLATFORM        = "platform";
    public static final String    PRODUCT         = "product";
    public static final String    SERIAL_NUMBER   = "serial-number";
    public static final String    TYPE            = "type";
    public static final String    UNLIMITED       = "unlimited";
    public static final String    VALUE           = "value";
    public static final String    VERSION         = "version";
    /**
     * One SimpleDateFormat shared by all callers and not thread-safe; License.getFormattedDate and
     * License.parse synchronize on this instance, and any new user must do the same. The pattern
     * keeps only the day, so two dates on the same day format alike, which License.equals relies
     * on.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    private LicenseConstants() {
    }
}
