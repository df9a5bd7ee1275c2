/*
 * Imports a license file uploaded through the importLicense form. During validation the file is
 * parsed and checked by LicenseService, rejected if its signature id is already stored, and turned
 * into a License entity holding the raw file bytes and fresh LicenseSettings. On success that
 * entity is saved and the browser goes to LicensesStatus. An upload failure is kept as a flash
 * message and recorded on the form at the next render.
 */
package com.ralreza.license.server.pages;

import com.ralreza.license.LicenseException;
import com.ralreza.license.server.entities.License;
import com.ralreza.license.server.entities.LicenseSettings;
import com.ralreza.license.server.services.LicenseService;
import com.ralreza.license.server.services.SystemInfoService;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.io.IOUtils;
import org.apache.tapestry5.EventConstants;
import org.apache.tapestry5.PersistenceConstants;
import org.apache.tapestry5.annotations.Component;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.commons.Messages;
import org.apache.tapestry5.corelib.components.Form;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.upload.services.UploadedFile;

public class LicenseImport {

    @Inject
    private SystemInfoService systemInfoService;

    public String getSystemIdentifier() {
        return systemInfoService.getSystemIdentifier();
    }

    @Inject
    private
    @Property
    LicenseService licenseService;

    @Property
    private UploadedFile licenseFile;

    @Component(id = "importLicense")
    private Form form;

    @Inject
    private Messages messages;

    @Persist(PersistenceConstants.FLASH)
    @Property
    private String errorMessage;

    /**
     * Carries the entity built during validation to onSuccess, which saves it.
     */
    @Persist
    private License license;

    @SetupRender
    void setupRender() {
        // The flash errorMessage comes from onUploadException. It is set before a redirect, so it
        // is available only for the render that follows and becomes a form error there.
        if (errorMessage != null) {
            form.recordError(errorMessage);
        }
    }

    @OnEvent(value = EventConstants.VALIDATE, component = "importLicense")
    void onValidateFromImportLicense() {
        // Parsing is attempted only when the field checks passed, which covers the case where no
        // file was supplied.
        if (form.isValid()) {
            try (InputStream inputStream = licenseFile.getStream()) {

                /* Validate */
                com.ralreza.license.License readLicense = licenseService.readLicense(inputStream);
                // The service records any problems on the form's tracker, so the second isValid
                // check below reflects those results.
                licenseService.validateLicense(readLicense, form.getDefaultTracker());

                if (form.isValid()) {
                    // check if this license has been added already.
                    String licenseId = readLicense.getSignatureId();
                    License storedLicense = licenseService.getLicenseByLicenseId(licenseId);
                    if (storedLicense != null) {
                        // An error recorded here keeps the form invalid, so SUCCESS does not fire
                        // and the duplicate is never saved.
                        form.recordError(messages.format("licenseServer.loaded.error", licenseId));
                    }

                    // reopen the stream
                    try (InputStream idInputStream = licenseFile.getStream()) {
                        // readLicense has already read from the first stream, so the stored bytes
                        // are copied from a second stream of the same upload.
                        license = new License(readLicense);
                        license.setLicense(IOUtils.toByteArray(idInputStream));
                        LicenseSettings settings = new LicenseSettings();
                        license.setLicenseSettings(settings);
                    }
                }
            } catch (IOException | LicenseException exception) {
                // A failure to read or parse becomes a form error rather than an exception page.
                form.recordError(exception.getMessage());
            }
        }
    }

    @OnEvent(EventConstants.SUCCESS)
    Object onSuccess() {
        // Runs only when validation recorded no errors.
        licenseService.addLicense(license);
        return LicensesStatus.class;
    }

    @OnEvent("uploadException")
    Object onUploadException(FileUploadException fileUploadException) {
        errorMessage = messages.format("licenseImport.uploadException", fileUploadException.getMessage());
        // Returning this re-renders the import page, where setupRender turns the flash message
        // into a form error.
        return this;
    }


}
