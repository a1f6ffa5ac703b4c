/*
 * Frames binary messages on a stream as a fixed ten-character decimal length followed by that many
 * bytes. The writer pads the length with leading zeros. The reader reads exactly ten bytes, parses
 * and bound-checks them, then blocks until the whole body has arrived. Read failures become
 * InfraException, and a timeout is also marked with the STREAM_TIMEOUT internal data key so
 * callers can tell it apart.
 */
package com.sydalia.infra.thin.core;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public class ThinStreamer {
	
	public static final String STREAM_TIMEOUT = "stream_timeout";
	
	public static byte[] readAmountAndBuffer(InputStream input,int maxSize) throws PssInternalException{
		int size = readAmount(input, maxSize);
		byte[] buffer = new byte[size];
		read(input,buffer);
		return buffer;
	}

	public static int readAmount(InputStream input, int maxSize)
			throws PssInternalException {
		String size = readAmountString(input);
		return verifyAmount(size, maxSize);
	}

	public static int verifyAmount(String sizeString, int maxSize)
			throws InfraException {
		// A header that is not numeric throws NumberFormatException here rather than
		// InfraException.
		int size = Integer.parseInt(sizeString);
		if (size < 0){
			throw new InfraException(null, "invalid size "+size);
		}
		// The limit is inclusive: a size equal to maxSize is accepted.
		if (size > maxSize){
			throw new InfraException(null, "size "+size+" over limit "+maxSize);
		}
		return size;
	}

	public static String readAmountString(InputStream input)
			throws PssInternalException {
		byte[] amountBuffer = new byte[PADDING.length()];
		read(input,amountBuffer);
		return new String(amountBuffer);
	}
	
	private static void read(InputStream input, byte[] buffer) throws PssInternalException{
		int left = buffer.length;
		int offset = 0;
		// read may return fewer bytes than asked, so the loop continues until the buffer is full.
		// EOF before that is an error, and a zero-length buffer reads nothing.
		while (left > 0){
			int amount;
			try {
				amount = input.read(buffer, offset, left);
			} catch (Exception e) {
				if (e instanceof InterruptedIOException) {
					InfraException infraException = new InfraException(e, "timeout reading to buffer length " + 
							buffer.length + " read only "+offset);
					infraException.setInternalData(STREAM_TIMEOUT, "true");
					throw infraException;
				}
				InfraException infraException = new InfraException(e, "failed reading to buffer length " + 
						buffer.length + " read only "+offset);
				throw infraException;
			}
			if (amount == -1){
				throw new InfraException(null, "unexpected EOF");
			}
			left -= amount;
			offset+=amount;
		}		
	}
	public static void writeAmountAndBuffer(OutputStream output,byte[] buffer, int bufferSize) throws PssInternalException {
		writeAmount(output,bufferSize);
		// Only the first bufferSize bytes are sent, so the array may be larger than the message.
		write(output,buffer,bufferSize);
	}

	public static void writeAmount(OutputStream output, int size)
			throws PssInternalException {
		// For size 42, "0000000000"+"42" is "000000000042", and its last ten characters give
		// "0000000042". Every non-negative int fits in ten digits.
		String amount = PADDING+size;
		amount = amount.substring(amount.length()-PADDING.length());
		
		byte[] amountBuffer = EnhancedString.getBytes(amount);
		write(output,amountBuffer,amountBuffer.length);
	}

	private static void write(OutputStream output, byte[] bytes, int bufferSize)
			throws PssInternalException {
		try {
			output.write(bytes,0,bufferSize);
		} catch (Exception e) {
			throw new InfraException(e, "failed writing "+bytes.length+" bytes");
		}
	}
	
	
	/**
	 * This length sets the header width on both the writing and the reading side.
	 */
	private static final String PADDING = "0000000000";
}
