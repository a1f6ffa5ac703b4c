/*
 * Presents the UTF-8 bytes of a string followed by another stream's contents as one InputStream.
 * left counts prefix bytes not yet served and pos indexes the next one. Once left is zero, reads
 * pass through to theInput, or report end of stream when it is null.
 */
package com.sydalia.shared.util.streams;

import com.sydalia.shared.communication.CommunicationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class JoinedStringInputStream extends InputStream {
	private byte[]      stringBytes;
	private int         left;
	private int         pos;
	private InputStream theInput;
	
	public JoinedStringInputStream(String theString,InputStream toJoinWith) throws CommunicationException {
		super();
		theInput = toJoinWith;
		if (theString != null) {
			try {
				stringBytes = theString.getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException e) {
				throw new CommunicationException("error in converting string to bytes. string was(" + theString + ")",e);
			}
			left        = stringBytes.length;
		}
		else {
			stringBytes = null;
			left        = 0;
		}
		pos         = 0; 
	}

	@Override
	public int read() throws IOException {
		int result;
		
		if (left > 0) {
			// Masking keeps bytes at or above 0x80 in the 0..255 range, so they are not mistaken
			// for the -1 end marker.
			result = stringBytes[pos] & 0xFF;
			pos++;
			left--;
		}
		else if (theInput == null) {
			result = -1;
		}
		else {
			result = theInput.read();
		}
		return (result);
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer,0,buffer.length);
	}

	@Override
	public int read(byte[] buffer, int off, int len) throws IOException {
		int result;
		// A call never mixes prefix bytes with joined-stream bytes. With a 3-byte prefix, a
		// request for 2 returns 2, the next request for 10 returns only the last 1, and only the
		// call after that reaches theInput.
		if (left > 0) {
			if (left > len) {
				for (int i = 0; i < len; i++) {
					buffer[i + off] = stringBytes[pos];
					pos++;
					left--;
				}
				result = len;
			}
			else {
				int temp = left;
				int i    = 0;
				while (left > 0) {
					buffer[i + off] = stringBytes[pos];
					pos++;
					left--;
					i++;
				}
				result = temp;
			}
		}
		else if (theInput == null) {
			result = -1;
		}
		else {
			result = theInput.read(buffer,off,len);
		}
		return (result);
	}

	@Override
	public void close() throws IOException {
		// Any unread prefix is dropped.
		left = 0;
		if (theInput != null) {
			theInput.close();
		}
	}
}
