package com.sydalia.shared.util.streams;

import java.io.OutputStream;

/**
 * Discards everything written to it.
 */
public class NullOutputStream extends OutputStream {
    public void write(int b) {
    }

    public void write(byte[] buffer, int off, int len) {
    }
}
