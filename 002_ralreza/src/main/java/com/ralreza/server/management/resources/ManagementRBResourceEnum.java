/*
 * Lists management message keys; getKey returns each constant's stored string, a long dotted key,
 * rather than the constant's own name.
 */
package com.ralreza.server.management.resources;

import com.ralreza.util.resources.ResourceEnum;

/**
 * The keys of {@link ManagementRB}.
 */
public enum ManagementRBResourceEnum implements ResourceEnum {
    APPLIANCE_DATA_DEFAULT_GATEWAY_DESC("com.ralreza.server.jmx.ApplianceData.DefaultGateway.desc");

    private final String _key;

    ManagementRBResourceEnum(final String key) {
        _key = key;
    }

    @Override
    public String getKey() {
        return _key;
    }
}
