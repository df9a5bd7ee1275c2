/*
 * Tapestry component that releases a license lease for the server given by serverUniqueId. Render
 * loads the lease and keeps it in the session. The user must type the license identifier, which
 * validation compares case-insensitively with the one SystemInfoService computes for the lease's
 * license and server. Only on a match does success delete the lease, clear persisted state and
 * return the LicensesStatus page; failures re-render the form zone on Ajax requests.
 */
package com.ralreza.license.server.components;

import com.ralreza.license.server.entities.LicenseLease;
import com.ralreza.license.server.pages.LicensesStatus;
import com.ralreza.license.server.services.LeaseService;
import com.ralreza.license.server.services.SystemInfoService;

import org.apache.tapestry5.ComponentResources;
import org.apache.tapestry5.annotations.Component;
import org.apache.tapestry5.annotations.InjectComponent;
import org.apache.tapestry5.annotations.InjectPage;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Parameter;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.commons.Messages;
import org.apache.tapestry5.corelib.components.Form;
import org.apache.tapestry5.corelib.components.TextField;
import org.apache.tapestry5.corelib.components.Zone;
import org.apache.tapestry5.http.services.Request;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.services.ajax.AjaxResponseRenderer;

public class Release {

    @Inject
    private LeaseService _leaseService;

    @Component(id = "releaseLicense")
    private Form form;

    @Property
    @Persist
    private LicenseLease _licenseLease;

    @Parameter(required = true)
    private String serverUniqueId;

    /**
     * Flash persistence keeps the message only until it is next read, where setupRender records it
     * as a form error.
     */
    @Persist("flash")
    @Property
    private String errorMessage;

    @Property
    private String identifier;

    @Inject
    private ComponentResources componentResources;

    @Inject
    private Messages _messages;

    @Inject
    private SystemInfoService _systemInfoService;

    @Inject
    private Request _request;

    @InjectComponent
    private Zone _formZone;

    @Inject
    private AjaxResponseRenderer _ajaxResponseRenderer;

    @InjectPage
    private LicensesStatus _licenseStatusPage;

    @InjectComponent
    private TextField _identifier;

    @SetupRender
    void setupRender() {
        if (errorMessage != null) {
            // read from flash
            form.recordError(errorMessage);
        }
        _licenseLease = _leaseService.getLease(serverUniqueId);
        if (_licenseLease == null) {
            // A missing lease is reported as a form error with the server id filled into the
            // message.
            form.recordError(_messages.format("error", serverUniqueId));
        }
    }

    @OnEvent(value = "validate", component = "releaseLicense")
    boolean onValidateFromReleaseLicense() {
        // Skips the identifier check when earlier validation has already failed.
        if (form.isValid()) {
            try {
                // Check that the identifiers match prior to deleting the lease
                String licenseId = _licenseLease.getLicense().getLicenseId();
                // Takes the server id from the lease itself; this local name hides the parameter
                // field.
                String serverUniqueId = _licenseLease.getServerUniqueId();
                String identifier = _systemInfoService.getLicenseIdentifier(licenseId, serverUniqueId);
                if (identifier == null) {
                    form.recordError(_identifier, _messages.get("noIdentifier"));
                }
                else if (!identifier.equalsIgnoreCase(this.identifier)) {
                    form.recordError(_identifier, _messages.get("noMatch"));
                }
            } catch (Exception e) {
                // Any exception, including a null lease or license, becomes a field error, so the
                // submission fails rather than deleting.
                form.recordError(_identifier, e.getMessage());
            }
        }
        return true;
    }

    @OnEvent("success")
    LicensesStatus onSuccess() {
        _leaseService.deleteLease(_licenseLease);
        componentResources.discardPersistentFieldChanges();
        return _licenseStatusPage;
    }

    @OnEvent("cancel")
    boolean onCancel() {
        componentResources.triggerEvent("canceled", null, null);
        return true;
    }

    @OnEvent("failure")
    boolean onFailure() {
        if (_request.isXHR()) {
            _ajaxResponseRenderer.addRender(_formZone);
        }
        return true;
    }
}
