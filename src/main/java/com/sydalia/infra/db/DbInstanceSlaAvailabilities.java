/*
 * Loads every instance SLA availability record with the GetAll query, building one
 * DbInstanceSlaAvailability per row from that row's column values with an empty prefix.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.LinkedList;

public class DbInstanceSlaAvailabilities
{
	private static final String QUERIES_FILE = "in_db_instance_sla_availabilities.xml";
	
	private LinkedList<DbInstanceSlaAvailability> m_availabilities = new LinkedList<DbInstanceSlaAvailability>();

	private void add(DbInstanceSlaAvailability location)
	{
		m_availabilities.add(location);
	}
	
	public LinkedList<DbInstanceSlaAvailability> getList()
	{
		// Returns the internal list itself, so changes the caller makes show up in this object.
		return m_availabilities;
	}

	public static DbInstanceSlaAvailabilities loadAll() throws PssInternalException
	{
		DbInstanceSlaAvailabilities dbAvailabilities = new DbInstanceSlaAvailabilities();
		
		I3DbQuery query = new I3DbQuery("GetAll", QUERIES_FILE);
		while(query.skipToNextRow())
		{
			DbInstanceSlaAvailability availability = new DbInstanceSlaAvailability(query.getCurrentRowValues(), "");
			dbAvailabilities.add(availability);
		}
		
		return dbAvailabilities;
	}
}
