/*
 * Stores one-time nonce values with their creation time so that a nonce that was already seen can
 * be detected. Old nonces are purged by a named delete query given a cutoff time.
 */
package com.ralreza.license.server.services.internal;

import com.ralreza.license.server.entities.Nonce;
import com.ralreza.license.server.services.NonceService;
import com.ralreza.license.server.services.PersistentStorageService;

import java.util.Date;

import org.apache.tapestry5.ioc.annotations.Inject;

public class NonceServiceImpl implements NonceService
{
    @Inject
    private PersistentStorageService _persistentStorageService;

    @Override
    public boolean exists(String argNonce)
    {
        Nonce nonce = _persistentStorageService.findUniqueWithNamedQuery("Nonce.byNonce", QueryParameters.with("nonce", argNonce).getParameters());
        // Matches are found through a unique-result query, so at most one stored row is expected
        // per nonce value.
        return nonce != null;
    }

    @Override
    public void add(String argNonce)
    {
        Nonce nonce = new Nonce();
        nonce.setNonce(argNonce);
        // The creation time is what expireNonces measures age against.
        nonce.setCreated(new Date());
        _persistentStorageService.create(nonce);
    }

    @Override
    public void expireNonces()
    {
        // The cutoff is the current time minus NONCE_VALIDITY. For example, with a validity of 5
        // minutes and a current time of 12:00, the query receives 11:55.
        Date expiration = new Date(System.currentTimeMillis() - Nonce.NONCE_VALIDITY.toMillis());
        _persistentStorageService.deleteWithNamedQuery("Nonce.deleteExpired", QueryParameters.with("expiration", expiration).getParameters());
    }
}
