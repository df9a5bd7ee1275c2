/*
 * Integration tests of the lease API against the license server running in this JVM. The server is
 * started once for the class and emptied before each test, so every test adds the licenses it
 * needs. Requests go out through LeaseClient, and results are checked in the HTTP status, the JSON
 * body, the response headers, the stored leases read through the services and the lease log. The
 * tests cover the full lease cycle, rejection of unsigned, altered and repeated requests, bad
 * parameters, seat limits, and the network restriction with its duration cap.
 */
package com.ralreza.license.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralreza.license.LicenseType;
import com.ralreza.license.server.entities.License;
import com.ralreza.license.server.entities.LicenseSettings;
import com.ralreza.license.server.services.LeaseService;
import com.ralreza.license.server.services.LicenseService;
import com.ralreza.license.stubs.LeaseClient;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Client servers lease, renew, fetch and return licenses over signed requests.
 */
public class LeaseApiTest {
    private static String address;

    @BeforeClass
    public static void startServer() throws Exception {
        // TestServer.start returns the same address on each later call, so other test classes in
        // the same JVM share the server.
        address = TestServer.start();
    }

    @Before
    public void emptyServer() {
        // Without the wipe, licenses and leases left by an earlier test would give or take seats
        // here.
        TestServer.wipe();
    }

    private static Map<String, String> leaseRequest(String licenseType, String leaseTime, String serverUniqueId) {
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("licenseType", licenseType);
        parameters.put("leaseTime", leaseTime);
        parameters.put("serverUniqueId", serverUniqueId);
        // The server name is derived from the id, which is what the log assertions rely on, for
        // example name-server-1 for server-1.
        parameters.put("serverName", "name-" + serverUniqueId);
        return parameters;
    }

    private static HttpResponse<String> lease(String licenseType, String leaseTime, String serverUniqueId) throws Exception {
        return LeaseClient.send(address, "lease", leaseRequest(licenseType, leaseTime, serverUniqueId));
    }

    private static long leaseMinutes(HttpResponse<String> response) {
        JsonObject lease = JsonParser.parseString(response.body()).getAsJsonObject();
        // For a 60-minute lease, expiration minus start is 3,600,000 ms, divided by 60,000 gives
        // 60; integer division drops any remainder under a minute.
        return (lease.get("leaseExpiration").getAsLong() - lease.get("leaseStartTime").getAsLong()) / TestServer.MINUTE;
    }

    /**
     * Restricts the license to the loopback address the test client connects from. allow decides
     * whether that address is let in or kept out, and duration caps the lease length. The change
     * is saved through LicenseService inside TestServer.call.
     */
    private static void setRestriction(License license, boolean allow, int duration) {
        LicenseSettings settings = license.getLicenseSettings();
        settings.setRestrictAccess(true);
        settings.setNetworkRestrictions("127.0.0.1");
        settings.setAllow(allow);
        settings.setDuration(duration);
        TestServer.call(services -> {
            services.getService(LicenseService.class).updateLicense(license);
            return null;
        });
    }

    @Test
    public void leasesRenewsFetchesAndReturnsASeat() throws Exception {
        // The second argument is the number of seats, so this license has exactly one.
        License license = TestServer.addLicense("1", LicenseType.FULL);

        HttpResponse<String> leased = lease("FULL", "60", "server-1");
        Assert.assertEquals(200, leased.statusCode());
        // The server signs its answer, and the authorization header names the AWS4-HMAC-SHA256
        // scheme.
        Assert.assertTrue(leased.headers().firstValue("authorization").orElse("").startsWith("AWS4-HMAC-SHA256 "));
        JsonObject lease = JsonParser.parseString(leased.body()).getAsJsonObject();
        Assert.assertEquals(TestServer.systemIdentifier(), lease.get("serverId").getAsString());
        Assert.assertEquals(60, leaseMinutes(leased));

        // Leasing again from the same server is a renewal. It keeps the original start time and
        // sets the expiration to 30 minutes from now, which lies before the first expiration of
        // start plus 60 minutes.
        HttpResponse<String> renewed = lease("FULL", "30", "server-1");
        Assert.assertEquals(200, renewed.statusCode());
        JsonObject renewal = JsonParser.parseString(renewed.body()).getAsJsonObject();
        Assert.assertEquals(lease.get("leaseStartTime"), renewal.get("leaseStartTime"));
        Assert.assertTrue(renewal.get("leaseExpiration").getAsLong() < lease.get("leaseExpiration").getAsLong());

        // Fetching the document and returning the seat need only the server's unique id.
        Map<String, String> server = Map.of("serverUniqueId", "server-1");
        HttpResponse<String> document = LeaseClient.send(address, "licensedocument", server);
        Assert.assertEquals(200, document.statusCode());
        // The document served is exactly the license bytes that were stored.
        Assert.assertEquals(new String(license.getLicense(), StandardCharsets.UTF_8), document.body());
        Assert.assertTrue(document.headers().firstValue("authorization").isPresent());

        HttpResponse<String> returned = LeaseClient.send(address, "return", server);
        Assert.assertEquals(200, returned.statusCode());
        Assert.assertTrue(JsonParser.parseString(returned.body()).getAsJsonObject().get("returned").getAsBoolean());
        // After the return, the lease is gone from the store. A second return reports false, and
        // the document is no longer served.
        Assert.assertNull(TestServer.call(services -> services.getService(LeaseService.class).getLease("server-1")));
        Assert.assertFalse(JsonParser.parseString(LeaseClient.send(address, "return", server).body()).getAsJsonObject().get("returned").getAsBoolean());
        Assert.assertEquals(404, LeaseClient.send(address, "licensedocument", server).statusCode());

        // The lease log is read relative to the working folder.
        String log = new String(Files.readAllBytes(Paths.get("logs", "leases.log.0")), StandardCharsets.UTF_8);
        String licenseId = license.getLicenseId();
        Assert.assertTrue(log.contains("License with id '" + licenseId + "' leased to server 'name-server-1'-'server-1'"));
        Assert.assertTrue(log.contains("License with id '" + licenseId + "' updated by server 'name-server-1' - 'server-1'"));
        Assert.assertTrue(log.contains("License with id '" + licenseId + "' returned by server 'name-server-1' - 'server-1'"));
    }

