/*
 * Parses an incoming HTTP request from a socket stream and then exposes only its body. The
 * constructor reads the header byte by byte up to the first blank line. It then parses the query
 * string and content length from that header text. After that, reads return at most content-length
 * bytes and then -1. close() does nothing, so code consuming the body cannot close the socket;
 * myClose() releases it. The static helpers rewrite header strings when a request is forwarded
 * elsewhere.
 */
package com.sydalia.infra.communication.core.server;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.IOException;
import java.io.InputStream;

public class HttpInputStream extends InputStream {
	private static final String HEADER_CONTENT_LEN = "content-length: ";

	private InputStream input;

	private String httpHeader;

	private long contentLength;

	private String queryString;

	private long bytesLeft;

	private String product;

	public HttpInputStream(InputStream origInput, String theProduct) throws IOException {
		product = theProduct;
		// Order matters: both parsers below work on httpHeader, so the header must be read first.
		myGetHeader(origInput);
		myGetQuery();
		myGetContentLen();

		input = origInput;
		bytesLeft = contentLength;
	}



	private void myGetContentLen() {
		// Matching is case-insensitive but needs exactly one space after the colon, so
		// "Content-Length: 42\r\n" gives 42. The header always ends in CRLF, so a CRLF after the
		// value is found. With no such header the length is 0 and the body reads as empty.
		String lowHttpHeader = EnhancedString.lower(httpHeader);
		int contentLenStart = lowHttpHeader.indexOf(HEADER_CONTENT_LEN);

		if (contentLenStart != -1) {
			int start = contentLenStart + HEADER_CONTENT_LEN.length();
			String contentLengthStr = lowHttpHeader.substring(start);
			int end = contentLengthStr.indexOf("\r\n");
			contentLengthStr = contentLengthStr.substring(0, end);

			contentLength = new Long(contentLengthStr).longValue();
		} else {
			contentLength = 0;
		}
	}

	private void myGetQuery() {

		// Only the request line is searched. For "POST /precise/server?MSGCODE=X HTTP/1.1" the
		// query is "MSGCODE=X". Without a '?' it is "".
		String requestLine = httpHeader.substring(0, httpHeader.indexOf("\r\n"));
		int queryStart = requestLine.indexOf('?');
		if (queryStart != -1) {
			queryString = requestLine.substring(queryStart + 1);
			queryString = queryString.substring(0, queryString.indexOf(" HTTP"));
		} else {
			queryString = "";
		}

	}

	private void myGetHeader(InputStream origInput) throws IOException {
		// The header is capped at 10240 bytes; a longer one raises IOException instead of growing
		// the buffer.
		byte buf[] = new byte[10240];
		int nextPos = 0;

		boolean endOfHeader = false;
		int i;

		while (endOfHeader == false) {
			if (nextPos >= buf.length) {
				throw new IOException("http header is too long(" + buf.length + "). header so far:" + new String(buf, 0, nextPos));
			}

			// Reads one byte at a time so nothing past the blank line is consumed; those bytes are
			// the body this stream hands out later.
			i = origInput.read();

			if (i == -1) {
				String errHeader = "";
				if (nextPos > 0) {
					errHeader = new String(buf, 0, nextPos - 1);
				}
				throw new IOException("got eof before end of http header. current header was(" + errHeader + ")");
			}

			buf[nextPos++] = (byte) i;

			endOfHeader = isEndOfHeader(buf, nextPos);
		}

		httpHeader = new String(buf, 0, nextPos, "UTF-8");
		CommunicationLogger logger = null;
		// The header is logged only when a product was given.
		if (product!=null)
			logger = new CommunicationLogger(product);

		if (logger!=null)
			logger.logFinest("the http header is:" + httpHeader);

	}

