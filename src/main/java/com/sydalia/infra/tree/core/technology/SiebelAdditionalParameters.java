/*
 * Fills the DB_INSTANCE and DB_SERVER parameters of a Siebel instance after the general handling
 * has run. The values come from the first major instance the instance depends on. Both are set to
 * "N/A" when the instance cannot be loaded or depends on no major instance.
 */
package com.sydalia.infra.tree.core.technology;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;

public class SiebelAdditionalParameters extends GeneralAdditionalParameters {

	/**
	 * Handle parameters
	 */
	@Override
	public void handleParameters(Integer instanceId, HashMap<String, String> columns,
			HashMap<Integer, Parameters> additionalParameters) 
					throws PssInternalException {
		super.handleParameters(instanceId, columns, additionalParameters);
		
		DbInstance dbInstance = DbInstance.loadById(instanceId, true);
		if (dbInstance != null) {
			if (dbInstance.getDependentMajorInstances().size() > 0) {
				// dbInstance is reassigned here, so the name and server set below belong to the
				// major database instance and not to the Siebel instance. Only the first dependent
				// entry is used when there are several.
				dbInstance = dbInstance.getDependentMajorInstances().getFirst().getMajorInstance();
				setParameterInAdditionalParameters(instanceId, "DB_INSTANCE", dbInstance.getName(), additionalParameters);
				setParameterInAdditionalParameters(instanceId, "DB_SERVER", dbInstance.getServer().getName(), additionalParameters);
			}
			else {
				setParameterInAdditionalParameters(instanceId, "DB_INSTANCE", "N/A", additionalParameters);
				setParameterInAdditionalParameters(instanceId, "DB_SERVER", "N/A", additionalParameters);
			}
		}
		else {
			setParameterInAdditionalParameters(instanceId, "DB_INSTANCE", "N/A", additionalParameters);
			setParameterInAdditionalParameters(instanceId, "DB_SERVER", "N/A", additionalParameters);
		}
	}

}
