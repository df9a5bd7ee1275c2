/*
 * Manages stored License entities and checks an uploaded license file before it is accepted.
 * readLicense parses the XML. validateLicense then records every problem on a ValidationTracker
 * instead of throwing: a wrong system identifier, a past expiration, a non-numeric available
 * count, a missing type, or a type that conflicts with licenses already stored. Lookups, updates
 * and deletes go straight to the persistent storage service.
 */
package com.ralreza.license.server.services.internal;

import com.ralreza.license.Feature;
import com.ralreza.license.LicenseException;
import com.ralreza.license.LicenseType;
import com.ralreza.license.XmlLicenseReader;
import com.ralreza.license.server.entities.License;
import com.ralreza.license.server.services.LicenseService;
import com.ralreza.license.server.services.PersistentStorageService;
import com.ralreza.license.server.services.SystemInfoService;

import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry5.ValidationTracker;
import org.apache.tapestry5.commons.Messages;
import org.apache.tapestry5.ioc.annotations.Inject;

public class LicenseServiceImpl implements LicenseService
{
    @Inject
    private SystemInfoService _systemInfoService;

    @Inject
    private Messages _messages;

    @Inject
    private PersistentStorageService _persistentStorageService;

    @Override
    public List<License> getLicenses()
    {
        return _persistentStorageService.list(License.class);
    }

    @Override
    public boolean hasLicenses()
    {
        return _persistentStorageService.hasEntries(License.class);
    }

    @Override
    public void addLicense(License license)
    {
        _persistentStorageService.create(license);
    }

    @Override
    public License getLicenseByLicenseId(String licenseId) {
        return _persistentStorageService.findUniqueWithNamedQuery("License.byLicenseId", QueryParameters.with("licenseId", licenseId).getParameters());
    }

    @Override
    public com.ralreza.license.License readLicense(InputStream inputStream) throws LicenseException
    {
        // A new reader is created for each call, so no parsing state is shared between requests.
        XmlLicenseReader licenseReader = new XmlLicenseReader();
        return licenseReader.read(inputStream);
    }

    @Override
    public void validateLicense(com.ralreza.license.License license, ValidationTracker validationTracker) {
        String id = license.getId();
        // The license must carry this machine's system identifier.
        if (!id.equals(_systemInfoService.getSystemIdentifier())) {
            validationTracker.recordError(_messages.format("licenseService.id.error", id));
        }

        Date expiration = license.getExpirationDate();
        Date now = new Date();
        if (expiration.before(now)) {
            validationTracker.recordError(_messages.format("licenseService.expired.error", expiration));
        }

        Map<Feature, String> features = license.getFeatures();
        String available = features.get(Feature.LC_AVAILABLE);

        // A missing value (null) or one with a sign or decimal point, such as "-1", fails this
        // check.
        if (!StringUtils.isNumeric(available)) {
            validationTracker.recordError(_messages.get("licenseServer.available.error"));
        }

        LicenseType licenseType = license.getLicenseType();
        if (licenseType != null) {

            // there is a special DR license type, DR could only be used when no other license types are present.
            // only a DR license type can be added if another DR license exists.
            List<com.ralreza.license.server.entities.License> licenses = getLicenses();
            // Each stored license is compared with the new type. Checking stops at the first
            // conflict, so only one type error is recorded.
            for (com.ralreza.license.server.entities.License temp : licenses) {
                LicenseType tempLicenseType = temp.getLicenseType();
                if (!licenseTypeValid(licenseType, tempLicenseType)) {
                    validationTracker.recordError(getLicenseTypeErrorMessage(licenseType));
                    return;
                }
            }

        } else {
            validationTracker.recordError(_messages.get("licenseServer.licenseType.error"));
        }
    }

    private String getLicenseTypeErrorMessage(LicenseType licenseType)
    {
        String key;
        // The message depends on the new license's type: one text when a DR license meets other
        // types, another when a non-DR license meets an existing DR.
        if (licenseType == LicenseType.DR) {
            key = "licenseServer.drLicenseType.error";
        }
        else {
            key = "licenseServer.drLicenseType.only.error";
        }

        return _messages.get(key);
    }

    /**
     * The same type is always allowed. A DR license conflicts with any other type. A non-DR
     * license conflicts only with DR. So DR with DR passes, and two different non-DR types pass.
     */
    private boolean licenseTypeValid(LicenseType licenseType, LicenseType tempLicenseType)
    {
        if (licenseType == tempLicenseType) {
            return true;
        }

        if (LicenseType.DR == licenseType) {
            return false;
        }

        return tempLicenseType != LicenseType.DR;
    }

    @Override
    public License getLicense(String licenseId) {
        // Same lookup as getLicenseByLicenseId, by the license's id string.
        return getLicenseByLicenseId(licenseId);
    }

    @Override
    public void updateLicense(License license) {
        _persistentStorageService.update(license);
    }

    @Override
    public List<License> getLicensesByLicenseType(LicenseType licenseType)
    {
        return _persistentStorageService.findWithNamedQuery("License.byLicenseType", QueryParameters.with("licenseType", licenseType).getParameters());
    }

    @Override
    public void deleteLicense(License license) {
        _persistentStorageService.delete(license);
    }

}
