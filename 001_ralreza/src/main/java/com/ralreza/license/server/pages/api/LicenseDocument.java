/*
 * Returns the stored license document of the license behind the lease that the serverUniqueId
 * parameter names, as a signed XML response, or 404 when that server holds no lease.
 */
package com.ralreza.license.server.pages.api;

import com.ralreza.license.annotations.Api;
import com.ralreza.license.server.entities.LicenseLease;
import com.ralreza.license.server.services.LeaseService;
import com.ralreza.license.server.services.SignerService;
import com.ralreza.license.util.XmlResponse;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.tapestry5.http.services.Request;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.services.HttpError;

/**
 * The license document of the lease that a client server holds.
 */
@Api
public class LicenseDocument {

    @Inject
    private Request _request;

    @Inject
    private HttpServletRequest _httpServletRequest;

    @Inject
    private LeaseService _leaseService;

    @Inject
    private SignerService _signerService;

    Object onActivate() {
        // Expiry runs first, so a lease whose time has already been expired away gets the 404
        // rather than its document.
        _leaseService.expireLeases();
        LicenseLease lease = _leaseService.getLease(_request.getParameter("serverUniqueId"));
        if (lease == null) {
            return new HttpError(HttpServletResponse.SC_NOT_FOUND, "This server holds no lease");
        }
        // The first getLicense() gives the lease's License entity, and the second gives the
        // document bytes stored in it.
        return new XmlResponse(lease.getLicense().getLicense(), _httpServletRequest, _signerService);
    }
}
