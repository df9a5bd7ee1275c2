/*
 * Holds the lease settings for one license: a lease duration in minutes, an access restriction
 * flag, and network restriction text with an allow flag. An IpAcl is built lazily from the
 * restriction text and allow flag and then cached. Setting either of those two values clears the
 * cache under the object's lock, so the next getIpAcl call builds it again from the current
 * values.
 */
package com.ralreza.license.server.entities;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.IpAcl;

import java.time.Duration;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

import org.apache.tapestry5.beaneditor.NonVisual;

@Entity
public class LicenseSettings
{
    public final static Duration DEFAULT_DURATION = Duration.ofDays(1);
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @NonVisual
    private Long id;

    /**
     * Defaults to one day, which is 1440 minutes.
     */
    @Column(length = 4)
    private int duration = (int) DEFAULT_DURATION.toMinutes();

    private boolean restrictAccess;

    private String networkRestrictions;

    private boolean allow;

    /**
     * Transient, so it is never stored; after loading it starts null and is built on the first
     * getIpAcl call.
     */
    @Transient
    @NonVisual
    private IpAcl ipAcl;

    public Long getId()
    {
        return id;
    }

    public void setId(final Long id)
    {
        this.id = id;
    }

    public int getDuration()
    {
        return duration;
    }

    public void setDuration(final int duration)
    {
        this.duration = duration;
    }

    public boolean isRestrictAccess()
    {
        return restrictAccess;
    }

    public void setRestrictAccess(final boolean restrictAccess)
    {
        this.restrictAccess = restrictAccess;
    }

    public String getNetworkRestrictions()
    {
        return networkRestrictions;
    }

    public void setNetworkRestrictions(final String networkRestrictions)
    {
        this.networkRestrictions = networkRestrictions;
        // Takes the same lock as getIpAcl, so clearing the cache cannot overlap with a build in
        // progress.
        synchronized (this)
        {
            this.ipAcl = null;
        }
    }

    public boolean isAllow()
    {
        return allow;
    }

    public void setAllow(final boolean allow)
    {
        this.allow = allow;
        synchronized (this)
        {
            this.ipAcl = null;
        }
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder("LicenseSettings{");
        builder.append("id=").append(id);
        builder.append(", duration=").append(duration);
        builder.append(", restrict=").append(restrictAccess);
        builder.append(", networkRestrictions='").append(networkRestrictions).append('\'');
        builder.append(", allow=").append(allow);
        builder.append('}');
        return builder.toString();
    }

    /**
     * Passes the inverted allow flag to IpAcl.getIpAcl. A ValidationException from the build
     * leaves the cache null, so the next call tries again.
     */
    public IpAcl getIpAcl() throws ValidationException
    {
        synchronized (this)
        {
            if (ipAcl == null)
            {
                ipAcl = IpAcl.getIpAcl(getNetworkRestrictions(), !allow);
            }

            return ipAcl;
        }
    }
}
