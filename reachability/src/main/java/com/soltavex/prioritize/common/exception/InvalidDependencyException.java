/*
 * Checked exception carrying only a message, declared by vulnerability lookups.
 */
package com.soltavex.prioritize.common.exception;

public class InvalidDependencyException extends Exception {

    public InvalidDependencyException(String message) {
        super(message);
    }
}
