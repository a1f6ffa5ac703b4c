/*
 * Builds a process-wide in-memory cache of how instances, servers, app tiers and environments
 * relate, and answers lookups such as which instance names sit on a given server. The first
 * getInstance call loads every instance-apptier link once and flattens each link into five rows:
 * one full row with all nine properties and four narrow rows. Each row set is keyed in a map by
 * its column layout. getValuesByProperty picks the smallest layout holding both properties and
 * scans its rows. clear drops the singleton so that the next getInstance reloads from the
 * database.
 */
package com.sydalia.shared.util.db.tables;

import com.sydalia.infra.db.DatabaseException;
import com.sydalia.infra.db.DbInstanceAppTiers;
import com.sydalia.infra.db.EnhancedDbInstanceApptier;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

public class InfraTables
{
	//INSTANCE MEMBERS=========================================================

	private InfraDataColumns m_columnsAllData;
	private InfraDataColumns m_columnsEnvironmentData;
	private InfraDataColumns m_columnsApptierData;
	private InfraDataColumns m_columnsInstanceData;
	private InfraDataColumns m_columnsServerData;

	/**
	 * Narrow sets get one row per link, so a server shared by many links is added once per link;
	 * whether those rows collapse to one depends on InfraDataRow's equals and hashCode.
	 */
	private HashSet<InfraDataRow> m_allData;
	private HashSet<InfraDataRow> m_environmentData;
	private HashSet<InfraDataRow> m_apptierData;
	private HashSet<InfraDataRow> m_instanceData;
	private HashSet<InfraDataRow> m_serverData;
	
	/**
	 * Keys are the five layouts and values their row sets; findColumnsByProperties searches the
	 * keys and getValuesByProperty reads the chosen value.
	 */
	private Hashtable<InfraDataColumns,HashSet<InfraDataRow>> m_columnsDataMap;

	//CLASS MEMBERS============================================================

	public static final String PROPERTY_INSTANCE_ID="INSTANCE_ID";
	public static final String PROPERTY_INSTANCE_NAME="INSTANCE_NAME";
	public static final String PROPERTY_TECHNOLOGY_CODE="TECHNOLOGY_CODE";
	public static final String PROPERTY_SERVER_ID="SERVER_ID";
	public static final String PROPERTY_SERVER_NAME="SERVER_NAME";
	public static final String PROPERTY_ENVIRONMENT_ID="ENVIRONMENT_ID";
	public static final String PROPERTY_ENVIRONMENT_NAME="ENVIRONMENT_NAME";
	public static final String PROPERTY_APPTIER_ID="APPTIER_ID";
	public static final String PROPERTY_APPTIER_NAME="APPTIER_NAME";

	/**
	 * Volatile so that the unlocked first read in getInstance sees a fully built table once
	 * another thread has published it.
	 */
	private static volatile InfraTables m_instance;
	/**
	 * Shared monitor for building and clearing, so a reset cannot interleave with a build.
	 */
	private static volatile Integer m_lock=new Integer(1);

	//CONSTRUCTION AND INITIALIZATION==========================================
	
