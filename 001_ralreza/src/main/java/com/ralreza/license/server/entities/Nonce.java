/*
 * Persists each nonce string with the time it was stored. Nonce.byNonce finds a repeated nonce by
 * its value, and Nonce.deleteExpired removes every row created before a given cutoff in one
 * statement.
 */
package com.ralreza.license.server.entities;

import java.time.Duration;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The nonce of a signed request. A request dated further than NONCE_VALIDITY from now is refused,
 * so a nonce only needs to be kept that long.
 */
@Entity
@Table(name = "nonces")
@NamedQueries({
        // deleteExpired uses a strict less-than, so a row created exactly at the cutoff survives
        // that run. A row whose created is null never matches the comparison and is never removed
        // by it.
        @NamedQuery(name = "Nonce.byNonce", query = "SELECT n FROM Nonce n WHERE n.nonce = :nonce"),
        @NamedQuery(name = "Nonce.deleteExpired", query = "DELETE FROM Nonce n WHERE n.created < :expiration")
})
public class Nonce
{
    public static final Duration NONCE_VALIDITY = Duration.ofMinutes(15);

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // The unique constraint makes the database itself refuse a second row with the same nonce,
    // even when no byNonce lookup ran first.
    @Column(nullable = false, unique = true)
    private String nonce;

    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    public String getNonce()
    {
        return nonce;
    }

    public void setNonce(final String nonce)
    {
        this.nonce = nonce;
    }

    public Date getCreated()
    {
        return created;
    }

    public void setCreated(final Date created)
    {
        this.created = created;
    }
}
