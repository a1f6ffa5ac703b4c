/*
 * Represents one dependency between a major and a minor instance as a database object keyed by
 * both ids. The same two id columns serve as the query key and as the stored properties.
 * loadObject rebuilds both instances from those columns, and the getters call load before
 * returning them.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;

public class DbInstanceDependency extends DatabaseObjectKeyString
{
	private static final String		QUERIES_FILE	= "in_db_instance_dependency.xml";

	public static final String		MAJOR			= "DEPENDENCY_MAJOR_INSTANCE";

	public static final String		MINOR			= "DEPENDENCY_MINOR_INSTANCE";

	private DbInstance				m_major;
	
	private DbInstance				m_minor;
	
	public DbInstanceDependency(String id, boolean addMode)
	{
		super(id, addMode);
	}
	
	/**
	 * The key puts the major id first: major 3 and minor 7 give 3-7, so swapping the arguments
	 * names a different dependency.
	 */
	public DbInstanceDependency(DbInstance major, DbInstance minor, boolean addMode)
    {
		super(major.getId() + "-" + minor.getId(), addMode);
		m_major = major;
		m_minor = minor;
    }

	protected void addFieldsForComplexId(Parameters queryParameters) throws PssInternalException
	{
		// Reuses fillObjectProperties, so the key fields and the stored fields are the same two
		// columns; changing one changes both.
		fillObjectProperties(queryParameters, true);
	}
	
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException
	{
		properties.setParameter(MAJOR, m_major.getId());
		properties.setParameter(MINOR, m_minor.getId());
	}

	protected String getQueriesFile()
	{
		return (QUERIES_FILE);
	}

	protected boolean isUpdatable()
	{
		return (true);
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException if either column is missing or not numeric.
	 */
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException
	{
		String majorId = dbResult.get(MAJOR);
		m_major = new DbInstance(Integer.parseInt(majorId), false);
		
		String minorId = dbResult.get(MINOR);
		m_minor = new DbInstance(Integer.parseInt(minorId), false);
		
		return (true);
	}
	
	public DbInstance getMajorInstance() throws PssInternalException
	{
		load();
		return (m_major);
	}

	public DbInstance getMinorInstance() throws PssInternalException
	{
		load();
		return (m_minor);
	}

	/**
	 * Builds a key-only dependency in major-minor order and passes mandatory to loadObjectFromDb.
	 */
	public static DbInstanceDependency load(DbInstance majorInstance, DbInstance minorInstance, boolean mandatory) throws PssInternalException
	{
		DbInstanceDependency dbInstanceDependency = new DbInstanceDependency(majorInstance, minorInstance, false);
		return ((DbInstanceDependency)(dbInstanceDependency.loadObjectFromDb(mandatory)));
	}
	
	public static void cleanDeleted() throws PssInternalException
	{
		DatabaseObject.cleanDeleted(QUERIES_FILE);
	}
}
