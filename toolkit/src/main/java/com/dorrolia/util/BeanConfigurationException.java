package com.dorrolia.util;

/**
 * Thrown when a bean cannot be configured: a required setting is missing, or what it configures
 * fails to initialize.
 */
public class BeanConfigurationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public BeanConfigurationException(String message) {
        super(message);
    }

    /**
     * @param cause the failure of what the bean configures, e.g. an RLPException
     */
    public BeanConfigurationException(Exception cause) {
        super(cause);
    }
}
