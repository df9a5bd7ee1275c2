package com.ralreza.license;

/**
 * A lease of a license seat as sent to a client server: its start and expiration in epoch
 * milliseconds and the id of the license server that granted it.
 */
public class LicenseLease {
    private long leaseStartTime;
    private long leaseExpiration;
    private String serverId;

    public void setLeaseStartTime(final long leaseStartTime) {
        this.leaseStartTime = leaseStartTime;
    }

    public void setLeaseExpiration(final long leaseExpiration) {
        this.leaseExpiration = leaseExpiration;
    }

    public void setServerId(final String serverId) {
        this.serverId = serverId;
    }
}
