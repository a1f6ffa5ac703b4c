/*
 * Carries one message between client and server: a single version character, then the header
 * parameters encoded as text, then the raw data buffer, the last two written and read through
 * ThinStreamer's amount-and-buffer calls. The byte-array constructor builds an outgoing package
 * with an empty header that callers fill with addHeaderData before calling write. The stream
 * constructor parses an incoming package in the same order write produces it, caps header and data
 * by the registry's size limits, and reports byte counts to the audit log when a client ip is
 * given.
 */
package com.sydalia.infra.thin.core.client;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.thin.core.ThinStreamer;
import com.sydalia.infra.thin.core.server.ThinRegistrySettings;
import com.sydalia.infra.thin.core.server.security.AuditLog;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.thin.InterfaceThinPackage;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * package to be send to infra server
 * 
 */
public class ThinPackage implements InterfaceThinPackage {
	/**
	 * Written as the first byte of every package by writeVersion and compared by checkVersion, so
	 * a package with a different first byte is rejected before any header is read.
	 */
	private static final char VERSION = 'A';
	private Parameters m_header;
	private byte[] m_data;
	/**
	 * Number of bytes of m_data that write sends and getDataAsString decodes; it can be smaller
	 * than the array, e.g. a 4096-byte buffer holding 100 used bytes sends only those 100.
	 */
	private int m_dataSizeForSend;
	/**
	 * ip of client
	 */
	private String m_ip;

	/**
	 * The buffer is kept as given and the header starts empty.
	 */
	public ThinPackage(byte[] data, int dataSizeForSend)
			throws PssInternalException {
		m_data = data;
		m_dataSizeForSend = dataSizeForSend;
		m_header = new Parameters();
	}

	/**
	 * Steps run version, header, data to mirror write; a null ip turns off audit reporting.
	 */
	public ThinPackage(InputStream ois, String ip) throws PssInternalException {
		m_ip = ip;
		checkVersion(ois);
		ThinRegistrySettings tr = ThinRegistrySettings.getInstance();
		int maxHeaderSize = tr.getSettingInt("header-size-limit");
		int maxDataSize = tr.getSettingInt("data-size-limit");
		// read header
		byte[] headerBytes = ThinStreamer.readAmountAndBuffer(ois,
				maxHeaderSize);
		// Called after each read, so an audited package yields two byte counts: header length,
		// then data length.
		reportBuffer(headerBytes);
		String headerData = EnhancedString.fromBytes(headerBytes);
		m_header = Parameters.fromStringWithSeparator(headerData);
		// read data
		m_data = ThinStreamer.readAmountAndBuffer(ois, maxDataSize);
		// For a received package the whole array counts as payload, unlike the outgoing
		// constructor where the caller gives the size.
		m_dataSizeForSend = m_data.length;
		reportBuffer(m_data);
	}

	public String getIp() {
		return m_ip;
	}

	private void reportBuffer(byte[] arr) {
		// Outgoing packages have no ip, so they are never audited.
		if (m_ip == null) {
			return;
		}
		AuditLog.getInstance().reportBytes(m_ip, arr.length);
	}

	/**
	 * The typed overloads convert the value to text and store it through the String overload; the
	 * Integer overload throws NullPointerException for a null value.
	 */
	public void addHeaderData(String key, boolean value)
			throws PssInternalException {
		addHeaderData(key, Boolean.toString(value));
	}

	public void addHeaderData(String key, Integer value)
			throws PssInternalException {
		addHeaderData(key, value.toString());
	}

	public void addHeaderData(String key, long value)
			throws PssInternalException {
		addHeaderData(key, Long.toString(value));
	}

	public void addHeaderData(String key, String value)
			throws PssInternalException {
		m_header.setParameter(key, value);
	}

	public void write(OutputStream oos) throws PssInternalException {
		writeVersion(oos);
		// toStringWithSeparator(false) gives the form that the stream constructor parses back with
		// fromStringWithSeparator.
		String toSend = m_header.toStringWithSeparator(false);
		byte[] buffer = EnhancedString.getBytes(toSend);
		ThinStreamer.writeAmountAndBuffer(oos, buffer, buffer.length);
		// Only the first m_dataSizeForSend bytes of m_data are sent.
		ThinStreamer.writeAmountAndBuffer(oos, m_data, m_dataSizeForSend);
	}

	private void writeVersion(OutputStream oos) throws PssInternalException {
		try {
			oos.write(VERSION);
		} catch (Exception e) {
			throw new InfraException(e, "failed writing version");
		}
	}

	private void checkVersion(InputStream is) throws PssInternalException {
		int read;
		try {
			read = is.read();
		} catch (Exception e) {
			InfraException ia = new InfraException(e, "failed reading version");
			// A read timeout is flagged with stream_timeout=true in the exception's internal data,
			// so callers can tell it apart from other read failures.
			if (e instanceof InterruptedIOException) {
				ia.setInternalData("stream_timeout", "true");
			}
			throw ia;
		}
		// -1 means the stream ended before any byte arrived, e.g. the peer closed without sending.
		if (read == -1) {
			throw new InfraException(null, "unexpected EOF");
		}
		char version = (char) read;
		if (version != VERSION) {
			throw new InfraException(null, "invalid version " + version);
		}
	}

	// getters

	@Override
	public byte[] getData() throws PssInternalException {
		return m_data;
	}

	@Override
	public String getDataAsString() throws PssInternalException {
		// Decodes only the first m_dataSizeForSend bytes; for a received package this is the whole
		// array.
		return EnhancedString.fromBytes(m_data, 0, m_dataSizeForSend);
	}

	public Parameters getHeader() {
		return m_header;
	}

	@Override
	public int getInstanceId() throws PssInternalException {
		return m_header.getParameterValueAsInteger("id", true);
	}

	@Override
	public String toString() {
		String asString;
		try {
			// A decoding failure is replaced by placeholder text so toString does not throw.
			asString = getDataAsString();
		} catch (Exception e) {
			asString = "data is not string";
		}
		return "header:\n" + m_header + " data:" + asString;
	}

	@Override
	public String getType() throws PssInternalException {
		return m_header.getParameterValue("type", true);
	}

	@Override
	public String getTypeVersion() throws PssInternalException {
		String version = m_header
				.getParameterValue("type-version", true);
		return version;
	}

	@Override
	public int getSliceSize() throws PssInternalException {
		return m_header.getParameterValueAsInteger("slice-size", true);
	}

	@Override
	public long getSliceTime() throws PssInternalException {
		return m_header.getParameterValueAsLong("slice-time", true);
	}

	public String getKey() throws PssInternalException {
		// Type and instance id are joined with no separator, e.g. type "sql" and id 12 give
		// "sql12".
		return getType() + getInstanceId();
	}
}
