/*
 * Serves a client server's lease request. It checks the four parameters, expires old leases, and
 * then renews the lease the server already holds or takes a seat on a fitting license. The answer
 * is a signed JSON view of the lease together with this server's system identifier. A held lease
 * is renewed only if its license still passes isLeasable for the requested type. If it no longer
 * does, the lease is deleted and a new seat is sought, which can be on another license.
 */
package com.ralreza.license.server.pages.api;

import com.ralreza.license.LicenseType;
import com.ralreza.license.annotations.Api;
import com.ralreza.license.server.data.LeaseRequest;
import com.ralreza.license.server.entities.License;
import com.ralreza.license.server.entities.LicenseLease;
import com.ralreza.license.server.entities.LicenseSettings;
import com.ralreza.license.server.services.LeaseService;
import com.ralreza.license.server.services.LicenseService;
import com.ralreza.license.server.services.SignerService;
import com.ralreza.license.server.services.SystemInfoService;
import com.ralreza.license.util.JsonResponse;
import com.ralreza.license.util.LicenseLeaseAdapter;
import com.ralreza.server.ValidationException;
import com.ralreza.util.StringUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.tapestry5.http.services.Request;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.services.HttpError;

/**
 * Leases a seat of a license of the requested type to a client server, or renews the lease it
 * holds. A lease lasts the requested minutes, at most the license's duration setting.
 */
@Api
public class Lease {

    @Inject
    private Request _request;

    @Inject
    private HttpServletRequest _httpServletRequest;

    @Inject
    private LeaseService _leaseService;

    @Inject
    private LicenseService _licenseService;

    @Inject
    private SignerService _signerService;

    @Inject
    private SystemInfoService _systemInfoService;

    Object onActivate() {
        LeaseRequest leaseRequest = new LeaseRequest(_request.getParameter("licenseType"), _request.getParameter("leaseTime"),
                _request.getParameter("serverUniqueId"), _request.getParameter("serverName"));
        // A missing licenseType parameter yields null without calling the enum conversion and
        // leads to the 400 below, whose message then reads "Unknown license type: null".
        LicenseType licenseType = leaseRequest.getLicenseType() == null ? null : leaseRequest.getLicenseTypeEnum();
        if (licenseType == null) {
            return new HttpError(HttpServletResponse.SC_BAD_REQUEST, "Unknown license type: " + leaseRequest.getLicenseType());
        }
        int leaseTime;
        try {
            // A non-number such as "abc" becomes 0, so it fails the same check as "0" or "-5" and
            // gets the same 400.
            leaseTime = leaseRequest.getLeaseTimeAsInt();
        } catch (NumberFormatException e) {
            leaseTime = 0;
        }
        if (leaseTime <= 0 || StringUtils.isEmpty(leaseRequest.getServerUniqueId()) || StringUtils.isEmpty(leaseRequest.getServerName())) {
            return new HttpError(HttpServletResponse.SC_BAD_REQUEST, "A lease needs a lease time in minutes, a serverUniqueId and a serverName");
        }

        // Expiry runs before the lookup and before any seat is counted, so both see the leases as
        // expiry left them.
        _leaseService.expireLeases();
        Date now = new Date();
        LicenseLease lease = _leaseService.getLease(leaseRequest.getServerUniqueId());
        // isLeasable is checked against the requested type. A server that holds a FULL seat and
        // now asks for DR loses the FULL lease and gets a DR seat, or a 409.
        if (lease != null && !isLeasable(lease.getLicense(), licenseType)) {
            // A held lease is renewed only while its license passes what a new lease must pass.
            _leaseService.deleteLease(lease);
            lease = null;
        }
        if (lease != null) {
            // The renewed end is counted from now, not from the old end. Asking for 60 minutes at
            // 10:00 sets the end to 11:00, or earlier if the license's duration is shorter.
            lease.setEnd(getEnd(now, leaseTime, lease.getLicense()));
            _leaseService.updateLease(lease);
        }
        else {
            lease = leaseSeat(leaseRequest, licenseType, leaseTime, now);
            if (lease == null) {
                return new HttpError(HttpServletResponse.SC_CONFLICT, "No " + licenseType + " license has a free seat for this server");
            }
        }
        return new JsonResponse<>(LicenseLeaseAdapter.convertLicenseLease(lease, _systemInfoService.getSystemIdentifier()), _httpServletRequest, _signerService);
    }

    /**
     * Takes a seat of the first license of the type that has not expired, lets the caller's address
     * in and has a seat free; null when there is none.
     */
    private LicenseLease leaseSeat(LeaseRequest leaseRequest, LicenseType licenseType, int leaseTime, Date now) {
        // Licenses are tried in the order the service returns them, and the first one that stores
        // the lease wins.
        for (License license : _licenseService.getLicensesByLicenseType(licenseType)) {
            if (!isLeasable(license, licenseType)) {
                continue;
            }
            LicenseLease lease = new LicenseLease();
            lease.setServerUniqueId(leaseRequest.getServerUniqueId());
            lease.setServerName(leaseRequest.getServerName());
            lease.setStart(now);
            lease.setCreated(now);
            lease.setEnd(getEnd(now, leaseTime, license));
            lease.setLicense(license);
            // A false result means every seat of this license is taken. The lease object is
            // dropped and the loop moves on to the next license.
            if (_leaseService.lease(lease)) {
                return lease;
            }
        }
        return null;
    }

    private boolean isLeasable(License license, LicenseType licenseType) {
        return license.getLicenseType() == licenseType && !license.isExpired() && isAddressLetIn(license.getLicenseSettings());
    }

    private boolean isAddressLetIn(LicenseSettings settings) {
        try {
            // With no settings, or with restriction off, every address is let in. A
            // ValidationException from the ACL counts as a refusal, not as an error response.
            return settings == null || !settings.isRestrictAccess() || settings.getIpAcl().ipAllowed(_httpServletRequest.getRemoteAddr());
        } catch (ValidationException e) {
            return false;
        }
    }

    private Date getEnd(Date start, int leaseTime, License license) {
        LicenseSettings settings = license.getLicenseSettings();
        // The license's duration setting caps the requested minutes. With leaseTime 60 and
        // duration 30, minutes is 30 and the end is start plus 1,800,000 ms. With no settings, the
        // requested 60 minutes stand.
        int minutes = settings == null ? leaseTime : Math.min(leaseTime, settings.getDuration());
        return new Date(start.getTime() + TimeUnit.MINUTES.toMillis(minutes));
    }
}
