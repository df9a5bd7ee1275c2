/*
 * Lists every licensable feature and the data each one carries: a numeric id, the name a license
 * file uses for it, a display mode, whether it is supported under FIPS, and a resource key for its
 * message. Code reading a license maps a feature name to a constant through getByName. It can then
 * ask that constant how to show it: isMarketable and isDisplayable defer to its DisplayMode, and
 * getDisplayString formats its message from the logging resource bundle, adding an argument built
 * from the license value for MAX_CONNECTIONS and LOCALIZATION only.
 */
package com.ralreza.license;

import com.ralreza.util.LocalizableEnum;
import com.ralreza.util.Localization;
import com.ralreza.util.ObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Enumeration of the various features an xwall entitlement can support.
 *
 */
public enum Feature implements LocalizableEnum<Feature> {
    /**
     * Constructor arguments in order are id, license-file name, display mode, FIPS support and
     * message key; each message key is the constant name prefixed with LICENSE_FEATURE_.
     */
    XML(0, "xml", DisplayMode.MARKETABLE, true, "LICENSE_FEATURE_XML"),
    WSDL(1, "wsdl", DisplayMode.MARKETABLE, true, "LICENSE_FEATURE_WSDL"),
    XML_SECURITY(2, "xml-security", DisplayMode.MARKETABLE, true, "LICENSE_FEATURE_XML_SECURITY"),
    SSL(3, "ssl", DisplayMode.MARKETABLE, true, "LICENSE_FEATURE_SSL"),
    HTTP(4, "http", DisplayMode.MARKETABLE, true, "LICENSE_FEATURE_HTTP"),
    FTP_PGP(5, "ftp-pgp", DisplayMode.MARKETABLE, false, "LICENSE_FEATURE_FTP_PGP"),
    SFTP(6, "sftp", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_SFTP"),
    TIBCO_EMS(7, "tibco-ems", DisplayMode.MARKETABLE, false, "LICENSE_FEATURE_TIBCO_EMS"),
    WEBSPHERE_MQ(8, "websphere-mq", DisplayMode.MARKETABLE, false, "LICENSE_FEATURE_WEBSPHERE_MQ"),
    SMTP(9, "smtp", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_SMTP"),
    ARCHIVING(10, "archiving", DisplayMode.MARKETABLE, true, "LICENSE_FEATURE_ARCHIVING"),
    IDP(11, "idp", DisplayMode.MARKETABLE, true, "LICENSE_FEATURE_IDP"),
    TRANSFORMATION(12, "transformation", DisplayMode.MARKETABLE, true, "LICENSE_FEATURE_TRANSFORMATION"),
    VALIDATION(13, "validation", DisplayMode.MARKETABLE, true, "LICENSE_FEATURE_VALIDATION"),
    /**
     * Its license value is a connection count or the word in LicenseConstants.UNLIMITED, which
     * getDisplayString turns into the message argument.
     */
    MAX_CONNECTIONS(14, "max-connections", DisplayMode.MARKETABLE, true, "LICENSE_FEATURE_MAX_CONNECTIONS"),
    FIPS(15, "fips", DisplayMode.VISIBLE, true, "LICENSE_FEATURE_FIPS"),
    KERBEROS(16, "kerberos", DisplayMode.MARKETABLE, false, "LICENSE_FEATURE_KERBEROS"),
    SITEMINDER(17, "siteminder", DisplayMode.MARKETABLE, false, "LICENSE_FEATURE_SITEMINDER"),
    /**
     * The license-file name differs from the constant name, as it does for CLAM_AV, SUN_AUTH and
     * PORTAL_API, so lookups must use getByName with the file name; valueOf("webseal") would throw
     * IllegalArgumentException.
     */
    TIVOLI(18, "webseal", DisplayMode.MARKETABLE, false, "LICENSE_FEATURE_TIVOLI"),
    ORACLE_AM(19, "oracle-am", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_ORACLE_AM"),
    CLAM_AV(20, "clam", DisplayMode.MARKETABLE, false, "LICENSE_FEATURE_CLAM_AV"),
    CORESV(21, "coresv", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_CORESV"),
    SOAP_AUTH(22, "soap-auth", DisplayMode.MARKETABLE, false, "LICENSE_FEATURE_SOAP_AUTH"),
    STS(23, "sts", DisplayMode.MARKETABLE, false, "LICENSE_FEATURE_STS"),
    SUN_MQ(24, "sun-mq", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_SUN_MQ"),
    SUN_AUTH(25, "sunauth", DisplayMode.MARKETABLE, false, "LICENSE_FEATURE_SUN_AUTH"),
    BEA_WEBLOGIC(26, "bea-weblogic", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_BEA_WEBLOGIC"),
    JBOSS(27, "jboss", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_JBOSS"),
    HTML_POLICIES(28, "html-policies", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_HTML_POLICIES"),
    WSRM(29, "wsrm", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_WSRM"),
    REST_AUTH(30, "rest-auth", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_REST_AUTH"),
    WS_SECURE_CONVERSATION(31, "ws-secure-conversation", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_WS_SECURE_CONVERSATION"),
    CNIPA(32, "cnipa", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_CNIPA"),
    AS2(33, "as2", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_AS2"),
    /**
     * Id 34 is not assigned, so from here on a constant's id is one more than its ordinal() and
     * the two cannot be used interchangeably.
     */
    CLOUD(35, "cloud", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_CLOUD"),
    WAF(36, "waf", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_WAF"),
    XACML(37, "xacml", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_XACML"),
    WSDL_API(38, "wsdl-api", DisplayMode.HIDDEN, false, "LICENSE_FEATURE_WSDL_API"),
    MONITORING(39, "monitoring", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_MONITORING"),
    TESTER(40, "tester", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_TESTER"),
    TAM(41, "tam", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_TAM"),
    ICAP(42, "icap", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_ICAP"),
    FIREWALL(43, "firewall", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_FIREWALL"),
    RSA_SECURID(44, "rsa-securid", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_RSA_SECURID"),
    ACTIVE_MQ(45, "active-mq", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_ACTIVE_MQ"),
    AMQP(46, "amqp", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_AMQP"),
    /**
     * Its license value is a string of language tags, which getDisplayString expands into locale
     * display names.
     */
    LOCALIZATION(47, "localization", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_LOCALIZATION"),
    COMMAND_CENTER(48, "command-center", DisplayMode.HIDDEN, false, "LICENSE_FEATURE_COMMAND_CENTER"),
    CACHE(49, "cache", DisplayMode.VISIBLE, true, "LICENSE_FEATURE_CACHE"),
    SENTRY_AUTH(50, "sentry-auth", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_SENTRY_AUTH"),
    CUSTOM_AUTH(51, "custom-auth", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_CUSTOM_AUTH"),
    OAUTH(52, "oauth", DisplayMode.MARKETABLE, false, "LICENSE_FEATURE_OAUTH"),
    NFS(53, "nfs", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_NFS"),
    REST_API(54, "rest-api", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_REST_API"),
    ZIP(55, "zip", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_ZIP"),
    HTTP_PROXY_POLICIES(56, "http-proxy-policies", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_HTTP_PROXY_POLICIES"),
    SOLACE(57, "solace", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_SOLACE"),
    SPECTRUM(58, "spectrum", DisplayMode.HIDDEN, false, "LICENSE_FEATURE_SPECTRUM"),
    AMQP10(59, "amqp10", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_AMQP10"),
    LC_AVAILABLE(60, "lc-available", DisplayMode.HIDDEN, false, "LICENSE_FEATURE_LC_AVAILABLE"),
    PORTAL_API(61, "dev-portal", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_PORTAL_API"),
    BANKLINE(62, "bankline", DisplayMode.VISIBLE, false, "LICENSE_FEATURE_BANKLINE"),
    OPEN_API(63, "open-api", DisplayMode.HIDDEN, false, "LICENSE_FEATURE_OPEN_API"),
    ;

    /**
     * Compares every constant's name with the argument through ObjectUtil.equals and does not stop
     * at a match, so a later duplicate would win; the listed names are all distinct. Returns null
     * when nothing matches, e.g. for "TIVOLI", whose file name is "webseal".
     */
    public static final Feature getByName(final String name) {
        Feature cachedFeature = null;
        for (final Feature feature : Feature.values()) {
            if (ObjectUtil.equals(feature.getName(), name)) {
                cachedFeature = feature;
            }
        }

        return cachedFeature;
    }

    /**
     * Package-private and holding 16 constants; as a static field it is set only after all
     * constants are built, so the constructor must not read it.
     */
    static final EnumSet<Feature> NON_BASE_SENTRY_FEATURES = EnumSet.of(HTML_POLICIES,
            WS_SECURE_CONVERSATION, CNIPA, MONITORING, FIREWALL, LOCALIZATION, COMMAND_CENTER,
            ZIP, NFS, CORESV, WSRM, XACML, HTTP_PROXY_POLICIES, SPECTRUM, WSDL_API, BANKLINE);
    private final String _name;
    private final int _id;
    /**
     * Five constants (WSDL_API, COMMAND_CENTER, SPECTRUM, LC_AVAILABLE, OPEN_API) use HIDDEN.
     */
    private final DisplayMode _displayMode;
    private final boolean _fipsSupported;
    private final String _messageKey;

    Feature(final int id, final String name, final DisplayMode display, final boolean fipsSupported,
            final String messageKey) {
        _id = id;
        _name = name;
        _displayMode = display;
        _fipsSupported = fipsSupported;
        _messageKey = messageKey;
    }

    public final String getName() {
        return _name;
    }

    public final boolean isMarketable() {
        return _displayMode.isMarketable();
    }

    public final boolean isDisplayable() {
        return _displayMode.isDisplayable();
    }

    public final boolean isFipsSupported() {
        return _fipsSupported;
    }

    /**
     * Given the literal string from a feature that came from a licensing file, (not a id, but the name of the feature, as read
     * from the license) will return the display string that will be on xwall configured to that feature.
     *
     * @param value the string that came as the feature from a licensing file
     * @return the display string for the xwall that will be in the license
     */
    public final String getDisplayString(final String value) {
        final String argument;
        // Only these two features turn the license value into an argument; every other constant
        // formats its message with "" and ignores the value.
        if (ObjectUtil.equals(MAX_CONNECTIONS, this)) {
            argument = getNumberOfConnections(value);
        } else if (ObjectUtil.equals(LOCALIZATION, this)) {
            // The locale display names are joined into one string by StringUtils.toString.
            argument = StringUtils.toString(getLocalDisplayNames(value));
        } else {
            argument = "";
        }

        // E.g. MAX_CONNECTIONS with value "25" formats LICENSE_FEATURE_MAX_CONNECTIONS with "25";
        // with "unlimited" the argument is the localized text of
        // LICENSE_FEATURE_MAX_CONNECTIONS_UNLIMITED.
        return ResourceBundleWrapper.LOGGING.getString(getMessageKey(), argument);
    }

    /**
     * Parses the value into a map from language tag to Locale and returns one display name per
     * entry, rendered in Localization.DEFAULT_LOCALE, in the map's iteration order.
     */
    private List<String> getLocalDisplayNames(final String value) {

        final List<String> localeDisplayNames = new ArrayList<>();

        final Map<String, Locale> languageTagToLocale = Localization.getLocalesFromLanguageTagsString(value);

        for (final Map.Entry<String, Locale> entry : languageTagToLocale.entrySet()) {
            localeDisplayNames.add(entry.getValue().getDisplayName(Localization.DEFAULT_LOCALE));
        }

        return localeDisplayNames;
    }

    /**
     * A null value gives "". A value exactly equal to LicenseConstants.UNLIMITED gives the
     * localized unlimited text; the match is case-sensitive, so "Unlimited" passes through as is.
     * Any other value is returned unchanged, with no check that it is numeric.
     */
    private String getNumberOfConnections(final String value) {
        String numConnections;
        if (value == null) {
            numConnections = "";
        } else if (LicenseConstants.UNLIMITED.equals(value)) {
            numConnections = ResourceBundleWrapper.LOGGING.getString("LICENSE_FEATURE_MAX_CONNECTIONS_UNLIMITED");
        } else {
            numConnections = value;
        }
        return numConnections;
    }

    @Override
    public int getId() {
        return _id;
    }

    @Override
    public String getMessageKey() {
        return _messageKey;
    }
}
