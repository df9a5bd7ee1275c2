/*
 * Runs the administration pages end to end against one started server, in a fixed order.
 * NAME_ASCENDING and the a_ to i_ prefixes set that order, because each test builds on the state
 * the earlier ones leave. That state is the first administrator, the admin browser's login
 * session, the imported FIRST license and the leases made along the way. Service calls through
 * TestServer.call read and change the server directly, to arrange cases and check results that the
 * pages do not show.
 */
package com.ralreza.license.server;

import com.ralreza.license.LicenseType;
import com.ralreza.license.server.entities.License;
import com.ralreza.license.server.entities.LicenseLease;
import com.ralreza.license.server.entities.LicenseSettings;
import com.ralreza.license.server.entities.User;
import com.ralreza.license.server.services.AuthenticationService;
import com.ralreza.license.server.services.LeaseService;
import com.ralreza.license.server.services.LicenseService;
import com.ralreza.license.server.services.SystemInfoService;
import com.ralreza.license.server.services.internal.SystemInfoServiceImpl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The administrator's jobs in the browser, in the order a new server goes through them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdministrationTest {
    /**
     * FIRST is the license imported in d and deleted in h. MOVED is used for the refused imports,
     * then stored under another system identifier in e, and finally imported as a DR license in i.
     */
    private static final String FIRST = "1111111111111111111111111111111111111111";
    private static final String MOVED = "2222222222222222222222222222222222222222";
    private static String address;
    /**
     * Created in the first test and reused by all later ones, so it keeps one logged-in session
     * across them.
     */
    private static Browser admin;

    @BeforeClass
    public static void startServer() throws Exception {
        address = TestServer.start();
        // Wiped after start, so the first test meets a server with no administrator and is sent to
        // the first-time page.
        TestServer.wipe();
    }

    private static Date days(int days) {
        // days(1) is one day ahead of now and days(-1) one day back. The latter is used for an
        // expired license document.
        return new Date(System.currentTimeMillis() + days * 24 * 60 * TestServer.MINUTE);
    }

    private static String importLicense(byte[] document) throws Exception {
        admin.get("/licenseimport");
        return admin.form("importLicense").upload("licenseFile", document);
    }

    /**
     * The lease starts one hour before endMillis, so a past endMillis creates a lease that is
     * already over. The assertion fails if the service finds no free seat.
     */
    private static void lease(License license, String serverUniqueId, long endMillis) {
        LicenseLease lease = new LicenseLease();
        lease.setServerUniqueId(serverUniqueId);
        lease.setServerName("name-" + serverUniqueId);
        lease.setStart(new Date(endMillis - 60 * TestServer.MINUTE));
        lease.setCreated(lease.getStart());
        lease.setEnd(new Date(endMillis));
        lease.setLicense(license);
        Assert.assertTrue(TestServer.call(services -> services.getService(LeaseService.class).lease(lease)));
    }

    private static License license(String licenseId) {
        return TestServer.call(services -> services.getService(LicenseService.class).getLicense(licenseId));
    }

    @Test
    public void a_firstTimeSetupCreatesTheFirstUser() throws Exception {
        admin = new Browser(address);
        admin.get("/login");
        // With no administrator yet, the login page sends the browser to /firsttime.
        Assert.assertEquals("/firsttime", admin.url);
        admin.get("/");
        // A confirmation that differs from the password is rejected with a message, and no user is
        // created.
        admin.form("createUser").set("username", "admin").set("password", "secret").set("confirmPassword", "other").submit(false);
        Assert.assertTrue(admin.page.contains("Password do not match"));

        admin.form("createUser").set("username", "admin").set("password", "secret").set("confirmPassword", "secret").submit(false);
        Assert.assertEquals("/licenseimport", admin.url);
        // Once a user exists, /firsttime is closed and sends the browser to login.
        admin.get("/firsttime");
        Assert.assertTrue(admin.url.startsWith("/login"));
    }

    @Test
    public void b_loginRefusesWrongUsersAndPasswordsAndGuardsPages() throws Exception {
        Browser visitor = new Browser(address);
        // Each guarded address sends a fresh browser to login, including the event URL of the edit
        // dialog.
        for (String page : new String[]{"/licensesstatus", "/licenseimport", "/licensesstatus:edit/x"}) {
            visitor.get(page);
            Assert.assertTrue(page, visitor.url.startsWith("/login"));
        }
        // A password in the wrong case and an unknown user get the same message, so the answer
        // does not tell which one was wrong.
        for (String[] login : new String[][]{{"admin", "Secret"}, {"nobody", "secret"}}) {
            visitor.form("login").set("username", login[0]).set("password", login[1]).submit(false);
            Assert.assertTrue(visitor.page.contains("Invalid user name or password."));
        }
        visitor.form("login").set("username", "admin").set("password", "secret").submit(false);
        Assert.assertEquals("/licenseimport", visitor.url);

        User user = TestServer.call(services -> services.getService(AuthenticationService.class).findUser("admin"));
        // The stored hash is 64 characters and the salt 32. A trailing space makes the check fail,
        // so passwords are not trimmed.
        Assert.assertEquals(64, user.getPassword().length());
        Assert.assertEquals(32, user.getSalt().length());
        Assert.assertTrue(TestServer.call(services -> services.getService(AuthenticationService.class).isValid(user, "secret")));
        Assert.assertFalse(TestServer.call(services -> services.getService(AuthenticationService.class).isValid(user, "secret ")));
    }

    @Test
    public void c_licenseImportShowsTheSystemIdentifierAndMainComputesReleaseIdentifiers() throws Exception {
        String identifier = TestServer.systemIdentifier();
        admin.get("/licenseimport");
        Assert.assertTrue(admin.page.contains("<code id=\"systemIdentifier\">" + identifier + "</code>"));
        Assert.assertTrue(admin.page.contains("fs/copy-to-clipboard"));

        // System.out is captured while main runs and restored in finally, so a failure inside main
        // cannot leave it redirected for later tests.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            // The first argument carries system identifier, license id and server id, and prints a
            // release identifier. The second lacks the system identifier and prints the
            // invalid-argument line.
            SystemInfoServiceImpl.main(new String[]{identifier + ",license-1,server-1", "license-1,server-1"});
        } finally {
            System.setOut(out);
        }
        String releaseIdentifier = TestServer.call(services -> services.getService(SystemInfoService.class).getLicenseIdentifier("license-1", "server-1"));
        // Splitting on \R accepts any line ending, and the first printed line must equal the
        // identifier the running service derives.
        Assert.assertArrayEquals(new String[]{releaseIdentifier, "Invalid argument: license-1,server-1"},
                printed.toString(StandardCharsets.UTF_8).split("\\R"));
    }

    @Test
    public void d_importStoresALicenseAndRefusesWhatThisServerMayNotHold() throws Exception {
        String id = TestServer.systemIdentifier();
        // A valid FULL license for this system, with 2 seats and expiring tomorrow, is stored and
        // the browser lands on the status page.
        importLicense(TestServer.licenseDocument(id, days(1), "2", LicenseType.FULL, FIRST));
        Assert.assertEquals("/licensesstatus", admin.url);
        Assert.assertTrue(admin.page.contains(FIRST));

        // Each row pairs a document with a message fragment the import page must show. The
        // repeated FIRST triggers the duplicate check, and 9000 zero bytes exceed the 8192-byte
        // upload limit set in AppModule.
        Object[][] refusals = {
                {TestServer.licenseDocument("0000", days(1), "2", LicenseType.FULL, MOVED), "was issued for 0000, not for this server"},
                {TestServer.licenseDocument(id, days(-1), "2", LicenseType.FULL, MOVED), "The license expired on"},
                {TestServer.licenseDocument(id, days(1), "two", LicenseType.FULL, MOVED), "no number of seats"},
                {TestServer.licenseDocument(id, days(1), "2", null, MOVED), "no license type"},
                {TestServer.licenseDocument(id, days(1), "2", LicenseType.DR, MOVED), "A DR license cannot be added beside"},
                {TestServer.licenseDocument(id, days(1), "2", LicenseType.FULL, FIRST), "has been loaded already"},
                {"<license/>".getBytes(StandardCharsets.UTF_8), "Not a valid license document"},
                {new byte[9000], "could not be uploaded"}};
        for (Object[] refusal : refusals) {
            importLicense((byte[]) refusal[0]);
            Assert.assertTrue(refusal[1] + " in " + admin.page, admin.url.startsWith("/licenseimport") && admin.page.contains((String) refusal[1]));
        }
        // After every refusal, FIRST is still the only stored license.
        Assert.assertEquals(1, TestServer.call(services -> services.getService(LicenseService.class).getLicenses()).size());
    }

    @Test
    public void e_statusPageShowsLeasesAndDropsExpiredLeasesAndLicensesThatNoLongerValidate() throws Exception {
        License first = license(FIRST);
        // One lease on FIRST ended a minute ago and another runs for 30 more minutes.
        lease(first, "server-expired", System.currentTimeMillis() - TestServer.MINUTE);
        lease(first, "server-active", System.currentTimeMillis() + 30 * TestServer.MINUTE);
        // A license stored for another system identifier, as after the server was moved.
        byte[] moved = TestServer.licenseDocument("0000", days(1), "1", LicenseType.FULL, MOVED);
        // Added through the service rather than imported, so the import's system-identifier check
        // does not stop it.
        License stored = new License();
        stored.setLicenseId(MOVED);
        stored.setProductName("XWall");
        stored.setLicenseType(LicenseType.FULL);
        stored.setAvailable(1);
        stored.setExpiration(days(1));
        stored.setLicense(moved);
        TestServer.call(services -> {
            services.getService(LicenseService.class).addLicense(stored);
            return null;
        });
        lease(license(MOVED), "server-moved", System.currentTimeMillis() + 30 * TestServer.MINUTE);

        // Rendering the status page drops the expired lease and removes the MOVED license together
        // with its lease.
        admin.get("/licensesstatus");
        Assert.assertTrue(admin.page.contains("<td>server-active</td>"));
        Assert.assertFalse(admin.page.contains("server-expired"));
        Assert.assertNull(license(MOVED));
        Assert.assertNull(TestServer.call(services -> services.getService(LeaseService.class).getLease("server-moved")));
        admin.get("/licensesstatus");
        Assert.assertTrue(admin.page.contains(FIRST) && !admin.page.contains(MOVED));

        // A second login lands on the status page rather than the import page, because a license
        // is now stored.
        Browser other = new Browser(address);
        other.get("/login");
        other.form("login").set("username", "admin").set("password", "secret").submit(false);
        Assert.assertTrue(other.url.startsWith("/licensesstatus"));
        // Logging out ends only this browser's session. The admin browser stays logged in for the
        // following tests.
        other.get("/licensesstatus.logout");
        Assert.assertEquals("/login", other.url);
        other.get("/licensesstatus");
        Assert.assertEquals("/login", other.url);
    }

    @Test
    public void f_editValidatesAndSavesTheLeaseSettings() throws Exception {
        admin.xhr("/licensesstatus:edit/" + FIRST);
        String restrict = "restrictAccess";
        String ranges = "ipAddresses";
        String duration = "duration";
        String sense = "sense";
        // An open-ended range and 1441 minutes are both reported, since the duration must lie
        // between 1 and 1440.
        admin.form("editLicenseSettings").set(restrict, "on").set(ranges, "10.0.0.1-").set(sense, "true").set(duration, "1441").submit(true);
        Assert.assertTrue(admin.page.contains("The range has no end address: 10.0.0.1-"));
        Assert.assertTrue(admin.page.contains("The lease duration must be from 1 to 1440 minutes."));
        // With restriction on, an empty address list is refused, and 0 minutes fails the same
        // range check.
        admin.form("editLicenseSettings").set(restrict, "on").set(ranges, "").set(sense, "true").set(duration, "0").submit(true);
        Assert.assertTrue(admin.page.contains("Enter the IP addresses") && admin.page.contains("from 1 to 1440"));

        admin.xhr("/licensesstatus:edit/" + FIRST);
        // Only the duration is set, so restriction is saved off. "redirectURL" in the XHR answer
        // marks a successful save.
        admin.form("editLicenseSettings").set(duration, "30").submit(true);
        Assert.assertTrue(admin.page.contains("redirectURL"));
        LicenseSettings settings = license(FIRST).getLicenseSettings();
        Assert.assertFalse(settings.isRestrictAccess());
        Assert.assertEquals(30, settings.getDuration());

        admin.xhr("/licensesstatus:edit/" + FIRST);
        admin.form("editLicenseSettings").set(restrict, "on").set(ranges, "10.0.0.0/8").set(sense, "false").set(duration, "1440").submit(true);
        settings = license(FIRST).getLicenseSettings();
        Assert.assertTrue(settings.isRestrictAccess());
        Assert.assertEquals(1440, settings.getDuration());
        Assert.assertFalse(settings.getIpAcl().ipAllowed("10.1.2.3"));
        Assert.assertTrue(settings.getIpAcl().ipAllowed("192.168.0.1"));
    }

    @Test
    public void g_releaseNeedsTheReleaseIdentifier() throws Exception {
        // A wrong release identifier only shows the error message.
        admin.xhr("/licensesstatus:release/server-active");
        admin.form("releaseLicense").set("identifier", "0123").submit(true);
        Assert.assertTrue(admin.page.contains("The release identifier does not match."));

        String identifier = TestServer.call(services -> services.getService(SystemInfoService.class).getLicenseIdentifier(FIRST, "server-active"));
        admin.xhr("/licensesstatus:release/server-active");
        // The right identifier in lower case is accepted, so the comparison ignores case, and the
        // lease is removed.
        admin.form("releaseLicense").set("identifier", identifier.toLowerCase()).submit(true);
        Assert.assertTrue(admin.page.contains("redirectURL"));
        Assert.assertNull(TestServer.call(services -> services.getService(LeaseService.class).getLease("server-active")));
    }

    @Test
    public void h_deleteRemovesALicenseWithoutLeases() throws Exception {
        // A held lease on FIRST makes the delete event refuse and keep the license.
        lease(license(FIRST), "server-held", System.currentTimeMillis() + 30 * TestServer.MINUTE);
        admin.xhr("/licensesstatus:delete/" + FIRST);
        admin.get("/licensesstatus.deletelicense:delete");
        Assert.assertTrue(admin.page.contains("The license still has leases"));
        Assert.assertNotNull(license(FIRST));

        TestServer.call(services -> {
            // With the leases cleared, only access control decides the visitor's attempt below.
            services.getService(LeaseService.class).deleteLeases(FIRST);
            return null;
        });
        // An event runs on its containing page's components, so a public active page opens nothing.
        Browser visitor = new Browser(address);
        // t:cp names licensesstatus as the containing page while the active page is the public
        // login page. AccessFilter checks the containing page, so the visitor is sent to login and
        // the license stays.
        visitor.xhr("/login:delete/" + FIRST + "?t:cp=licensesstatus");
        visitor.get("/login.deletelicense:delete?t:cp=licensesstatus");
        Assert.assertEquals("/login", visitor.url);
        Assert.assertNotNull(license(FIRST));

        // The administrator's delete now succeeds and leads to the import page, since no license
        // is left.
        admin.xhr("/licensesstatus:delete/" + FIRST);
        admin.get("/licensesstatus.deletelicense:delete");
        Assert.assertNull(license(FIRST));
        Assert.assertEquals("/licenseimport", admin.url);
    }

    @Test
    public void i_aDrLicenseStandsAlone() throws Exception {
        String id = TestServer.systemIdentifier();
        // No license is stored after h, so a DR license imports. A FULL license is then refused
        // beside it, the reverse of the DR refusal in d.
        importLicense(TestServer.licenseDocument(id, days(1), "1", LicenseType.DR, MOVED));
        Assert.assertEquals("/licensesstatus", admin.url);
        importLicense(TestServer.licenseDocument(id, days(1), "1", LicenseType.FULL, FIRST));
        Assert.assertTrue(admin.page.contains("Only DR licenses can be added beside a DR license."));
    }
}
