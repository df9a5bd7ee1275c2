/*
 * Holds a lease request's four values exactly as received, as strings, and converts two of them
 * only when asked: the license type to a LicenseType constant and the lease time to an int.
 */
package com.ralreza.license.server.data;

import com.ralreza.license.LicenseType;

public class LeaseRequest
{
    private final String licenseType;
    private final String leaseTime;
    private final String serverUniqueId;
    private final String serverName;

    public LeaseRequest(final String licenseType, final String leaseTime, final String serverUniqueId, final String serverName)
    {
        this.licenseType = licenseType;
        this.leaseTime = leaseTime;
        this.serverUniqueId = serverUniqueId;
        this.serverName = serverName;
    }

    public String getLicenseType() {
        return licenseType;
    }

    /**
     * Looks up the LicenseType constant whose name matches the stored text exactly; a name with no
     * matching constant returns null instead of throwing, so callers must check for null.
     */
    public LicenseType getLicenseTypeEnum()
    {
        try
        {
            return LicenseType.valueOf(licenseType);
        }
        catch (IllegalArgumentException iae)
        {
            return null;
        }
    }

    /**
     * Parses on every call, so "30" gives 30, while text that is not a whole number throws
     * NumberFormatException to the caller.
     */
    public int getLeaseTimeAsInt()
    {
        return Integer.parseInt(leaseTime);
    }

    public String getLeaseTime() {
        return leaseTime;
    }

    public String getServerUniqueId() {
        return serverUniqueId;
    }

    public String getServerName() {
        return serverName;
    }
}
