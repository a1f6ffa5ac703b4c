/*
 * Collects distinct physical databases as id and name pairs, either from the standalone Oracle
 * instances under a proxy or from a single cluster, and renders them as a sorted XML rowset.
 */
package com.sydalia.infra.cluster.core.instances;

import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.Collections;
import java.util.LinkedList;

import org.jdom.Element;

public class Databases extends LinkedList<DatabaseDetails> {


	/**
	 * Only instances whose cluster has STANDALONE type contribute. If none do, an InfraException
	 * is thrown instead of returning an empty list.
	 */
	public Databases(DbProxy dbProxy) throws PssInternalException{
		boolean added=false;
		for (DbInstance dbInstance : DbInstances.loadByTechnology(dbProxy, RegisteredProductOracle.TECHNOLOGY_ORACLE, true)) {
			DbCluster dbCluster=dbInstance.getCluster();
			if (ClusterType.STANDALONE.equals(dbCluster.getType())){
				added=true;
				addIfNotExists(dbCluster.getPhysicalId(),dbCluster.getPhysicalName());
			}
		}
		if (!added){
			throw new InfraException(17917, "no instances to add");
		}
	}



	public Databases(DbCluster dbCluster) throws PssInternalException {
		addIfNotExists(dbCluster.getPhysicalId(),dbCluster.getPhysicalName());
	}



	/**
	 * Duplicates are found through DatabaseDetails.equals, so several instances sharing one
	 * physical database yield a single entry.
	 */
	private void addIfNotExists(String id, String name) {
		DatabaseDetails databaseDetails = new DatabaseDetails(id, name);
		if (contains(databaseDetails)) {
			return;
		}
		add(databaseDetails);
	}





	/**
	 * Sorting happens in place, so the list keeps this order after rendering.
	 */
	public Element toXml(UiLanguage language) throws PssInternalException{
		Collections.sort(this);
		Element rowset=new Element("rowset");
		for (DatabaseDetails databaseDetails : this) {
			rowset.addContent(databaseDetails.toXml(language));
		}
		return rowset;
	}


}
