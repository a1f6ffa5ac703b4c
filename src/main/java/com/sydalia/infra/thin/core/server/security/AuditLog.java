/*
 * Collects per-IP audit records and queue-time statistics in the current log instance, and writes
 * them out in batches to the audit logger. Report methods find or create an AuditRecord under the
 * log's lock, then update it under the record's own lock. dump swaps in a fresh instance so new
 * reports go there, waits ten seconds, and then writes the old log's records, sorted, as one text
 * block followed by queue statistics.
 */
package com.sydalia.infra.thin.core.server.security;

import com.sydalia.infra.thin.ThinServerLogger;
import com.sydalia.infra.thin.core.server.ThinServerQueue;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.time.EnhancedTime;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

public class AuditLog {
	private static volatile AuditLog m_instance;
	
	/**
	 * Must run before getInstance is used, since getInstance otherwise returns null. Each call
	 * replaces the current log and discards its data.
	 */
	public static void initOnlyOnce() throws PssInternalException {
		m_instance = new AuditLog();
	}
	
	public static AuditLog getInstance() {
		return m_instance;
	}
	
	
	private HashMap<String, AuditRecord> m_records;
	
	private long m_queueTime = 0;
	private long m_consumes = 0;
	
	public AuditLog() {
		m_records = new HashMap<String, AuditRecord>();
	}
	
	/**
	 * Only the lookup holds the log's lock. The record is updated after that lock is released, and
	 * the same pattern is used by every report method.
	 */
	public void reportConnection(String ip) {
		AuditRecord record = getRecord(ip);
		record.reportConnection();
	}


	/**
	 * A record is created on the first report from an IP. Records are never removed from a log;
	 * they leave only when dump replaces the whole log.
	 */
	private synchronized AuditRecord getRecord(String ip) {
		AuditRecord record = m_records.get(ip);
		if (record == null) {
			record = new AuditRecord(ip);	
			m_records.put(ip, record);
		}
		return record;
	}


	public void reportBlock(String ip, String reason) {
		AuditRecord record = getRecord(ip);
		record.reportBlock(reason);
	}


	public void reportUser(String ip, String user) {
		AuditRecord record = getRecord(ip);
		record.reportUser(user);
	}


	public void reportDataTrunc(String ip) {
		AuditRecord record = getRecord(ip);
		record.reportDataTrunc();
	}


	public void reportError(String ip, Throwable error) {
		AuditRecord record = getRecord(ip);
		record.reportError(error);
	}


	public void reportBytes(String ip, int amount) {
		AuditRecord record = getRecord(ip);
		record.reportBytes(amount);
	}
	
	public static void dump() throws PssInternalException {
		// swap in a fresh log and give pending reports time to finish before dumping the old one
		AuditLog previos = m_instance;
		m_instance = new AuditLog();
		
		EnhancedTime.sleep(10*1000);
		
		// Callers that fetched the old instance just before the swap may still write to it, and
		// the sleep gives them time to finish.
		previos.dumpWorker();
	}
	
	public String getDump() throws PssInternalException {
		LinkedList<AuditRecord> records = new LinkedList<AuditRecord>();
		records.addAll(m_records.values());
		
		// Sorts ascending by the record's risk key: a record with 3 connections precedes one with
		// 12, and blocked records, whose key starts with nine 9s, come after any lower count.
		Collections.sort(records);
		
		StringBuilder result = new StringBuilder();
		
		result.append("Audit data:\n");
		
		for (AuditRecord record : records) {
			record.print(result);
		}
		
		dumpQueueData(result);
		
		String data = result.toString();
		
		return data;
	}
	
	private void dumpWorker() throws PssInternalException {
		String data = getDump();
		
		ThinServerLogger.getAudit().config("1000026", data, new Object[] {data});
	}

	/**
	 * Uses integer division, so a queue time of 1050 over 4 consumes gives an average of 262. With
	 * zero consumes the average stays 0.
	 */
	private void dumpQueueData(StringBuilder result) {
		long average = 0;
		if (m_consumes > 0) {
			average = m_queueTime / m_consumes;
		}
		
		result.append("\n Queue time: " + m_queueTime + " consumes: " + m_consumes + " average: " + average + " size: " + ThinServerQueue.getInstance().getSize());
	}

	/**
	 * These totals are reset only when dump replaces the log.
	 */
	public synchronized void reportConsume(long queueTime) throws PssInternalException {
		m_queueTime += queueTime;
		m_consumes++;
	}
	
}
