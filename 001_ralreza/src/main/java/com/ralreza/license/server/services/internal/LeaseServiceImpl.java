/*
 * Grants and returns license leases, allowing only as many active leases per license as that
 * license makes available. Each grant, return and update is persisted through the storage service
 * and written as a line to a rotating log file. The file logger is set up once, when the class is
 * initialized. Expired leases are removed in bulk by a named query.
 */
package com.ralreza.license.server.services.internal;

import com.ralreza.license.server.entities.License;
import com.ralreza.license.server.entities.LicenseLease;
import com.ralreza.license.server.services.LeaseService;
import com.ralreza.license.server.services.PersistentStorageService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.tapestry5.ioc.annotations.Inject;

public class LeaseServiceImpl implements LeaseService {
    /**
     * The log rotates across at most COUNT files of LIMIT bytes each, so it holds up to 12 × 10 MB
     * = 120 MB in total.
     */
    public static final int LIMIT = 10 * 1024 * 1024; // 10 MB
    public static final int COUNT = 12;

    @Inject
    private PersistentStorageService _persistentStorageService;

    @Override
    public List<LicenseLease> getLeases() {
        return _persistentStorageService.list(LicenseLease.class);
    }

    /**
     * LOG is declared above the static block, so it is already assigned when configureLog adds the
     * handler to it.
     */
    private static final Logger LOG = Logger.getLogger(LeaseServiceImpl.class.getSimpleName());

    static
    {
        try
        {
            configureLog();
        }
        catch (IOException e)
        {
            // If the log directory or file cannot be created, class initialization fails and the
            // service cannot be loaded.
            throw new RuntimeException(e);
        }
    }

    private static void configureLog() throws IOException
    {
        // The path is relative to the process working directory.
        Path logs = Paths.get("logs");
        if (!Files.exists(logs)) {
            Files.createDirectory(logs);
        }

        // The final argument true appends to an existing leases.log instead of truncating it on
        // restart.
        FileHandler fileHandler = new FileHandler("logs/leases.log", LIMIT, COUNT, true);
        // The pattern prints only the date, the time and the message, for example "2020-01-31
        // 13:45:00 License with id ...".
        System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tF %1$tT %5$s%n");
        fileHandler.setFormatter(new SimpleFormatter());
        LOG.addHandler(fileHandler);
        LOG.setLevel(Level.INFO);
    }

    @Override
    public synchronized boolean lease(LicenseLease leaseLicense) {
        boolean result = false;

        License license = leaseLicense.getLicense();
        long inUse = getLeaseCount(license);

        if (license.getAvailable() - inUse > 0) {
            _persistentStorageService.create(leaseLicense);
            LOG.info(String.format("License with id '%s' leased to server '%s'-'%s'", license.getLicenseId(), leaseLicense.getServerName(), leaseLicense.getServerUniqueId()));
            result = true;
        }

        return result;
    }

    private long getLeaseCount(License license) {
        // The named query's single result is treated as a Long count of leases for the license id.
        return (Long) _persistentStorageService.findUniqueWithNamedQuery("LicenseLease.count", QueryParameters.with("licenseId", license.getLicenseId()).getParameters());
    }

    @Override
    public LicenseLease getLease(String serverUniqueId) {
        return  _persistentStorageService.findUniqueWithNamedQuery("LicenseLease.GetByServerId", QueryParameters.with("serverUniqueId", serverUniqueId).getParameters());
    }

    @Override
    public void deleteLease(LicenseLease licenseLease) {
        // Accepts null, so a lookup that found nothing can be passed straight in.
        if (licenseLease != null) {
            _persistentStorageService.delete(licenseLease);
            String licenseId = licenseLease.getLicense().getLicenseId();
            LOG.info(String.format("License with id '%s' returned by server '%s' - '%s'", licenseId, licenseLease.getServerName(), licenseLease.getServerUniqueId()));
        }
    }

    @Override
    public void expireLeases()
    {
        // The expiry rule lives entirely in the named query, which needs no parameters.
        _persistentStorageService.deleteWithNamedQuery("LicenseLease.deleteExpired", Collections.emptyMap());
    }

    @Override
    public void updateLease(LicenseLease licenseLease)
    {
        _persistentStorageService.update(licenseLease);
        String licenseId = licenseLease.getLicense().getLicenseId();
        LOG.info(String.format("License with id '%s' updated by server '%s' - '%s'", licenseId, licenseLease.getServerName(), licenseLease.getServerUniqueId()));
    }

    @Override
    public void deleteLeases(String licenseId) {
        // Each lease is removed through deleteLease so that every removal is logged.
        List<LicenseLease> leases = _persistentStorageService.findWithNamedQuery(LicenseLease.SELECT_BY_LICENSE_ID, QueryParameters.with("licenseId", licenseId).getParameters());
        for (LicenseLease lease : leases) {
            deleteLease(lease);
        }
    }
}
