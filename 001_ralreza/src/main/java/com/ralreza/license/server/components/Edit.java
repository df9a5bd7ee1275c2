/*
 * Tapestry component that edits the settings of one license, given by id, through a form inside an
 * Ajax zone. Setup loads the license, attaches an empty LicenseSettings when none exists, and
 * persists both so the form submission updates the same objects. Field validators check the IP
 * address list and the duration. Failure re-renders the zone on Ajax requests, while success saves
 * the license, clears persisted state and goes to LicensesStatus.
 */
package com.ralreza.license.server.components;

import com.ralreza.license.server.entities.License;
import com.ralreza.license.server.entities.LicenseSettings;
import com.ralreza.license.server.pages.LicensesStatus;
import com.ralreza.license.server.services.LicenseService;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.IpAcl;
import com.ralreza.util.StringUtils;

import org.apache.tapestry5.ComponentResources;
import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.InjectComponent;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Parameter;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.commons.Messages;
import org.apache.tapestry5.corelib.components.Checkbox;
import org.apache.tapestry5.corelib.components.Form;
import org.apache.tapestry5.corelib.components.Radio;
import org.apache.tapestry5.corelib.components.TextArea;
import org.apache.tapestry5.corelib.components.TextField;
import org.apache.tapestry5.corelib.components.Zone;
import org.apache.tapestry5.http.services.Request;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.services.ajax.AjaxResponseRenderer;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;

public class Edit {

    @Parameter(required = true)
    @Property
    private String _licenseId;

    @InjectComponent
    private Checkbox _restrictAccess;

    @InjectComponent
    private TextArea _ipAddresses;

    @InjectComponent
    private TextField _duration;

    @InjectComponent
    private Radio _allow;

    @InjectComponent
    private Radio _deny;

    @Inject
    private JavaScriptSupport _javaScriptSupport;

    @Inject
    private LicenseService _licenseService;

    @Persist
    @Property
    private License _license;

    @Property
    @Persist
    private LicenseSettings _licenseSettings;

    @Inject
    private ComponentResources _componentResources;

    @InjectComponent("editLicenseSettings")
    private Form _form;

    @Inject
    private Messages _messages;

    @Inject
    private Request _request;

    @InjectComponent
    private Zone _formZone;

    @Inject
    private AjaxResponseRenderer _ajaxResponseRenderer;

    @SetupRender
    void setupRender() {
        _license = _licenseService.getLicense(_licenseId);
        if (_license == null) {
            // Records a form-level error instead of throwing, so the component still renders and
            // shows the message.
            _form.recordError(_messages.get("noLicense"));
        }
        else {
            LicenseSettings ls = _license.getLicenseSettings();
            if (ls == null) {
                // Gives the license a fresh settings object when it has none, then reads the
                // settings back through the license.
                _license.setLicenseSettings(new LicenseSettings());
            }
            _licenseSettings = _license.getLicenseSettings();
        }
    }

    @AfterRender
    public void afterRender() {
        // Loads the fs/toggle-enable module with the checkbox client id and a comma-joined list of
        // the IP textarea, allow radio and deny radio client ids.
        _javaScriptSupport.require("fs/toggle-enable").with(_restrictAccess.getClientId(), _ipAddresses.getClientId() + "," + _allow.getClientId() + "," + _deny.getClientId());
    }

    @OnEvent("success")
    Object onSuccess() {
        // Saves the persisted license that the form edited, then discards persisted fields so the
        // next edit reloads from the service.
        _licenseService.updateLicense(_license);
        _componentResources.discardPersistentFieldChanges();
        return LicensesStatus.class;
    }

    @OnEvent("cancel")
    boolean onCancel() {
        _componentResources.triggerEvent("canceled", null, null);
        return true;
    }

    @OnEvent(value = "validate", component = "ipAddresses")
    void validateIpAddresses(String ipAddresses) {
        // An empty IP list is rejected as required; otherwise IpAcl parses the text and any
        // ValidationException message becomes the field error.
        if (StringUtils.isEmpty(ipAddresses)) {
            _form.recordError(_ipAddresses, _messages.get("required"));
        }
        else {
            try {
                IpAcl.getIpAcl(ipAddresses, false);
            }
            catch (ValidationException e) {
                _form.recordError(_ipAddresses, e.getMessage());
            }
        }
    }

    @OnEvent(value = "validate", component = "duration")
    void validateDuration(int duration) {
        // Accepts only 1 up to the default duration in minutes; if that default were one day, 1440
        // would pass while 0 and 1441 would fail.
        if (duration <= 0 || duration > LicenseSettings.DEFAULT_DURATION.toMinutes()) {
            _form.recordError(_duration, _messages.get("duration.error"));
        }
    }

    @OnEvent("failure")
    boolean onFailure() {
        // On Ajax submissions the zone is re-rendered so field errors appear without a full page
        // reload.
        if (_request.isXHR()) {
            _ajaxResponseRenderer.addRender(_formZone);
        }
        return true;
    }
}
