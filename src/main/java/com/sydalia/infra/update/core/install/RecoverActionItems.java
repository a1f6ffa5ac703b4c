/*
 * Records, per server, which action items were raised while a set of updates was applied, storing
 * one record per server, update and item through the queries file. add accumulates item sequence
 * ids and writes any missing records. complete later adds the matching pending items to the list
 * shown to the user, then deletes the records for the applied servers. cleanAll runs the CleanAll
 * query with no parameters.
 */
package com.sydalia.infra.update.core.install;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.UpdatesIds;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.HashMap;
import java.util.HashSet;

public class RecoverActionItems 
{
	private static final String QUERIES_FILE = "in_db_update_item.xml";
	
	private UpdatesIds m_updates ;
	/**
	 * Item ids seen so far for each server; this class adds to the map but never clears it.
	 */
	private	HashMap<DbServer, HashSet<Integer>> m_serversItems ;

	public RecoverActionItems(UpdatesIds updatesIds)
	{
		m_updates = updatesIds ;
		m_serversItems = new HashMap<DbServer, HashSet<Integer>>() ;
	}
	
	public synchronized void add(ActionItems actionItems, DbServer dbServer) throws PssInternalException
	{
		// An empty item list writes nothing and creates no map entry.
		if (actionItems.getSize()==0)
		{
			return ;
		}
		
		HashSet<Integer> items = m_serversItems.get(dbServer) ;
		if (items==null)
		{
			items = new HashSet<Integer>() ;
			m_serversItems.put(dbServer, items) ;
		}
		items.addAll(actionItems.getSequenceIds()) ;
		// The whole accumulated set is written again, not just the new ids, and existing records
		// are skipped through IsExist. Example: 2 updates and items {5, 7} mean 4 existence checks
		// on every call.
		addToDb(dbServer, items) ;
	}
	
	private void addToDb(DbServer dbServer, HashSet<Integer> items) throws PssInternalException
	{
		for (Integer item : items)
		{
			for (UpdateId updateId : m_updates)
			{
				addToDb(dbServer, updateId, item) ;
			}
		}
	}
	
	private void addToDb(DbServer dbServer, UpdateId updateId, Integer item) throws PssInternalException
	{
		if (isExist(dbServer, updateId, item))
		{
			return ;
		}
		addNew(dbServer, updateId, item);
	}

	private boolean isExist(DbServer dbServer, UpdateId updateId, Integer item) throws PssInternalException 
	{
		Parameters parameters = getParameters(dbServer, updateId, item);
		I3DbQuery query = new I3DbQuery("IsExist", QUERIES_FILE, parameters) ;
		if (query.getAffectedRows()==0)
		{
			return false ;
		}
		
		return true ;
	}


	private Parameters getParameters(DbServer dbServer, UpdateId updateId, Integer item) throws PssInternalException 
	{
		Parameters parameters = new Parameters() ;
		parameters.setParameter("SERVER_ID", dbServer.getId()) ;
		parameters.setParameter("UPDATE_ID", updateId.toString()) ;
		// ITEM_ID is left out for a null item, which deleteFromDb uses to pass only the server and
		// the update.
		if (item!=null)
		{
			parameters.setParameter("ITEM_ID", item.intValue()) ;
		}

		return parameters ;
	}

	private void addNew(DbServer dbServer, UpdateId updateId, Integer item) throws PssInternalException
	{
		Parameters parameters = getParameters(dbServer, updateId, item);
		new I3DbQuery("AddNew", QUERIES_FILE, parameters) ;
	}
	
	public void complete(ActionItems showToUserItems, DbServers appliedServers) throws PssInternalException
	{
		// Related items are read before deleteRecovered removes the records they are found
		// through, so this order matters.
		showToUserItems.add(getRelatedItems(appliedServers), true);
		deleteRecovered(appliedServers) ;
	}

	private ActionItems getRelatedItems(DbServers appliedServers) throws PssInternalException 
	{
		ActionItems all = ActionItems.getPendingItems() ;
		ActionItems result = new ActionItems() ;
		Parameters parameters = new Parameters() ;
		parameters.setParameter("SERVERS", appliedServers.getIdsParameter()) ;
		parameters.setParameter("UPDATES", m_updates.getListForInSql()) ;
		I3DbQuery query = new I3DbQuery("GetRelated", QUERIES_FILE, parameters) ;
		while (query.skipToNextRow())
		{
			int id = query.getCurrentRowColumnValueAsInteger("ITEM_ID") ;
			// Each returned ITEM_ID is looked up among the items from ActionItems.getPendingItems,
			// and the matches are merged into the result.
			result.add(all.filterBySequenceId(id), true) ;
		}
		
		return result ;
	}
	
	private void deleteRecovered(DbServers appliedServers) throws PssInternalException
	{
		for (DbServer dbServer : appliedServers)
		{
			for (UpdateId updateId : m_updates)
			{
				deleteFromDb(dbServer, updateId) ;
			}
		}
		
		
	}

	private void deleteFromDb(DbServer dbServer, UpdateId updateId) throws PssInternalException 
	{
		Parameters parameters = getParameters(dbServer, updateId, null) ;
		new I3DbQuery("Delete", QUERIES_FILE, parameters) ;
	}

	public static void cleanAll() throws PssInternalException
	{
		new I3DbQuery("CleanAll", QUERIES_FILE) ;
	}
}