	private InfraTables()
		throws PssInternalException
	{
		m_columnsDataMap=new Hashtable<InfraDataColumns,HashSet<InfraDataRow>>();

		m_columnsAllData=new InfraDataColumns();
		m_columnsEnvironmentData=new InfraDataColumns();
		m_columnsApptierData=new InfraDataColumns();
		m_columnsInstanceData=new InfraDataColumns();
		m_columnsServerData=new InfraDataColumns();
		
		m_allData=new HashSet<InfraDataRow>();
		m_environmentData=new HashSet<InfraDataRow>();
		m_apptierData=new HashSet<InfraDataRow>();
		m_instanceData=new HashSet<InfraDataRow>();
		m_serverData=new HashSet<InfraDataRow>();

		// Full layout positions are instance id, name and technology at 0-2, server at 3-4, app
		// tier at 5-6 and environment at 7-8; rows below are sized from size(), so indexes must
		// stay below it.
		m_columnsAllData.setColumn(PROPERTY_INSTANCE_ID,0);
		m_columnsAllData.setColumn(PROPERTY_INSTANCE_NAME,1);
		m_columnsAllData.setColumn(PROPERTY_TECHNOLOGY_CODE,2);
		m_columnsAllData.setColumn(PROPERTY_SERVER_ID,3);
		m_columnsAllData.setColumn(PROPERTY_SERVER_NAME,4);
		m_columnsAllData.setColumn(PROPERTY_APPTIER_ID,5);
		m_columnsAllData.setColumn(PROPERTY_APPTIER_NAME,6);
		m_columnsAllData.setColumn(PROPERTY_ENVIRONMENT_ID,7);
		m_columnsAllData.setColumn(PROPERTY_ENVIRONMENT_NAME,8);

		m_columnsEnvironmentData.setColumn(PROPERTY_ENVIRONMENT_ID,0);
		m_columnsEnvironmentData.setColumn(PROPERTY_ENVIRONMENT_NAME,1);

		m_columnsApptierData.setColumn(PROPERTY_APPTIER_ID,0);
		m_columnsApptierData.setColumn(PROPERTY_APPTIER_NAME,1);

		m_columnsInstanceData.setColumn(PROPERTY_INSTANCE_ID,0);
		m_columnsInstanceData.setColumn(PROPERTY_INSTANCE_NAME,1);
		m_columnsInstanceData.setColumn(PROPERTY_TECHNOLOGY_CODE,2);

		m_columnsServerData.setColumn(PROPERTY_SERVER_ID,0);
		m_columnsServerData.setColumn(PROPERTY_SERVER_NAME,1);

		// Only layouts put in this map can ever be chosen by a lookup.
		m_columnsDataMap.put(m_columnsAllData,m_allData);
		m_columnsDataMap.put(m_columnsEnvironmentData,m_environmentData);
		m_columnsDataMap.put(m_columnsApptierData,m_apptierData);
		m_columnsDataMap.put(m_columnsInstanceData,m_instanceData);
		m_columnsDataMap.put(m_columnsServerData,m_serverData);

		// An empty result leaves all five sets empty, so later lookups return empty sets rather
		// than failing.
		EnhancedDbInstanceApptier[] instanceApptiers=DbInstanceAppTiers.loadAll().toArray(new EnhancedDbInstanceApptier[0]);
		EnhancedDbInstanceApptier instanceApptier;
		InfraDataRow dataRowAll;
		InfraDataRow dataRowEnvironment;
		InfraDataRow dataRowApptier;
		InfraDataRow dataRowInstance;
		InfraDataRow dataRowServer;
		for (int i=0;i<instanceApptiers.length;i++)
		{
			instanceApptier=instanceApptiers[i];
			// Fresh rows are made on each pass, because changing a row already added to a HashSet
			// would corrupt its hashing.
			dataRowAll=new InfraDataRow(m_columnsAllData.size());
			dataRowEnvironment=new InfraDataRow(m_columnsEnvironmentData.size());
			dataRowApptier=new InfraDataRow(m_columnsApptierData.size());
			dataRowInstance=new InfraDataRow(m_columnsInstanceData.size());
			dataRowServer=new InfraDataRow(m_columnsServerData.size());

			// Indexes are looked up by property name, so reordering the setColumn calls above
			// needs no change here.
			dataRowInstance.setData(m_columnsInstanceData.getColumnIndex(PROPERTY_INSTANCE_ID).intValue(),instanceApptier.getInstance().getId());
			dataRowInstance.setData(m_columnsInstanceData.getColumnIndex(PROPERTY_INSTANCE_NAME).intValue(),instanceApptier.getInstance().getName());
			dataRowInstance.setData(m_columnsInstanceData.getColumnIndex(PROPERTY_TECHNOLOGY_CODE).intValue(),instanceApptier.getInstance().getTechnology().getCode());

			m_instanceData.add(dataRowInstance);

			dataRowServer.setData(m_columnsServerData.getColumnIndex(PROPERTY_SERVER_ID).intValue(),instanceApptier.getInstance().getServer().getId());
			dataRowServer.setData(m_columnsServerData.getColumnIndex(PROPERTY_SERVER_NAME).intValue(),instanceApptier.getInstance().getServer().getName());

			m_serverData.add(dataRowServer);

			dataRowApptier.setData(m_columnsApptierData.getColumnIndex(PROPERTY_APPTIER_ID).intValue(),instanceApptier.getAppTier().getId());
			dataRowApptier.setData(m_columnsApptierData.getColumnIndex(PROPERTY_APPTIER_NAME).intValue(),instanceApptier.getAppTier().getName());

			m_apptierData.add(dataRowApptier);

			dataRowEnvironment.setData(m_columnsEnvironmentData.getColumnIndex(PROPERTY_ENVIRONMENT_ID).intValue(),instanceApptier.getAppTier().getEnvironment().getId());
			dataRowEnvironment.setData(m_columnsEnvironmentData.getColumnIndex(PROPERTY_ENVIRONMENT_NAME).intValue(),instanceApptier.getAppTier().getEnvironment().getName());
			
			m_environmentData.add(dataRowEnvironment);

			// The full row repeats every narrow value, so cross-group lookups such as server name
			// to environment name can be answered from one row.
			dataRowAll.setData(m_columnsAllData.getColumnIndex(PROPERTY_INSTANCE_ID).intValue(),instanceApptier.getInstance().getId());
			dataRowAll.setData(m_columnsAllData.getColumnIndex(PROPERTY_INSTANCE_NAME).intValue(),instanceApptier.getInstance().getName());
			dataRowAll.setData(m_columnsAllData.getColumnIndex(PROPERTY_TECHNOLOGY_CODE).intValue(),instanceApptier.getInstance().getTechnology().getCode());
			dataRowAll.setData(m_columnsAllData.getColumnIndex(PROPERTY_SERVER_ID).intValue(),instanceApptier.getInstance().getServer().getId());
			dataRowAll.setData(m_columnsAllData.getColumnIndex(PROPERTY_SERVER_NAME).intValue(),instanceApptier.getInstance().getServer().getName());
			dataRowAll.setData(m_columnsAllData.getColumnIndex(PROPERTY_APPTIER_ID).intValue(),instanceApptier.getAppTier().getId());
			dataRowAll.setData(m_columnsAllData.getColumnIndex(PROPERTY_APPTIER_NAME).intValue(),instanceApptier.getAppTier().getName());
			dataRowAll.setData(m_columnsAllData.getColumnIndex(PROPERTY_ENVIRONMENT_ID).intValue(),instanceApptier.getAppTier().getEnvironment().getId());
			dataRowAll.setData(m_columnsAllData.getColumnIndex(PROPERTY_ENVIRONMENT_NAME).intValue(),instanceApptier.getAppTier().getEnvironment().getName());
			
			m_allData.add(dataRowAll);
		}
	}
	
