/*
 * Shows every stored license and lease, and drives the release, edit and delete modals. Each
 * render first expires leases, then deletes licenses whose stored file fails validation, along
 * with their leases, and builds the display model for the license grid. The action events load the
 * chosen lease or license into page fields. For XHR requests they re-render only that modal's
 * zone. The canceled events hide the matching modal. With no licenses stored, the page redirects
 * to LicenseImport.
 */
package com.ralreza.license.server.pages;

import com.ralreza.license.LicenseException;
import com.ralreza.license.server.components.FsModal;
import com.ralreza.license.server.entities.License;
import com.ralreza.license.server.entities.LicenseLease;
import com.ralreza.license.server.services.AuthenticationService;
import com.ralreza.license.server.services.LeaseService;
import com.ralreza.license.server.services.LicenseService;

import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.tapestry5.EventConstants;
import org.apache.tapestry5.ValidationTrackerImpl;
import org.apache.tapestry5.annotations.InjectComponent;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.beanmodel.BeanModel;
import org.apache.tapestry5.beanmodel.services.BeanModelSource;
import org.apache.tapestry5.commons.Messages;
import org.apache.tapestry5.corelib.components.Zone;
import org.apache.tapestry5.http.services.Request;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.services.ajax.AjaxResponseRenderer;

public class LicensesStatus {

    public static final String DATE_TIME_PATTERN = "yyyy/MM/dd HH:mm a";
    /**
     * The formatter is shared by every instance and SimpleDateFormat is not thread-safe, so each
     * use below locks on it.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(DATE_TIME_PATTERN);

    @Property
    private List<License> _licenses;
    @Property
    private List<LicenseLease> _leases;

    @Inject
    private AuthenticationService _authenticationService;

    @Inject
    private LicenseService _licenseService;

    @Inject
    private LeaseService _leaseService;

    @InjectComponent("releaseModal")
    private FsModal _releaseModal;

    @InjectComponent("editModal")
    private FsModal _editModal;

    @InjectComponent("deleteModal")
    private FsModal _deleteModal;

    @Property
    private boolean _displayEditModal;

    @Property
    private boolean _displayDeleteModal;

    @Property
    private License _license;

    @Property
    private LicenseLease _lease;

    @Property
    private BeanModel<?> _model;

    @Inject
    private BeanModelSource _beanModelSource;

    @Inject
    private Messages _messages;

    @Property
    private String _serverUniqueId;

    @Property
    private String _licenseId;

    @Inject
    private AjaxResponseRenderer _ajaxResponseRenderer;

    @Inject
    private Request _request;

    @InjectComponent
    private Zone _editModalZone;

    @InjectComponent
    private Zone _deleteModalZone;

    @InjectComponent
    private Zone _releaseModalZone;

    @OnEvent(EventConstants.ACTIVATE)
    Object onActivate() {
        // Null renders this page; if no license is stored, the browser is redirected to the import
        // page.
        return _licenseService.hasLicenses() ? null : LicenseImport.class;
    }

    @SetupRender
    void setupRender() {
        _licenses = _licenseService.getLicenses();
        // Expiring before fetching means the lease list comes from the state left by the expiry
        // pass.
        _leaseService.expireLeases();
        _leases = _leaseService.getLeases();

        removeInvalidLicenses();

        _model = _beanModelSource.createDisplayModel(License.class, _messages);
        // These two columns stay visible but cannot be used to sort the grid.
        _model.get("productName").sortable(false);
        _model.get("version").sortable(false);
    }

    private void removeInvalidLicenses() {
        List<License> licenses = _licenseService.getLicenses();
        for (License license : licenses) {
            // A new tracker for each license keeps one license's errors from marking the next one
            // invalid.
            ValidationTrackerImpl validationTracker = new ValidationTrackerImpl();
            try {
                byte[] licenseBytes = license.getLicense();

                // no stored license file, nothing to validate
                if (licenseBytes == null) {
                    continue;
                }

                _licenseService.validateLicense(license.asLicense(), validationTracker);
                if (validationTracker.getHasErrors()) {
                    // Leases for the license are removed first, then the license itself.
                    _leaseService.deleteLeases(license.getLicenseId());
                    _licenseService.deleteLicense(license);
                }
            } catch (LicenseException exception) {
                // A license that throws while being checked is left in place, and the loop goes on
                // to the next one.
                exception.printStackTrace();
            }
        }
    }

    @OnEvent(component = "logout")
    Object logout() {
        _authenticationService.logout();
        return Index.class;
    }

    @OnEvent("release")
    void onActionFromRelease(String serverUniqueId) {
        _serverUniqueId = serverUniqueId;
        // isDisplayReleaseModal depends on both this id and the lease found here. If no lease
        // matches, it stays false.
        _lease = _leaseService.getLease(_serverUniqueId);
        // For Ajax requests only the release modal's zone is redrawn. A normal request renders the
        // whole page.
        if (_request.isXHR()) {
            _ajaxResponseRenderer.addRender(_releaseModalZone);
        }
    }

    @OnEvent("delete")
    void onActionFromDelete(String licenseId) {
        _licenseId = licenseId;
        _license = _licenseService.getLicense(_licenseId);
        // The flag tells the template to show the delete modal for the license loaded above. The
        // edit handler below works the same way.
        _displayDeleteModal = true;
        if (_request.isXHR()) {
            _ajaxResponseRenderer.addRender(_deleteModalZone);
        }
    }

    @OnEvent("edit")
    void onActionFromEdit(String licenseId) {
        _licenseId = licenseId;
        _license = _licenseService.getLicense(_licenseId);
        _displayEditModal = true;
        if (_request.isXHR()) {
            _ajaxResponseRenderer.addRender(_editModalZone);
        }
    }

    public String getFormattedStart() {
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(_lease.getStart());
        }
    }

    public String getFormattedEnd() {
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(_lease.getEnd());
        }
    }

    public boolean isDisplayReleaseModal() {
        // True only after the release event has found a lease for the given server id.
        return _serverUniqueId != null && _lease != null;
    }

    @OnEvent(value = EventConstants.CANCELED, component = "releaseLicense")
    void onCancelFromReleaseLicense() {
        _releaseModal.hide();
    }

    @OnEvent(value = EventConstants.CANCELED, component = "editLicense")
    void onCancelFromEditLicense() {
        _editModal.hide();
    }

    @OnEvent(value = EventConstants.CANCELED, component = "deleteLicense")
    void onCancelFromDeleteLicense() {
        _deleteModal.hide();
    }

}
