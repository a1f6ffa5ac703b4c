/*
 * Wraps one database row describing a technology's license usage: the constructor reads the
 * technology name and converts the current and limit amount columns through DbField, and
 * isExceeded compares those two numbers.
 */
package com.sydalia.infra.license.core;

import com.sydalia.shared.util.dbms.DbField;

import java.util.HashMap;

/**
 *
 * Holds the licenses limit analysis info
 *
 */

public class LicenseLimit
{
	
	private static final String TECHNOLOGY = "TECHNOLOGY";
	private static final String CURRENT_AMOUNT = "CURRENT_AMOUNT";
	private static final String LIMIT_AMOUNT = "LIMIT_AMOUNT";
	
	private String m_technology;
	private int m_currentAmount;
	private int m_limitAmount;
	
	public LicenseLimit(HashMap<String, String> dbResult)
	{
		m_technology = (String)dbResult.get(TECHNOLOGY);
		m_currentAmount = (new DbField(dbResult.get(CURRENT_AMOUNT))).getInteger();
		m_limitAmount = (new DbField(dbResult.get(LIMIT_AMOUNT))).getInteger();
	}
	
	/**
	 * checks if limit is exceeded
	 * @return true indicates has exceeded
	 */
	public boolean isExceeded()
	{
		// The test is strictly greater, so a current amount equal to the limit, such as 5 of 5, is
		// not exceeded.
		if(m_currentAmount > m_limitAmount)
			return true;
		else 
			return false;
	}
	
	public String getTechnology() 
	{
		return m_technology;
	}
	
	public int getCurrentAmount() 
	{
		return m_currentAmount;
	}
	
	public int getLimitAmount()
	{
		return m_limitAmount;
	}
	
}
