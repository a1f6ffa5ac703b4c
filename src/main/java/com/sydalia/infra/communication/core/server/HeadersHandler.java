/*
 * Writes raw HTTP/1.0 status lines and headers as UTF-8 bytes to a response stream. The success
 * path sends the 200 line plus a COMMUNICATION_VER header but no blank line ending the header
 * block. The failure path sends a complete 500 response with a short body.
 */
package com.sydalia.infra.communication.core.server;

import java.io.IOException;
import java.io.OutputStream;

class HeadersHandler {
	static void writeOKHeader(OutputStream o) throws IOException {
		try {
			o.write("HTTP/1.0 200 OK\r\n".getBytes("UTF-8"));
			HeadersHandler.addHeader(o, "COMMUNICATION_VER", "800");
		}
		catch (IOException e) {
			// Keeps the original stack trace but adds a hint to the message, since a write failure
			// here usually means the peer already hung up.
			IOException extended = new IOException(e.getMessage() + ". This is usually caused since the client side has closed the connection. In most cases this is caused due to timeout.");
			extended.setStackTrace(e.getStackTrace());
			
			throw  extended;
		}
	}
	
	static void addHeader(OutputStream o, String name, String val) throws IOException {
	    String header = name + ": " + val + "\r\n";
		o.write(header.getBytes("UTF-8"), 0, header.length());
		// Flushes after every header, so each one reaches the socket at once.
		o.flush();
	}
	
	static void writeFailHeader(OutputStream threadOutput) throws IOException {
		String msg  = "Internal Server Error Occured"; 
		String header = "HTTP/1.0 500 ERROR" + "\r\n\r\n" + msg + "\r\n";
		threadOutput.write(header.getBytes("UTF-8"));
	}



}
