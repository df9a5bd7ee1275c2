/*
 * Records one server's lease on a License: the server's unique id and name, the start and end of
 * the lease window, and when the row was created. The named queries count or list the leases for a
 * license's licenseId, find the lease held by a server id, and bulk-delete the leases whose end
 * has passed. The minute getters work out durations from these dates at call time, so each needs
 * its dates set first.
 */
package com.ralreza.license.server.entities;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.tapestry5.beaneditor.NonVisual;
import org.hibernate.annotations.NaturalId;

@Entity
@Table(name = "licenseLeases")
@NamedQueries({
        // The license-id queries reach through the license association, so they match on
        // License.licenseId and not on the lease's own id.
        @NamedQuery(name = LicenseLease.COUNT_USED_LEASES,
                query = "SELECT COUNT(*) FROM LicenseLease l WHERE l.license.licenseId = :licenseId"),
        @NamedQuery(name = LicenseLease.GET_BY_SERVER_ID,
                query = "SELECT l FROM LicenseLease l WHERE l.serverUniqueId = :serverUniqueId"),
        @NamedQuery(name = LicenseLease.DELETE_EXPIRED,
                query = "DELETE FROM LicenseLease l WHERE l.end <= CURRENT_TIMESTAMP()"),
        @NamedQuery(name = LicenseLease.SELECT_BY_LICENSE_ID,
                query = "SELECT l FROM LicenseLease l WHERE l.license.licenseId = :licenseId")
})
public class LicenseLease
{
    public static final String COUNT_USED_LEASES = "LicenseLease.count";
    public static final String GET_BY_SERVER_ID = "LicenseLease.GetByServerId";
    public static final String DELETE_EXPIRED = "LicenseLease.deleteExpired";
    public static final String SELECT_BY_LICENSE_ID = "LicenseLease.selectByLicenseId";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @NonVisual
    private Long id;

    // The unique constraint allows at most one lease row per server id, which is what lets
    // GET_BY_SERVER_ID look up a single lease.
    @NaturalId
    @Column(nullable = false, unique = true)
    private String serverUniqueId;

    @NaturalId
    @Column(nullable = false)
    private String serverName;

    @Temporal(TemporalType.TIMESTAMP)
    private Date start;

    @Temporal(TemporalType.TIMESTAMP)
    private Date end;

    @Temporal(TemporalType.TIMESTAMP)
    @NonVisual
    private Date created;

    // Many leases can point at the same license; COUNT_USED_LEASES counts them per licenseId.
    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_license_lease"))
    private License license;

    public String getServerUniqueId()
    {
        return serverUniqueId;
    }

    public void setServerUniqueId(final String serverUniqueId)
    {
        this.serverUniqueId = serverUniqueId;
    }

    public String getServerName()
    {
        return serverName;
    }

    public void setServerName(final String serverName)
    {
        this.serverName = serverName;
    }

    public Date getStart()
    {
        return start;
    }

    public void setStart(final Date start)
    {
        this.start = start;
    }

    public Date getEnd()
    {
        return end;
    }

    public void setEnd(final Date end)
    {
        this.end = end;
    }

    public Date getCreated()
    {
        return created;
    }

    public void setCreated(final Date created)
    {
        this.created = created;
    }

    public License getLicense()
    {
        return license;
    }

    public void setLicense(final License license)
    {
        this.license = license;
    }

    // TimeUnit truncates toward zero, so 90 seconds left gives 1, and 30 seconds past the end
    // gives 0; the result goes negative only after a full minute past the end.
    public int getMinutesRemaining()
    {
        return (int) TimeUnit.MILLISECONDS.toMinutes(end.getTime() - System.currentTimeMillis());
    }

    @NonVisual
    public int getLeaseTime()
    {
        // Length of the lease window in whole minutes, e.g. start 10:00 and end 11:30 give 90.
        return (int) TimeUnit.MILLISECONDS.toMinutes(end.getTime() - start.getTime());
    }

    @NonVisual
    public int getTimeSinceCreation()
    {
        // Whole minutes since created, counted from the current clock at each call.
        return (int) TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - created.getTime());
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("LicenseLease{");
        sb.append("id=").append(id);
        sb.append(", serverUniqueId='").append(serverUniqueId).append('\'');
        sb.append(", serverName='").append(serverName).append('\'');
        sb.append(", start=").append(start);
        sb.append(", end=").append(end);
        sb.append(", license=").append(license);
        sb.append('}');
        return sb.toString();
    }
}
