/*
 * Tapestry component that confirms and performs deletion of one license given by id. The license
 * is loaded at render and persisted in the session, so the later delete event acts on the same
 * record, while cancel bubbles a "canceled" event to the container. A constraint violation on
 * delete shows an error alert and keeps the current page; otherwise persisted state is discarded
 * and the user is sent to LicensesStatus.
 */
package com.ralreza.license.server.components;

import com.ralreza.license.server.entities.License;
import com.ralreza.license.server.pages.LicensesStatus;
import com.ralreza.license.server.services.LicenseService;

import javax.inject.Inject;

import org.apache.tapestry5.ComponentResources;
import org.apache.tapestry5.alerts.AlertManager;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Parameter;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.commons.Messages;
import org.hibernate.exception.ConstraintViolationException;

public class Delete {

    @Parameter(required = true)
    @Property
    private String _licenseId;

    @Inject
    private ComponentResources componentResources;

    @Inject
    private LicenseService _licenseService;

    @Inject
    private AlertManager alertManager;

    @Inject
    private Messages _messages;

    @Persist
    private License _license;

    @SetupRender
    void setupRender() {
        _license = _licenseService.getLicense(_licenseId);
    }

    @OnEvent("cancel")
    boolean onCancel() {
        componentResources.triggerEvent("canceled", null, null);
        return true;
    }

    @OnEvent("delete")
    Object onDelete() {
        if (_license != null) {
            try {
                // Reloads the license by id through the service instead of deleting the
                // session-held instance directly.
                License l = _licenseService.getLicense(_license.getLicenseId());
                _licenseService.deleteLicense(l);
            } catch (ConstraintViolationException e) {
                alertManager.error(_messages.get("delete.error"));
                return null; // return page
            }
        }
        // Clears the persisted license so a later render loads it again.
        componentResources.discardPersistentFieldChanges();
        return LicensesStatus.class;
    }
}
