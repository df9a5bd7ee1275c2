package com.ralreza.server.events;

/**
 * Marks a component that depends on the system time, such as license expiry.
 */
public interface TimeChangeListener {
}
