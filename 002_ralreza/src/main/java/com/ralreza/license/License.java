package com.ralreza.license;

import com.ralreza.annotation.Obfuscation;
import com.ralreza.util.ObjectUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.EnumMap;

/**
 * A representation of an ASE License. Will be serialized to and from an XML format. This license contains the following
 * information
 * <ul>
 * <li>signatureId - Signature id, used to ease verification and revocation processes</li>
 * <li>id - ID of the client</li>
 * <li>idType - type of ID</li>
 * <li>licenseType - type of license (e.g., Full, DR)</li>
 * <li>licensee - the licensee</li>
 * <li>issuer - the issuer of this license</li>
 * <li>expirationDate - expiration date of this key</li>
 * <li>version - version number of xwall used for this license</li>
 * <li>product - an instance of the {@link Product} class</li>
 * <li>platform - The platform associated with this license</li>
 * <li>cpus - number of CPUs permitted to run under this license</li>
 * <li>cores - number of cores permitted to run under this license</li>
 * <li>serialNumber - if set, this is the xwall serial number</li>
 * <li>maxMemory - maximum permitted memory covered by the license</li>
 * <li>features available</li>
 * </ul>
 */
@Obfuscation
public final class License implements Cloneable {
    /**
     * The signature id and license type have no default and stay null until set. Cores and max
     * memory start at 0.
     */
    private String _signatureId;
    private String _id = "";
    private IdType _idType = IdType.NONE;
    /**
     * Defaults to the moment of construction, so a new license expires today unless a date is set.
     */
    private Date _expirationDate = new Date();
    private String _issuer = "";
    private String _licensee = "";
    private String _version = "";
    private Product _product = null;
    private String _platform = "";
    private int _cpus = 0;
    private int _cores;
    private String _serialNumber = "";
    /**
     * Each present key maps to that feature's value from the license, and a feature without a
     * value holds an empty string.
     */
    private EnumMap<Feature, String> _features = new EnumMap<>(Feature.class);
    private LicenseType _licenseType;
    private long _maxMemory;

    /**
     * Construct an ASE license
     */
    public License() {
    }

    public final String getId() {
        return _id;
    }

    public final void setId(final String id) {
        _id = id;
    }

    public final Date getExpirationDate() {
        return _expirationDate;
    }

    public final void setExpirationDate(final Date expirationDate) {
        _expirationDate = expirationDate;
    }

    public final String getIssuer() {
        return _issuer;
    }

    public final void setIssuer(final String issuer) {
        _issuer = issuer;
    }

    public final String getLicensee() {
        return _licensee;
    }

    public final void setLicensee(final String licensee) {
        _licensee = licensee;
    }

    public final String getVersion() {
        return _version;
    }

    public final void setVersion(final String version) {
        _version = version;
    }

    public final Product getProduct() {
        return _product;
    }

    public final void setProduct(final Product product) {
        _product = product;
    }

    public final int getCpus() {
        return _cpus;
    }

    public final void setCpus(final int cpus) {
        _cpus = cpus;
    }

    public int getCores() {
        return _cores;
    }

    public void setCores(final int cores) {
        _cores = cores;
    }

    /**
     * Returns the live map, so changes made through it alter this license. setFeatures likewise
     * keeps the given reference.
     */
    public final EnumMap<Feature, String> getFeatures() {
        return _features;
    }

    public final void setFeatures(final EnumMap<Feature, String> mappedFeatures) {
        _features = mappedFeatures;
    }

    public final String getPlatform() {
        return _platform;
    }

    public final void setPlatform(final String platform) {
        _platform = platform;
    }

    public final IdType getIdType() {
        return _idType;
    }

    public final void setIdType(final IdType idType) {
        _idType = idType;
    }

    public final String getSerialNumber() {
        return _serialNumber;
    }

    public final void setSerialNumber(final String serialNumber) {
        _serialNumber = serialNumber;
    }

    public String getSignatureId() {
        return _signatureId;
    }

    public void setSignatureId(final String signatureId) {
        _signatureId = signatureId;
    }

    public LicenseType getLicenseType() {
        return _licenseType;
    }

    /**
     * Is false when the license type is unset.
     */
    public boolean useDrServer() {
        return _licenseType == LicenseType.DR;
    }

    public void setLicenseType(final LicenseType licenseType) {
        _licenseType = licenseType;
    }

    public long getMaxMemory() {
        return _maxMemory;
    }