    @Test
    public void refusesUnsignedForgedAndReplayedRequests() throws Exception {
        // Five seats, so only the signature check can cause the refusals below.
        TestServer.addLicense("5", LicenseType.FULL);
        HttpClient client = HttpClient.newHttpClient();
        String query = "/api/lease?licenseType=FULL&leaseTime=5&serverUniqueId=server-1&serverName=name";
        // A request with no signature is refused.
        Assert.assertEquals(403, client.send(HttpRequest.newBuilder(URI.create(address + query)).build(), HttpResponse.BodyHandlers.ofString()).statusCode());

        HttpRequest signed = LeaseClient.sign(address, "lease", leaseRequest("FULL", "5", "server-1"));
        // The URI is altered after signing while the signed headers are kept, so the signature no
        // longer matches. The request is refused and no lease is created.
        HttpRequest.Builder forged = HttpRequest.newBuilder(URI.create(signed.uri().toString().replace("leaseTime=5", "leaseTime=50")));
        signed.headers().map().forEach((name, values) -> values.forEach(value -> forged.header(name, value)));
        Assert.assertEquals(403, client.send(forged.build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        Assert.assertNull(TestServer.call(services -> services.getService(LeaseService.class).getLease("server-1")));

        // The unaltered signed request succeeds once; sending the very same request again is
        // refused as a replay.
        Assert.assertEquals(200, client.send(signed, HttpResponse.BodyHandlers.ofString()).statusCode());
        Assert.assertEquals(403, client.send(signed, HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    @Test
    public void refusesBadRequestsAndLicensesWithoutAFreeSeat() throws Exception {
        // One seat, so a second server finds no free seat.
        TestServer.addLicense("1", LicenseType.FULL);
        // An unknown license type and a non-numeric lease time are bad requests, while a type for
        // which no license exists is a conflict.
        Assert.assertEquals(400, lease("NONE", "5", "server-1").statusCode());
        Assert.assertEquals(400, lease("FULL", "soon", "server-1").statusCode());
        Assert.assertEquals(409, lease("DR", "5", "server-1").statusCode());
        Assert.assertEquals(200, lease("FULL", "5", "server-1").statusCode());
        Assert.assertEquals(409, lease("FULL", "5", "server-2").statusCode());
        // A held lease is renewed only for its own license type; asking for another ends it.
        Assert.assertEquals(409, lease("DR", "5", "server-1").statusCode());
        // The failed request for another type removed server-1's lease rather than leaving it in
        // place.
        Assert.assertNull(TestServer.call(services -> services.getService(LeaseService.class).getLease("server-1")));
    }

    @Test
    public void theRestrictionLetsTheAddressInOrKeepsItOutAndTheDurationCapsTheLease() throws Exception {
        // Two seats, so the refusals below come from the restriction and not from the seat count.
        License license = TestServer.addLicense("2", LicenseType.FULL);
        setRestriction(license, true, 10);
        HttpResponse<String> leased = lease("FULL", "60", "server-1");
        Assert.assertEquals(200, leased.statusCode());
        // The server asked for 60 minutes, but the restriction's duration of 10 caps the lease.
        Assert.assertEquals(10, leaseMinutes(leased));

        // The license is read back from the service before the second update, so that the stored
        // state is what gets changed.
        setRestriction(TestServer.call(services -> services.getService(LicenseService.class).getLicense(license.getLicenseId())), false, 10);
        Assert.assertEquals(409, lease("FULL", "5", "server-2").statusCode());
        // Once the address is kept out, a renewal by the server already holding a lease is refused
        // too, and its lease is removed.
        Assert.assertEquals(409, lease("FULL", "5", "server-1").statusCode());
        Assert.assertNull(TestServer.call(services -> services.getService(LeaseService.class).getLease("server-1")));
    }
}
