package com.ralreza.util.resources;

/**
 * A resource value without its logging code, and the code (null when the value had none).
 */
public final class ResourceValueInfo {
    private final String _value;
    private final String _loggingCode;

    public ResourceValueInfo(final String value, final String loggingCode) {
        _value = value;
        _loggingCode = loggingCode;
    }

    public Object getObject() {
        return _value;
    }

    public String getLoggingCode() {
        return _loggingCode;
    }

    @Override
    public String toString() {
        return _loggingCode == null ? _value : _loggingCode + "=" + _value;
    }
}
