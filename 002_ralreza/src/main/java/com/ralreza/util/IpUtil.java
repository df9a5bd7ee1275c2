package com.ralreza.util;

public final class IpUtil {

    private IpUtil() {
    }

    /**
     * True for a dotted IPv4 address of four decimal parts from 0 to 255, such as "192.168.1.3".
     */
    public static boolean isIpv4WellFormed(final String address) {
        if (address == null) {
            return false;
        }
        final String[] parts = address.trim().split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (final String part : parts) {
            if (part.isEmpty() || part.length() > 3 || !part.chars().allMatch(Character::isDigit)
                    || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * The address as a 32 bit value, first part in the high byte; addresses from 128.0.0.0 on are
     * negative.
     */
    public static int getIpv4AddressAsInt(final String address) {
        if (!isIpv4WellFormed(address)) {
            throw new IllegalArgumentException("Not an IPv4 address: " + address);
        }
        int value = 0;
        for (final String part : address.trim().split("\\.")) {
            value = (value << 8) | Integer.parseInt(part);
        }
        return value;
    }
}
