/*
 * Runs startup guards once per JVM and ends the process if either fails. The first guard is that
 * no other instance holds the work-directory lock. The second is that every stored license still
 * names this machine's system identifier. The object is built lazily on the first getInstance call
 * and cached in a static field.
 */
package com.ralreza.license.server.services.internal;

import com.ralreza.license.LicenseException;
import com.ralreza.license.server.services.LicenseService;
import com.ralreza.license.server.services.LockService;
import com.ralreza.license.server.services.SystemInfoService;

public final class LockServiceImpl implements LockService
{
    /**
     * Holds the single instance; it is set once and then reused.
     */
    private static LockService _lockService;

    private LockServiceImpl(LicenseService licenseService, SystemInfoService systemInfoService, String workPath) {
        AppLock appLock = new AppLock(workPath);
        if (appLock.isRunning()) {
            exit("More than one instance of the LicenseServer detected");
        }

        String systemIdentifier = systemInfoService.getSystemIdentifier();
        // A stored license that cannot be read is printed and skipped, so only licenses that parse
        // can trigger the move check.
        licenseService.getLicenses().forEach(license -> {
            try {
                if (!license.asLicense().getId().equals(systemIdentifier)) {
                    exit("Licence Server has been moved");
                }
            } catch (LicenseException e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * Synchronized so two concurrent first calls build one instance. Arguments on later calls are
     * ignored.
     */
    public static final synchronized LockService getInstance(LicenseService licenseService, SystemInfoService systemInfoService, String workPath)
    {
        if (_lockService == null) {
            _lockService = new LockServiceImpl(licenseService, systemInfoService, workPath);
        }

        return _lockService;
    }

    private void exit(String message) {
        System.err.println(message);
        // When the lock was won, exiting runs the shutdown hook that releases the lock and deletes
        // the lock file.
        System.exit(-1);
    }
}
