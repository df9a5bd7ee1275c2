/*
 * Deletes the lease held by the serverUniqueId parameter and answers with a signed JSON flag that
 * tells whether a lease was found.
 */
package com.ralreza.license.server.pages.api;

import com.ralreza.license.annotations.Api;
import com.ralreza.license.server.entities.LicenseLease;
import com.ralreza.license.server.services.LeaseService;
import com.ralreza.license.server.services.SignerService;
import com.ralreza.license.util.JsonResponse;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.apache.tapestry5.http.services.Request;
import org.apache.tapestry5.ioc.annotations.Inject;

/**
 * A client server gives its lease back; the answer says whether it held one.
 */
@Api
public class Return {

    @Inject
    private Request _request;

    @Inject
    private HttpServletRequest _httpServletRequest;

    @Inject
    private LeaseService _leaseService;

    @Inject
    private SignerService _signerService;

    Object onActivate() {
        // No expireLeases runs here, so a lease past its end that has not yet been expired still
        // counts as returned.
        LicenseLease lease = _leaseService.getLease(_request.getParameter("serverUniqueId"));
        // deleteLease is called even when the lookup found nothing, in which case it receives
        // null. The flag comes from the lookup alone.
        _leaseService.deleteLease(lease);
        return new JsonResponse<>(Collections.singletonMap("returned", lease != null), _httpServletRequest, _signerService);
    }
}
