/*
 * Holds one limit record: a code, an amount, an expiration time and an encrypted text, read and
 * written through named parameters of in_db_limit_violation.xml. Every public getter and setter
 * calls the inherited load() before touching its field, and fillObjectProperties and
 * addFieldsForComplexId read the code through getLimitCode, so writing the object also triggers
 * that call. The key combines the code with the expiration time.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.DbField;

import java.util.HashMap;

public class DbLimitViolation extends DatabaseObjectKeyString {

	private static final String QUERIES_FILE = "in_db_limit_violation.xml";
	
	private static final String LIMIT_CODE = "LIMIT_CODE";
	private static final String LIMIT_AMOUNT = "LIMIT_AMOUNT";
	private static final String LIMIT_EXPIRATION_DATE = "LIMIT_EXPIRATION_DATE";
	private static final String LIMIT_ENCRYPTED = "LIMIT_ENCRYPTED";
	
	private String m_limitCode;
	private int m_limitAmount;
	private long m_expirationDate;
	private String m_encrypted;

	public DbLimitViolation(HashMap<String, String> h, String prefixIndicator) throws PssInternalException {
		super(h, prefixIndicator);
	}
	
	public DbLimitViolation(String code, boolean mode) {
		super(code, mode);
	}

	@Override
	protected boolean isUpdatable() {
		return true;
	}

	@Override
	protected String getQueriesFile() {
		return QUERIES_FILE;
	}

	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException {
		m_limitCode = dbResult.get(LIMIT_CODE);
		// The amount is parsed through DbField.getInteger and the expiration through
		// DbField.getTime; the encrypted text is kept as the raw string.
		m_limitAmount = new DbField(dbResult.get(LIMIT_AMOUNT)).getInteger();
		m_expirationDate = new DbField(dbResult.get(LIMIT_EXPIRATION_DATE)).getTime();
		m_encrypted = dbResult.get(LIMIT_ENCRYPTED);
		return true;
	}

	@Override
	protected void fillObjectProperties(Parameters p, boolean forUpdate) throws PssInternalException {
		p.setParameter(LIMIT_CODE, getLimitCode());
		p.setParameter(LIMIT_AMOUNT, m_limitAmount);
		p.setParameter(LIMIT_EXPIRATION_DATE, DbField.toTime(m_expirationDate, false));
		// Only the encrypted text is passed through DbField.wrapNullable; the code goes through
		// getLimitCode, so load() runs first.
		p.setParameter(LIMIT_ENCRYPTED, DbField.wrapNullable(m_encrypted));
	}
	
	@Override
	protected void addFieldsForComplexId(Parameters queryParams)
			throws PssInternalException {
		queryParams.setParameter(LIMIT_CODE, getLimitCode());
		// The expiration is converted with the same DbField.toTime call as in
		// fillObjectProperties, so the key value is built the same way as the stored column.
		queryParams.setParameter(LIMIT_EXPIRATION_DATE, DbField.toTime(m_expirationDate, false));
		super.addFieldsForComplexId(queryParams);
	}

	public String getLimitCode() throws PssInternalException {
		load();
		return m_limitCode;
	}
	public void setLimitCode(String limitCode) throws PssInternalException {
		load();
		m_limitCode = limitCode;
	}

	public int getLimitAmount() throws PssInternalException {
		load();
		return m_limitAmount;
	}
	public void setLimitAmount(int limitAmount) throws PssInternalException {
		load();
		m_limitAmount = limitAmount;
	}
	
	public void setExpirationDate(long date) throws PssInternalException {
		load();
		m_expirationDate = date;		
	}
	
	public long getExpirationDate() throws PssInternalException {
		load();
		return m_expirationDate;		
	}

	/**
	 * Unboxes its argument, so a null Integer throws NullPointerException before setLimitAmount
	 * runs.
	 */
	public void setAmount(Integer amount) throws PssInternalException {
		setLimitAmount(amount);
	}

	/**
	 * Same as setAmount: a null Long throws NullPointerException when unboxed.
	 */
	public void setExpireTime(Long time) throws PssInternalException {
		setExpirationDate(time);
	}

	/**
	 * The encrypted validation text the limit was read from.
	 */
	public void setEncrypted(String encrypted) throws PssInternalException {
		load();
		m_encrypted = encrypted;
	}

	public String getEncrypted() throws PssInternalException {
		load();
		return m_encrypted;
	}
}
