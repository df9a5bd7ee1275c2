package com.ralreza.license.server.services;

import com.ralreza.license.LicenseException;
import com.ralreza.license.LicenseType;
import com.ralreza.license.server.entities.License;

import java.io.InputStream;
import java.util.List;

import org.apache.tapestry5.ValidationTracker;

/**
 * The license files imported into this server.
 */
public interface LicenseService
{
    List<License> getLicenses();

    boolean hasLicenses();

    void addLicense(License license);

    License getLicenseByLicenseId(String licenseId);

    com.ralreza.license.License readLicense(InputStream inputStream) throws LicenseException;

    /**
     * Records on the tracker every reason why this server may not hold the license.
     */
    void validateLicense(com.ralreza.license.License license, ValidationTracker validationTracker);

    License getLicense(String licenseId);

    void updateLicense(License license);

    List<License> getLicensesByLicenseType(LicenseType licenseType);

    void deleteLicense(License license);
}
