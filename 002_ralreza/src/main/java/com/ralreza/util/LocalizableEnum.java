package com.ralreza.util;

/**
 * An enum whose constants have a stable id and a message key for their display text.
 */
public interface LocalizableEnum<T extends Enum<T>> {
    int getId();

    String getMessageKey();
}