	//CLASS METHODS============================================================

	public static InfraTables getInstance()
		throws PssInternalException
	{
		// Double-checked locking: once the table is built, the fast path skips the lock, and the
		// second null test inside the lock stops two threads that both saw null from building
		// twice.
		InfraTables infraTables;

		if (m_instance!=null)
			return m_instance;

		synchronized (m_lock)
		{
			if (m_instance==null)
			{
				// The table is assigned only after the constructor returns, so a failing load
				// throws and leaves m_instance null, and the next call retries.
				infraTables=new InfraTables();
				m_instance=infraTables;
			}
		}

		return m_instance;
	}
	
	//----------------------------------------------------------

	public static void clear()
	{
		synchronized (m_lock)
		{
			// Only the reference is dropped; a caller still holding the old table keeps its data.
			m_instance=null;
		}
	}

	//PUBLIC METHODS===========================================================

	public HashSet<String> getValuesByProperty(String inputProperty, String inputPropertyValue, String resultProperty)
		throws PssInternalException
	{
		HashSet<String> values=new HashSet<String>();
		InfraDataColumns columns;
		InfraDataRow row;
		Integer index;
		
		// Example: SERVER_NAME "srv1" with result INSTANCE_NAME only fits the full layout, so all
		// its rows are scanned, and each row on srv1 adds its instance name; repeats merge in the
		// result set.
		columns=findColumnsByProperties(inputProperty,resultProperty);
		for (Iterator<InfraDataRow> iter=m_columnsDataMap.get(columns).iterator();iter.hasNext();)
		{
			row=iter.next();
			index=columns.getColumnIndex(inputProperty);
			// getData yields a String, so ids are matched in their stored text form; no match
			// leaves the result empty.
			if (row.getData(index).equals(inputPropertyValue))
				values.add(row.getData(columns.getColumnIndex(resultProperty)));
		}
		
		return values;
	}
	
	//PRIVATE METHODS==========================================================
	
	// Picks the narrowest column set that holds both properties.
	private InfraDataColumns findColumnsByProperties(String inputProperty,String resultProperty)
		throws PssInternalException
	{
		InfraDataColumns matchingColumns=null;
		
		for (Iterator<InfraDataColumns> iter=m_columnsDataMap.keySet().iterator();iter.hasNext();)
		{
			InfraDataColumns columns=iter.next();
			// A layout is taken when it holds both properties and the current pick is not already
			// as small or smaller. Example: ENVIRONMENT_ID with ENVIRONMENT_NAME fits the full
			// layout (9) and the environment layout (2), and the 2-column one wins in either
			// order.
			if (columns.containsColumns(inputProperty,resultProperty) && !(matchingColumns!=null && matchingColumns.size()<=columns.size()))
				matchingColumns=columns;
		}
		// Reached for a property name that no layout holds, and the message lists the full
		// layout's columns.
		if (matchingColumns==null)
			throw new DatabaseException(null,"invalid properties ("+inputProperty+","+resultProperty+"), supported properties are "+m_columnsAllData);
		return matchingColumns;
	}
}
