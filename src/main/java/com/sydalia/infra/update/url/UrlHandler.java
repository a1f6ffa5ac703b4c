/*
 * Wraps one URL for reading remote content, optionally through an HTTP proxy. Each public read
 * opens a fresh connection, directly or through the proxy when setProxy has been called, so
 * setProxy must come before the reads it should affect. Content can go to a file in a folder, into
 * a given file stream, into a string or as its first line. getSize reports the advertised length,
 * and failures surface as InfraException carrying the URL's file part.
 */
package com.sydalia.infra.update.url;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

public class UrlHandler {

	private URL m_url;
	/**
	 * Null means connect directly; only setProxy assigns it, and nothing in this class resets it
	 * to null.
	 */
	private Proxy m_proxy = null;

	public UrlHandler(String urlPath) throws PssInternalException {
		try {
			m_url = new URL(urlPath);
		} catch (MalformedURLException ue) {
			throw new InfraException(ue, "Failed to initialize URL " + urlPath);
		}
	}

	/**
	 * Reads the length the connection reports. URLConnection gives -1 when the length is unknown
	 * or exceeds Integer.MAX_VALUE, so such resources, for example one over 2 GB, end in an
	 * InfraException here, as does any IOException.
	 */
	public int getSize() throws PssInternalException {
		int size;
		URLConnection urlConnection = null;
		try {

			if (m_proxy == null) {
				urlConnection = m_url.openConnection();
			} else {
				urlConnection = m_url.openConnection(m_proxy);
			}
			size = urlConnection.getContentLength();
			if (size < 0) {
				throw new InfraException(null, "Could not determine file " + m_url.getFile() + " size. ");
			}
		} catch (IOException ie) {
			throw new InfraException(ie, "Could not determine file " + m_url.getFile() + " size. ");
		} finally {
			// close the stream if the connection was opened
			try {
				// Closing the connection's input stream ends the request. Any exception here is
				// ignored, including a NullPointerException when openConnection itself failed, so
				// the result or earlier error stands.
				urlConnection.getInputStream().close();
			} catch (Exception ignore) {
			}
		}
		return size;
	}

	public void download(String destinationFolder) throws PssInternalException {
		FileOutputStream fileOutput = null;
		try {
			// Keeps the last path segment with its leading slash, so folder /tmp and URL path
			// /files/pkg.zip give /tmp/pkg.zip. A query string is part of getFile, so it ends up
			// in the name.
			String urlFile = m_url.getFile().substring(m_url.getFile().lastIndexOf("/"));
			File destinationFile = new File(destinationFolder + urlFile);
			fileOutput = new FileOutputStream(destinationFile);
			// Only FileNotFoundException from creating the file is caught here, because download
			// failures arrive already wrapped by the overload. The file stream is closed in
			// finally whether or not copying succeeded.
			download(fileOutput);
		} catch (FileNotFoundException e) {
			throw new InfraException(e, "Failed to download " + m_url.getFile() + " URL. ");
		} finally {
			try {
				if (fileOutput != null)
					fileOutput.close();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Copies the whole response body into the given stream. The caller keeps ownership of
	 * destinationFile, which is not closed here, while the URL input stream is closed in finally.
	 */
	public void download(FileOutputStream destinationFile) throws PssInternalException {
		InputStream input = null;
		try {
			input = getUrlInputStream();
			EnhancedInputStream enhancedInputStream = new EnhancedInputStream(input);
			enhancedInputStream.copyTo(destinationFile);
		} catch (Exception ie) {
			throw new InfraException(ie, "Failed to download " + m_url.getFile() + " URL. ");
		} finally {
			try {
				if (input != null)
					input.close();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Reads the entire response body into one in-memory string.
	 */
	public String download() throws PssInternalException {
		InputStream input = null;
		try {
			input = getUrlInputStream();
			EnhancedInputStream enhancedInputStream = new EnhancedInputStream(input);
			return enhancedInputStream.loadToString();
		} catch (Exception e) {
			throw new InfraException(e, "Failed to get the data content of " + m_url.getFile() + " URL. ");
		} finally {
			try {
				if (input != null)
					input.close();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Returns only the text up to the first line terminator, and the rest of the body is left
	 * unread when the stream closes. An empty body makes readLine return null.
	 */
	public String downloadFirstLine() throws PssInternalException {
		InputStream input = null;
		try {
			input = getUrlInputStream();
			EnhancedInputStream enhancedInputStream = new EnhancedInputStream(input);
			return enhancedInputStream.getLineNumberReader().readLine();
		} catch (Exception e) {
			throw new InfraException(e, "Failed to get the data content of " + m_url.getFile() + " URL. ");
		} finally {
			try {
				if (input != null)
					input.close();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Opens a new connection on every call, through m_proxy when it is set. Connect and read
	 * timeouts stay at the URLConnection defaults.
	 */
	private InputStream getUrlInputStream() throws IOException {
		URLConnection urlConnection = null;
		if (m_proxy == null) {
			urlConnection = m_url.openConnection();
		} else {
			urlConnection = m_url.openConnection(m_proxy);
		}
		return urlConnection.getInputStream();
	}

	/**
	 * Always builds an HTTP-type proxy. InetSocketAddress tries to resolve the host when
	 * constructed, so an unknown host yields an unresolved address rather than an exception, while
	 * a port outside 0 to 65535 throws IllegalArgumentException.
	 */
	public void setProxy(String proxyServer, int proxyPort) {
		InetSocketAddress inetSocketAddress = new InetSocketAddress(proxyServer, proxyPort);
		m_proxy = new Proxy(Proxy.Type.HTTP, inetSocketAddress);
	}
}
