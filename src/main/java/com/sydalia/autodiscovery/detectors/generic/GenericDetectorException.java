package com.sydalia.autodiscovery.detectors.generic;

/**
 * Thrown while a generic detector definition is read or a command prepares its probe.
 */
public class GenericDetectorException extends Exception {
    static final long serialVersionUID = 51L;

    private int m_code;

    public GenericDetectorException(int code, String message) {
        this(code, message, null);
    }

    public GenericDetectorException(int code, String message, Throwable cause) {
        super(message, cause);
        m_code = code;
    }

    public int getCode() {
        return m_code;
    }
}
