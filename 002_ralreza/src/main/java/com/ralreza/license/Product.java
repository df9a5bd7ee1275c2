/*
 * Lists the licensed products, each with the display name written into license documents and
 * matched when they are read back.
 */
package com.ralreza.license;

public enum Product {
    XWALL("XWall");

    private final String _name;

    Product(final String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    /**
     * Null when no product has the name.
     */
    public static Product getByName(final String name) {
        for (final Product product : values()) {
            // The match is exact and case-sensitive, so getByName("xwall") returns null.
            if (product._name.equals(name)) {
                return product;
            }
        }
        return null;
    }
}