    public void setMaxMemory(final long maxMemory) {
        _maxMemory = maxMemory;
    }

    @Override
    public String toString() {
        return "License{" +
                "_signatureId='" + _signatureId + '\'' +
                ", _id='" + _id + '\'' +
                ", _idType=" + _idType +
                ", _licenseType='" + _licenseType + '\'' +
                ", _expirationDate=" + _expirationDate +
                ", _issuer='" + _issuer + '\'' +
                ", _licensee='" + _licensee + '\'' +
                ", _version='" + _version + '\'' +
                ", _product=" + _product +
                ", _platform='" + _platform + '\'' +
                ", _cpus=" + _cpus +
                ", _cores=" + _cores +
                ", _maxMemory=" + _maxMemory +
                ", _serialNumber='" + _serialNumber + '\'' +
                ", _features=" + _features +
                '}';
    }

    /**
     * This will do a deep clone for the feature list
     */
    @Override
    public final License clone() {
        // super.clone copies fields shallowly. The mutable Date and EnumMap are copied so the
        // clone cannot change this license's date or features, while other references such as the
        // product are shared.
        try {
            final License licClone = (License) super.clone();
            if (_expirationDate != null) {
                licClone.setExpirationDate((Date) _expirationDate.clone());
            }
            if (_features != null) {
                licClone.setFeatures(new EnumMap<>(_features));
            }
            return licClone;
        } catch (final CloneNotSupportedException e) {
            // Cannot happen because the class implements Cloneable; it is wrapped only to satisfy
            // the checked signature.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Compare another object to this license. If it succeeds then all of the fields of the license between
     * this one and the given object must be equal. The only exception is that the formatted version of the
     * expiration date is compared. This means that both expirations will have been formatted to the same
     * precision. If they do not match then the two licenses are not the same.
     *
     * @param obj the object to compare this license to
     * @return true if and only if each compared field (the expiration field in formatted form) between this
     * and the obj match; otherwise false
     */
    @Override
    public boolean equals(final Object obj) {
        // Licensee and signature id are not compared. Expiration is compared as a yyyy-MM-dd
        // string, so 09:00 and 17:30 on the same day count as equal.
        if (this == obj) {
            return true;
        }
        if (obj instanceof License) {
            final License l = (License) obj;
            return ObjectUtil.equals(_id, l._id) &&
                    ObjectUtil.equals(_idType, l._idType) &&
                    ObjectUtil.equals(getFormattedDate(_expirationDate), getFormattedDate(l._expirationDate)) &&
                    ObjectUtil.equals(_issuer, l._issuer) &&
                    ObjectUtil.equals(_version, l._version) &&
                    ObjectUtil.equals(_product, l._product) &&
                    ObjectUtil.equals(_platform, l._platform) &&
                    ObjectUtil.equals(_licenseType, l._licenseType) &&
                    ObjectUtil.equals(_cpus, l._cpus) &&
                    ObjectUtil.equals(_cores, l._cores) &&
                    ObjectUtil.equals(_serialNumber, l._serialNumber) &&
                    ObjectUtil.equals(_maxMemory, l._maxMemory) &&
                    (_features == null ? null == l._features : _features.equals(l._features));
        }
        return false;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Performs a formatted date lookup on the licenses expiration date. This is done to determine the day that represents the
     * licenses expiration.
     *
     * @param date the date to format in the default SimpleDateFormatter format
     * @return the string representation of the date.
     */
    public static String getFormattedDate(final Date date) {

        final String formattedDate;

        // Two null dates therefore compare equal in equals, but a null date never matches a set
        // one.
        if (date == null) {
            formattedDate = "N/A";
        } else {
            //SimpleDateFormat isn't threadsafe
            synchronized (LicenseConstants.DATE_FORMAT) {
                formattedDate = LicenseConstants.DATE_FORMAT.format(date);
            }
        }

        return formattedDate;
    }

    /**
     * Throws ParseException when the text does not begin with a date in the shared format. The
     * result is midnight in the JVM's default time zone, and because SimpleDateFormat is lenient
     * by default, out-of-range fields roll over instead of failing.
     */
    public static Date parse(final String formattedDate) throws ParseException {
        //SimpleDateFormat isn't threadsafe
        final Date parse;
        synchronized (LicenseConstants.DATE_FORMAT) {
            parse = LicenseConstants.DATE_FORMAT.parse(formattedDate);
        }
        return parse;
    }
}