	private boolean isEndOfHeader(byte[] buf, int i) {
		// Returns true only when the last four bytes written are \r\n\r\n; fewer than four bytes
		// can never qualify.
		if (i < 4)
			return false;

		i--;
		if (buf[i] != '\n')
			return false;

		i--;
		if (buf[i] != '\r')
			return false;

		i--;
		if (buf[i] != '\n')
			return false;

		i--;
		if (buf[i] != '\r')
			return false;

		return true;
	}

	public String getHttpHeader() {
		return httpHeader;
	}

	public String getQueryString() {
		return queryString;
	}

	public long getContentLength() {
		return contentLength;
	}

	public int read() throws IOException {
		// Reports end of stream once the content length is used up, even if the socket still has
		// data. This keeps a reader from blocking on a kept-open connection.
		if (bytesLeft == 0)
			return -1;

		bytesLeft--;

		return input.read();
	}

	public int read(byte[] myBuf, int off, int len) throws IOException {
		if (bytesLeft == 0)
			return -1;

		int fill;
		// The request is capped at what remains of the body. For example, 100 bytes left and len
		// 4096 asks the socket for only 100.
		if (bytesLeft > len)
		    fill = len;
		else
			fill = (int) bytesLeft;

		int getBytes = input.read(myBuf, off, fill);

		bytesLeft -= getBytes;

		return getBytes;
	}

	public int read(byte[] myBuf) throws IOException {
		return read(myBuf, 0, myBuf.length);
	}

	/**
	 * This is the close that actually closes the socket. It also clears the parsed strings.
	 */
	public void myClose() throws IOException {
		httpHeader = null;
		queryString = null;
		product = null;

		input.close();
	}
	
	public void close() throws IOException {
	}
	
	public static String addVarToHeader(String header, String varName, String varValue) {
		// The variable goes right after the first '?'. For example, "POST x?A=1 HTTP" with
		// "TARGET=" and "/main" becomes "POST x?TARGET=/main&A=1 HTTP". Without a '?',
		// "TARGET=/main&" is appended at the end.
		int queryStartPosition = header.indexOf('?');
				
		String headerPrefix;
		String headerSuffix;
		
		if (queryStartPosition == -1){
			headerPrefix = header;
			headerSuffix = "";
		}
		else {
			headerPrefix = header.substring(0, queryStartPosition + 1);
			headerSuffix = header.substring(queryStartPosition + 1);
		}
		
		
		String result = headerPrefix + varName + varValue + "&" + headerSuffix;
		
		return result;
	}
	
	public static String removeVarFromHeader(String header, String varName) {
		int pos = header.indexOf(varName);
		
		if (pos == -1) // variable not found
			return header;
		
		// The name stays and only its value is cut, ending at the next '&' or space, whichever
		// comes first. So "?A=1&TARGET=/x&B=2 HTTP" becomes "?A=1&TARGET=&B=2 HTTP". If neither
		// follows, everything after the name is dropped.
		pos += varName.length();
		
		String headerPrefix = header.substring(0, pos);
		String headerSuffix = header.substring(pos);

		int end = headerSuffix.indexOf('&');
		int spacePos = headerSuffix.indexOf(' ');
		if (end == -1 || (spacePos != -1 && spacePos < end))
			end = spacePos;
		
		if (end == -1) // end of head
			return headerPrefix;
		
		headerSuffix = headerSuffix.substring(end);
		
		String result = headerPrefix + headerSuffix;
		
		return result;
		
	}
	 // POST http://<ip>:<port>/precise/server?MSGCODE=CM_GET_MULTI_NAMES HTTP/1.1
	public static String replaceURLAddress(String header, String server, int port, String product) throws CommunicationException {

		String productData = "";
		if (product != null && product.trim().length() > 0) {
			productData = "/" + product;
		}
		
		String urlAddress = "POST http://" + server + ":" + port + "/precise/server" + productData;

	
		int pos = header.indexOf('?');
		
		if (pos == -1)
			throw new CommunicationException("cannot change http header, '?' char not found");

		
		String suffix = header.substring(pos);
		
		String result = urlAddress + suffix;

		return result;
	}
	
}
