/*
 * Stores one license as a row in the licenses table, with summary columns next to the raw license
 * document bytes. The copy constructor fills the summary columns from an already parsed
 * com.ralreza.license.License, and asLicense goes the other way by parsing the stored bytes again.
 * The constructor never sets the bytes, so setLicense must be called before asLicense can return
 * anything. The settings row is linked one-to-one and is saved and removed along with the license.
 */
package com.ralreza.license.server.entities;

import com.ralreza.license.Feature;
import com.ralreza.license.LicenseException;
import com.ralreza.license.LicenseType;
import com.ralreza.license.XmlLicenseReader;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.EnumMap;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry5.beaneditor.NonVisual;
import org.hibernate.annotations.NaturalId;

@Entity
@Table(name = "licenses")
@NamedQueries({
        // The queries bind the parameters licenseId and licenseType; callers look them up by the
        // two name constants below.
        @NamedQuery(name = License.GET_BY_LICENSE_ID, query = "SELECT license FROM License license WHERE license.licenseId = :licenseId"),
        @NamedQuery(name = License.GET_BY_LICENSE_TYPE,
                query = "SELECT license FROM License license WHERE license.licenseType = :licenseType")
})
public class License
{
    public static final String GET_BY_LICENSE_ID = "License.byLicenseId";
    public static final String GET_BY_LICENSE_TYPE = "License.byLicenseType";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @NonVisual
    private Long id;

    // licenseId and licenseType together form the natural id, and licenseId is also unique on its
    // own, up to 40 characters.
    @NaturalId
    @Column(nullable = false, unique = true, length = 40)
    private String licenseId;

    @Column(length = 16)
    private String productName;

    @Column(length = 8)
    private String version;

    @NaturalId
    @Column(length = 8)
    private LicenseType licenseType;

    // Holds the number taken from the LC_AVAILABLE feature; it stays 0 when that feature is absent
    // or not numeric.
    private int available;

    @Temporal(TemporalType.TIMESTAMP)
    private Date expiration;

    // With CascadeType.ALL, persisting, merging or removing a license does the same to its
    // settings row.
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_license_settings"))
    private LicenseSettings licenseSettings;

    // The raw license document, in a column sized for up to 8192 bytes; asLicense reads it back.
    @NonVisual
    @Column(length = 8192)
    private byte[] license;

    public License()
    {
    }

    public License(final com.ralreza.license.License license)
    {
        setLicenseId(license.getSignatureId());
        setProductName(license.getProduct().getName());
        setVersion(license.getVersion());
        setExpiration(license.getExpirationDate());
        final EnumMap<Feature, String> features = license.getFeatures();

        // Only a digits-only value is parsed, so "25" sets available to 25, while "-1" or
        // "unlimited" leaves it at 0.
        if (features.containsKey(Feature.LC_AVAILABLE))
        {
            final String available = features.get(Feature.LC_AVAILABLE);
            if (StringUtils.isNumeric(available))
            {
                setAvailable(Integer.parseInt(available));
            }
        }
        setLicenseType(license.getLicenseType());
    }

    public String getLicenseId()
    {
        return licenseId;
    }

    public void setLicenseId(final String licenseId)
    {
        this.licenseId = licenseId;
    }

    public String getProductName()
    {
        return productName;
    }

    public void setProductName(final String productName)
    {
        this.productName = productName;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(final String version)
    {
        this.version = version;
    }

    public LicenseType getLicenseType()
    {
        return licenseType;
    }

    public void setLicenseType(final LicenseType licenseType)
    {
        this.licenseType = licenseType;
    }

    public int getAvailable()
    {
        return available;
    }

    public void setAvailable(final int available)
    {
        this.available = available;
    }

    public Date getExpiration()
    {
        return expiration;
    }

    public void setExpiration(final Date expiration)
    {
        this.expiration = expiration;
    }

    public byte[] getLicense()
    {
        return license;
    }

    // Builds a new XmlLicenseReader on each call and parses the stored bytes. It throws
    // LicenseException when they cannot be read as a license.
    @NonVisual
    public com.ralreza.license.License asLicense() throws LicenseException
    {
        final XmlLicenseReader xmlLicenseReader = new XmlLicenseReader();
        return xmlLicenseReader.read(new ByteArrayInputStream(getLicense()));
    }

    public void setLicense(final byte[] license)
    {
        this.license = license;
    }

    public LicenseSettings getLicenseSettings()
    {
        return licenseSettings;
    }

    public void setLicenseSettings(final LicenseSettings licenseSettings)
    {
        this.licenseSettings = licenseSettings;
    }

    // True only when expiration is strictly before the current time, so a license expiring at this
    // exact moment is not yet expired. Expiration must be set first.
    @NonVisual
    public boolean isExpired()
    {
        return expiration.before(new Date());
    }

    // Leaves out available, the settings and the document bytes, so the text stays short.
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("License{");
        sb.append("id=").append(id);
        sb.append(", licenseId='").append(licenseId).append('\'');
        sb.append(", productName='").append(productName).append('\'');
        sb.append(", version='").append(version).append('\'');
        sb.append(", licenseType='").append(licenseType).append('\'');
        sb.append(", expiration=").append(expiration);
        sb.append('}');
        return sb.toString();
    }
}
