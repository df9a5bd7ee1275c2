package com.ralreza.license.server.services;

/**
 * The nonces of signed requests seen lately, so that none is accepted twice.
 */
public interface NonceService
{
    boolean exists(String nonce);

    void add(String nonce);

    void expireNonces();
}
