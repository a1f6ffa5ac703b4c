/*
 * Describes one IP-range rule of a location definition, stored through DbDefinitionRule with its
 * own column names and in_db_location_rule.xml. loadObject and fillObjectProperties first let the
 * base class handle the common columns, then add the numeric start and end IPs and their display
 * strings.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;

public class DbLocationRule extends DbDefinitionRule {
	private static final String QUERIES_FILE = "in_db_location_rule.xml";

	// Fields
	public static final String ID = "LOCATION_RULE_ID";
	public static final String DEF_ID  = "LOCATION_DEF_ID";
	public static final String START_IP = "LOCATION_RULE_START_IP";
	public static final String END_IP = "LOCATION_RULE_END_IP";
	public static final String START_IP_STR = "LOCATION_RULE_START_IP_STR";
	public static final String END_IP_STR = "LOCATION_RULE_END_IP_STR";
	public static final String DELETED = "LOCATION_RULE_DELETED";

	/**
	 * The numeric bounds are kept as strings and only parsed to Long by getStartIp and getEndIp.
	 */
	private String m_startIp;
	private String m_endIp;
	private String m_startIpStr;
	private String m_endIpStr;

	public DbLocationRule(HashMap<String, String> row, String prefixIndicator) throws PssInternalException {
		super(row, prefixIndicator);
	}

	public DbLocationRule() throws PssInternalException {
		super();
	}

	public DbLocationRule(int id, boolean mode) {
		super(id, mode);
	}

	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException {
		// The base result is ignored; this method returns true once the four IP columns are
		// copied, each null when absent from the row.
		super.loadObject(dbResult, fromVersion);
		m_startIp = dbResult.get(START_IP);
		m_endIp = dbResult.get(END_IP);
		m_startIpStr = dbResult.get(START_IP_STR);
		m_endIpStr = dbResult.get(END_IP_STR);
		return true;
	}

	@Override
	protected void fillObjectProperties(Parameters p, boolean forUpdate) throws PssInternalException {
		// The base parameters are set first, then the four IP columns are added to the same
		// Parameters object.
		super.fillObjectProperties(p, forUpdate);
		p.setParameter(START_IP, m_startIp);
		p.setParameter(END_IP, m_endIp);
		p.setParameter(START_IP_STR, m_startIpStr);
		p.setParameter(END_IP_STR, m_endIpStr);
	}

	@Override
	protected String getIdFieldName() {
		return ID;
	}

	@Override
	protected String getQueryFileName() {
		return QUERIES_FILE;
	}

	@Override
	protected String getDefinitionIdFieldName() {
		return DEF_ID;
	}

	public Long getStartIp() {
		// Parses on every call; a null or non-numeric value throws NumberFormatException here
		// rather than when it was set.
		return Long.valueOf(m_startIp);
	}

	public Long getEndIp() {
		return Long.valueOf(m_endIp);
	}

	public String getStartIpStr() {
		return m_startIpStr;
	}

	public String getEndIpStr() {
		return m_endIpStr;
	}

	@Override
	protected String getDeletedFieldName() {
		return DELETED;
	}
	
	/**
	 * No check is made on the text; a bad value only surfaces when getStartIp parses it.
	 */
	public void setStartIp(String ip) {
		m_startIp = ip;
	}
	
	public void setEndIp(String ip) {
		m_endIp = ip;
	}
	
	public void setStartIpStr(String ipStr) {
		m_startIpStr = ipStr;
		
	}
	
	public void setEndIpStr(String ipStr) {
		m_endIpStr = ipStr;
	}	
}
