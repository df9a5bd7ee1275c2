package com.ralreza.license;

/**
 * How a feature is presented: marketable features are sold and shown, visible ones only shown.
 */
public enum DisplayMode {
    MARKETABLE(true, true),
    VISIBLE(false, true),
    HIDDEN(false, false);

    private final boolean _marketable;
    private final boolean _displayable;

    DisplayMode(final boolean marketable, final boolean displayable) {
        _marketable = marketable;
        _displayable = displayable;
    }

    public boolean isMarketable() {
        return _marketable;
    }

    public boolean isDisplayable() {
        return _displayable;
    }
}
