package com.ralreza.license.server.services;

import com.ralreza.license.server.entities.LicenseLease;

import java.util.List;

/**
 * The seats of the licenses leased to client servers.
 */
public interface LeaseService
{
    List<LicenseLease> getLeases();

    /**
     * Stores the lease when its license has a free seat.
     *
     * @return false when every seat is taken
     */
    boolean lease(LicenseLease leaseLicense);

    LicenseLease getLease(String serverUniqueId);

    void deleteLease(LicenseLease licenseLease);

    void expireLeases();

    void updateLease(LicenseLease licenseLease);

    void deleteLeases(String licenseId);
}
