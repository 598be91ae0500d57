// Stand-in for Atlassian core's InvalidDurationException.
package com.atlassian.core.util;

public class InvalidDurationException extends Exception {
    public InvalidDurationException(String message) {
        super(message);
    }
}
