package com.ralreza.server;

/**
 * Thrown when user input, such as an IP access list, does not validate. The message is shown to
 * the user.
 */
public class ValidationException extends Exception {
    public ValidationException(final String message) {
        super(message);
    }
}
