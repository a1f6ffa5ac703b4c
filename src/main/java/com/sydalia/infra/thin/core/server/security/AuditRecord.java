/*
 * Accumulates one IP's audit data: connection and byte counts, distinct users, distinct error
 * traces, a truncation flag, a block reason and its creation time. print renders the record as one
 * RECORD_START to RECORD_END text block, and compareTo orders records by a risk key derived from
 * the connection count.
 */
package com.sydalia.infra.thin.core.server.security;

import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashSet;

public class AuditRecord implements Comparable<AuditRecord>{
	/**
	 * Creation time in milliseconds since the epoch, printed as START_TIME.
	 */
	private long m_time;
	private int m_connections;
	private int m_bytes;
	private String m_blockedReason;
	private String m_ip;
	private String m_risk;
	
	private HashSet<String> m_users;
	private HashSet<String> m_errors;
	private boolean m_dataTrunc;
	
	public AuditRecord(String ip) {
		m_time = System.currentTimeMillis();
		
		m_ip = ip;
		
		m_users = new HashSet<String>();
		m_errors = new HashSet<String>();
		m_dataTrunc = false;
	}

	public synchronized void reportConnection() {
		m_connections++;
	}

	/**
	 * Not synchronized; the last reason reported wins.
	 */
	public void reportBlock(String reason) {
		m_blockedReason = reason;
	}

	/**
	 * The key is computed once and then cached, so connections counted after the first call do not
	 * change the order. For example, 12 connections give "000000012" followed by a space and the
	 * IP, and any block reason gives "999999999" regardless of count. Zero-padding to nine digits
	 * makes string order follow numeric order.
	 */
	public String getRisk() {
		if (m_risk == null) {
			String risk = String.format("%09d", m_connections);
			if (m_blockedReason != null) {
				risk = "999999999";
			}
			
			risk += " " + m_ip;
			
			m_risk = risk;
		}
		
		return m_risk;
	}
	
	@Override
	public int compareTo(AuditRecord other) {
		return getRisk().compareTo(other.getRisk());
	}

	public void print(StringBuilder result) {
		result.append("RECORD_START IP:");
		result.append(m_ip);
		result.append(", CONNECTIONS:");
		result.append(m_connections);
		result.append(", BYTES:");
		result.append(m_bytes);
		result.append(", START_TIME:");
		result.append(m_time);
		result.append(", USERS:");
		result.append(getUsers());
		result.append(", TRUNC:");
		result.append(m_dataTrunc);
		
		result.append(", BLOCKED:");
		if (m_blockedReason != null) {
			result.append(m_blockedReason);
		}
		else {
			result.append("normal");
		}
		
		result.append(", ERRORS:");
		// With no errors, "NO " is followed on the same line by RECORD_END. With errors, each
		// distinct trace is printed, separated by a NEXT ERROR line.
		if (m_errors.size() == 0) {
			result.append("NO ");
		}
		else {
			result.append("YES\n");
			String errors = new EnhancedSet<String>(m_errors).toNiceString("\nNEXT ERROR\n");
			result.append(errors);
			result.append("\n");
		}
		
		result.append("RECORD_END\n");
	}

	private String getUsers() {
		return '"' + (new EnhancedSet<String>(m_users)).toNiceString() + '"';	
	}

	public synchronized void reportBytes(int amount) {
		m_bytes += amount;
	}

	public synchronized void reportUser(String user) {
		m_users.add(user);
	}

	public synchronized void reportDataTrunc() {
		m_dataTrunc = true;
	}

	/**
	 * Errors are kept as stack-trace strings in a set, so an identical trace is stored only once.
	 */
	public synchronized void reportError(Throwable error) {
		m_errors.add(PssInternalException.getMessageStackTrace(error, false));
	}
}
