package com.ralreza.license.server.services;

/**
 * Held while this server runs: it owns its work folder and the licenses stored there.
 */
public interface LockService
{
}
