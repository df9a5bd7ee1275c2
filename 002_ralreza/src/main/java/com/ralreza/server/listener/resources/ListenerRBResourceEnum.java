/*
 * Lists listener message keys; getKey returns each constant's stored dotted string, such as
 * "FtpServer.status.110", rather than the constant's name.
 */
package com.ralreza.server.listener.resources;

import com.ralreza.util.resources.ResourceEnum;

/**
 * The keys of {@link ListenerRB}.
 */
public enum ListenerRBResourceEnum implements ResourceEnum {
    FTP_SERVER_STATUS_110("FtpServer.status.110");

    private final String _key;

    ListenerRBResourceEnum(final String key) {
        _key = key;
    }

    @Override
    public String getKey() {
        return _key;
    }
}
