package com.sydalia.autodiscovery.detectors.generic;

/**
 * Unchecked failure of a generic detector command, with a numeric code.
 */
public class GenericDetectorRuntimeException extends RuntimeException {
    static final long serialVersionUID = 52L;

    private int m_code;

    public GenericDetectorRuntimeException(int code, String message) {
        this(code, message, null);
    }

    public GenericDetectorRuntimeException(int code, String message, Throwable cause) {
        super(message, cause);
        m_code = code;
    }

    public int getCode() {
        return m_code;
    }
}
