/*
 * Holds URL groups in insertion order and builds them from query rows. loadAll takes every row of
 * GetAll, while loadByProxy passes the proxy id as the proxy parameter to GetGroupUrlsByProxy.
 * Each row becomes a DbUrlGroup with an empty namespace, and no matching rows gives an empty
 * container, not null.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.LinkedList;

/*
* Infrastructure DB URL Groups
*
* This is a container of URL GROUPS
* 
* Infrastructure DB MAPPING:
* ===================
* in_db_url_groups.xml
* 
* VAR USAGE:
* =============
* m_urlGroups - list of url groups
*/
public class DbUrlGroups {

	public static final String QUERIES_FILE = "in_db_url_groups.xml";
	
	private LinkedList<DbUrlGroup> m_urlGroups = new LinkedList<DbUrlGroup>();
	
	public void add(DbUrlGroup group) {
		m_urlGroups.add(group);
	}

	public void addIfNotExists(DbUrlGroup group) {
		// Duplicates are detected with DbUrlGroup's equals, so the check depends on how that class
		// defines equality.
		if (m_urlGroups.contains(group))
			return;
		add(group);
	}
	
	public LinkedList<DbUrlGroup> getList() {
		// Returns the live list, so changes made by the caller alter this container.
		return m_urlGroups;
	}

	public static DbUrlGroups loadAll() throws PssInternalException {
		
		DbUrlGroups urlGroup = new DbUrlGroups();
		
		I3DbQuery query = new I3DbQuery("GetAll", QUERIES_FILE);
		
		while(query.skipToNextRow()) {

			DbUrlGroup dbproxy = new DbUrlGroup(query.getCurrentRowValues(), "");
			urlGroup.add(dbproxy);
		}

		return urlGroup;
	}
	
	public static DbUrlGroups loadByProxy(DbProxy proxy) throws PssInternalException {
		
		DbUrlGroups urlGroups = new DbUrlGroups();
	
		Parameters params = new Parameters();
		params.setParameter(DbUrlGroup.PROXY, proxy.getId());
		
		I3DbQuery query = new I3DbQuery("GetGroupUrlsByProxy", QUERIES_FILE, params);
		
		while(query.skipToNextRow()) {

			DbUrlGroup dbproxy = new DbUrlGroup(query.getCurrentRowValues(), "");
			urlGroups.add(dbproxy);
		}

		return urlGroups;
	}
	
}
