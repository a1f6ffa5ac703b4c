/*
 * Lists clusters. loadAll builds one DbCluster per row of the GetAll query from its id alone, and
 * addIfNotExists appends a cluster only when contains, using DbCluster equals, finds no match
 * already listed.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.LinkedList;

public class DbClusters extends LinkedList<DbCluster> {

	private static final String QUERIES_FILE = "in_db_clusters.xml";
	
	public static DbClusters loadAll() throws PssInternalException {
		DbClusters clusters = new DbClusters();
		
		I3DbQuery query = new I3DbQuery("GetAll", QUERIES_FILE);
		while (query.skipToNextRow()) {
			int id = query.getCurrentRowColumnValueAsInteger(DbCluster.ID);
			// Created with addMode false; its other fields are read later, when a DbCluster getter
			// calls load.
			clusters.add(new DbCluster(id, false));
		}
		return clusters;
	}

	/**
	 * @return true if the cluster was added, false if it was already in the list
	 */
	public boolean addIfNotExists(DbCluster dbCluster) {
		if (contains(dbCluster)) {
			return false;
		}
		add(dbCluster);
		return true;
	}
}
