/*
 * Runs the license web application from src/main/webapp in embedded Jetty on a free loopback port,
 * at most once per JVM, because start only builds a server while address is null. Before the
 * server starts, start sets a work folder (a temporary one unless already given) and random
 * signing credentials as system properties. The Tapestry registry is taken from the started
 * context, and call runs test code against the application's services through it. wipe,
 * systemIdentifier and addLicense use call to reset and fill the stored data. main lets another
 * process start an instance on a chosen work folder.
 */
package com.ralreza.license.server;

import com.ralreza.license.Feature;
import com.ralreza.license.LicenseException;
import com.ralreza.license.LicenseType;
import com.ralreza.license.Product;
import com.ralreza.license.XmlLicenseWriter;
import com.ralreza.license.server.services.LeaseService;
import com.ralreza.license.server.services.LicenseService;
import com.ralreza.license.server.services.SystemInfoService;
import com.ralreza.server.listener.s3.S3Signer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Date;
import java.util.EnumMap;
import java.util.UUID;
import java.util.function.Function;

import org.apache.tapestry5.TapestryFilter;
import org.apache.tapestry5.ioc.Registry;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The license server as the tests run it: the web application in Jetty, once per JVM, on a
 * temporary work folder, with signing credentials made up for the run.
 */
public final class TestServer {
    /**
     * One minute in milliseconds, the unit of the lease timestamps.
     */
    public static final long MINUTE = 60_000L;
    /**
     * Null until the first start, and used as the flag that the server is running.
     */
    private static String address;
    private static Registry registry;

    private TestServer() {
    }

    /**
     * Starts a server on the given work folder in this JVM; a second instance on a folder stops it.
     */
    public static void main(String[] args) throws Exception {
        // The work folder must be the first argument; it is set before start so that start keeps
        // it.
        System.setProperty("licenseServer.workPath", args[0]);
        start();
    }

    public static synchronized String start() throws Exception {
        if (address == null) {
            // A work folder set earlier, by main or by the caller, is kept, and StartupGuardTest
            // reads this property back to find the folder.
            System.setProperty("licenseServer.workPath", System.getProperty("licenseServer.workPath",
                    Files.createTempDirectory("license-server").toString()));
            // Fresh signing credentials for each JVM, published as the system properties named by
            // S3Signer.
            System.setProperty(S3Signer.ACCESS_KEY_PROPERTY, UUID.randomUUID().toString());
            System.setProperty(S3Signer.SECRET_KEY_PROPERTY, UUID.randomUUID().toString());
            // Port 0 lets the operating system choose a free port, which is read back from the
            // connector below.
            Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
            WebAppContext context = new WebAppContext("src/main/webapp", "/");
            // Classes are looked up in the test class path first, so the tests and the web
            // application share the same classes, such as the services and entities passed through
            // call.
            context.setParentLoaderPriority(true);
            server.setHandler(context);
            server.start();
            // The registry that TapestryFilter stored in the servlet context when the application
            // started.
            registry = (Registry) context.getServletContext().getAttribute(TapestryFilter.REGISTRY_CONTEXT_NAME);
            address = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        }
        return address;
    }

    /**
     * Runs the call with the application's services, outside any request.
     */
    public static <T> T call(Function<Registry, T> call) {
        try {
            return call.apply(registry);
        } finally {
            // Runs even when the call throws, so per-thread state held by the registry does not
            // carry over into the next call on this thread.
            registry.cleanupThread();
        }
    }

    /**
     * Removes every lease and license, so that a test starts from an empty server.
     */
    public static void wipe() {
        call(services -> {
            LicenseService licenseService = services.getService(LicenseService.class);
            for (com.ralreza.license.server.entities.License license : licenseService.getLicenses()) {
                // A license's leases are deleted before the license itself.
                services.getService(LeaseService.class).deleteLeases(license.getLicenseId());
                licenseService.deleteLicense(license);
            }
            return null;
        });
    }

    public static String systemIdentifier() {
        return call(services -> services.getService(SystemInfoService.class).getSystemIdentifier());
    }

    /**
     * Builds a signed-for-nothing license document in XML: version 9.0, the given type and id, and
     * the LC_AVAILABLE feature holding the seat count as text.
     */
    public static byte[] licenseDocument(String id, Date expiration, String available, LicenseType type, String signatureId) throws LicenseException {
        com.ralreza.license.License license = new com.ralreza.license.License();
        license.setId(id);
        license.setExpirationDate(expiration);
        license.setVersion("9.0");
        license.setProduct(Product.XWALL);
        license.setLicenseType(type);
        license.setSignatureId(signatureId);
        EnumMap<Feature, String> features = new EnumMap<>(Feature.class);
        features.put(Feature.LC_AVAILABLE, available);
        license.setFeatures(features);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        new XmlLicenseWriter().write(license, stream);
        return stream.toByteArray();
    }

    /**
     * Stores a license for this server, valid for a day, as LicenseImport does.
     */
    public static com.ralreza.license.server.entities.License addLicense(String available, LicenseType type) throws LicenseException {
        // The signature id is a UUID without dashes, and it is used to look the license up again
        // after it is stored.
        String signatureId = UUID.randomUUID().toString().replace("-", "");
        // The license id is this server's system identifier, and 24 * 60 * MINUTE is 86,400,000
        // ms, one day from now.
        byte[] bytes = licenseDocument(systemIdentifier(), new Date(System.currentTimeMillis() + 24 * 60 * MINUTE), available, type, signatureId);
        return call(services -> {
            LicenseService licenseService = services.getService(LicenseService.class);
            try {
                // The entity is filled from the license that the service reads back from the
                // bytes, and the raw bytes are stored as the served document.
                com.ralreza.license.server.entities.License license = new com.ralreza.license.server.entities.License(licenseService.readLicense(new ByteArrayInputStream(bytes)));
                license.setLicense(bytes);
                license.setLicenseSettings(new com.ralreza.license.server.entities.LicenseSettings());
                licenseService.addLicense(license);
                return licenseService.getLicense(signatureId);
            } catch (LicenseException e) {
                // The function passed to call cannot throw a checked exception, so the
                // LicenseException is wrapped.
                throw new IllegalStateException(e);
            }
        });
    }
}
