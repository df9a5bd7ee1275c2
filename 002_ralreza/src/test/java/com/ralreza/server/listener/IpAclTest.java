/*
 * Checks how IpAcl parses address lists, with single addresses, last-part ranges, ranges with a
 * partial end and network masks, under the allow and deny senses. It also checks the shared
 * ALLOW_ALL and DENY_ALL lists and the ValidationException message for each kind of malformed
 * entry.
 */
package com.ralreza.server.listener;

import com.ralreza.server.ValidationException;

import org.junit.Assert;
import org.junit.Test;

public class IpAclTest {

    @Test
    public void allowsTheListedAddressesInEveryForm() throws ValidationException {
        final IpAcl acl = IpAcl.getIpAcl("10.0.0.1, 192.168.1.3-5, 172.16.4.10-20.1, 127.0.0.0/8", IpAcl.SENSE_ALLOW);

        Assert.assertTrue(acl.ipAllowed("10.0.0.1"));
        Assert.assertFalse(acl.ipAllowed("10.0.0.2"));
        Assert.assertTrue(acl.ipAllowed("192.168.1.3"));
        Assert.assertTrue(acl.ipAllowed("192.168.1.5"));
        Assert.assertFalse(acl.ipAllowed("192.168.1.6"));
        // A partial end address takes its leading parts from the start address: 172.16.20.1.
        Assert.assertTrue(acl.ipAllowed("172.16.19.200"));
        Assert.assertFalse(acl.ipAllowed("172.16.20.2"));
        Assert.assertTrue(acl.ipAllowed("127.255.255.255"));
        Assert.assertFalse(acl.ipAllowed("128.0.0.0"));
    }

    @Test
    public void denySenseAndRangesAcrossTheSignBoundary() throws ValidationException {
        final IpAcl deny = IpAcl.getIpAcl(new String[]{"127.0.0.1", "127.255.255.0-128.0.0.10"}, IpAcl.SENSE_DENY);
        Assert.assertFalse(deny.ipAllowed("127.0.0.1"));
        Assert.assertFalse(deny.ipAllowed("128.0.0.5"));
        Assert.assertTrue(deny.ipAllowed("127.0.0.2"));
        Assert.assertTrue(deny.ipAllowed("200.1.1.1"));

        // An empty allow list gives the shared ALLOW_ALL instance itself.
        Assert.assertSame(IpAcl.ALLOW_ALL, IpAcl.getIpAcl("", IpAcl.SENSE_ALLOW));
        // An empty deny list blocks nothing.
        Assert.assertTrue(IpAcl.getIpAcl((String[]) null, IpAcl.SENSE_DENY).ipAllowed("10.0.0.1"));
        Assert.assertTrue(IpAcl.getIpAcl("", IpAcl.SENSE_DENY).ipAllowed("10.0.0.1"));
        Assert.assertFalse(IpAcl.DENY_ALL.ipAllowed("10.0.0.1"));
    }

    @Test
    public void refusesMalformedEntriesWithTheirMessages() {
        // Each malformed entry must fail with a message containing the given text: a part over 255
        // or only three parts, a mask over 32 or not a number, a reversed range, a missing end, or
        // more than one dash.
        assertRefused("10.0.0.300", "IP address");
        assertRefused("10.0.0", "IP address");
        assertRefused("10.0.0.1/33", "network mask");
        assertRefused("10.0.0.1/x", "network mask");
        assertRefused("10.0.0.9-10.0.0.1", "ends before it starts");
        assertRefused("10.0.0.1-", "no end address");
        assertRefused("10.0.0.1-2-3", "More than two");
    }

    private static void assertRefused(final String ips, final String message) {
        final ValidationException e = Assert.assertThrows(ValidationException.class,
                () -> IpAcl.getIpAcl(ips, IpAcl.SENSE_ALLOW));
        // The message is also the assertion text, so a failure shows what was actually thrown.
        Assert.assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
}
