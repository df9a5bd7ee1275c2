/*
 * Converts a server-side lease entity into the client LicenseLease, copying its start and end as
 * epoch milliseconds and setting the given system identifier as server id.
 */
package com.ralreza.license.util;

import com.ralreza.license.LicenseLease;

public final class LicenseLeaseAdapter
{

   private LicenseLeaseAdapter() {}
   
   public static final LicenseLease convertLicenseLease( com.ralreza.license.server.entities.LicenseLease licenseLease, String systemIdentifier )
   {
      LicenseLease lease = new LicenseLease();
      lease.setLeaseStartTime( licenseLease.getStart().getTime() );
      lease.setLeaseExpiration( licenseLease.getEnd().getTime() );
      lease.setServerId( systemIdentifier );
      return lease;
   }
}
