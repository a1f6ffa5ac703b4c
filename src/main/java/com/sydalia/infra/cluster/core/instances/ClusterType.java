/*
 * Defines the three cluster type codes SA, RAC and REAL as shared constants, and looks them up by
 * code through a table that produce builds on its first call.
 */
package com.sydalia.infra.cluster.core.instances;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.factory.ObjectsTable;

public class ClusterType extends Code{
	public static final ClusterType STANDALONE= new ClusterType("SA");
	public static final ClusterType RAC= new ClusterType("RAC");
	public static final ClusterType REAL= new ClusterType("REAL");

	private static ObjectsTable<ClusterType> m_types=null;

	private ClusterType(String type) {
		super(type);
	}

	/**
	 * Later calls reuse the stored table.
	 */
	public static ClusterType produce(String type) throws PssInternalException{
		if (m_types==null){
			ObjectsTable<ClusterType> types=new ObjectsTable<>();
			types.addType(STANDALONE);
			types.addType(RAC);
			types.addType(REAL);
			m_types=types;
		}
		return m_types.get(type);
	}


}
