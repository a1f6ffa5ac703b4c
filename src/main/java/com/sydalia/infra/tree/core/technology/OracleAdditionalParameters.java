package com.sydalia.infra.tree.core.technology;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;

/**
 * (For {@link InstancesAdditionalParameters})<br>
 * This class is an inheritor of {@link GeneralAdditionalParameters}
 * this class implements loading additional parameters, that are specific for the oracle technology
 * <p> See {@link InstancesAdditionalParameters} for an overall explanation of parameters
 */
public class OracleAdditionalParameters extends GeneralAdditionalParameters 
{
	// ------------------- Methods -------------------
	
	/**
	 * Implementation of {@link GeneralAdditionalParameters#handleParameters}
	 */
	@Override
	public void handleParameters(Integer instanceId, HashMap<String, String> columns, HashMap<Integer, Parameters> additionalParameters) throws PssInternalException
	{
		super.handleParameters(instanceId, columns, additionalParameters);
		// Passing false leaves EDIT_ALLOWED untouched for Oracle instances, even clustered ones.
		handleClusterParameters(instanceId, columns, additionalParameters, false);
		if(isCluster(columns))
		{
			// Physical cluster fields are written only for clustered rows. A standalone row leaves
			// values written by earlier rows in place.
			String physicalId = columns.get("CLUSTER_PHYSICAL_ID");
			String physicalName = columns.get("CLUSTER_PHYSICAL_NAME");
			setParameterInAdditionalParameters(instanceId, "CLUSTER_PHYSICAL_ID", physicalId, additionalParameters);
			setParameterInAdditionalParameters(instanceId, "CLUSTER_PHYSICAL_NAME", physicalName, additionalParameters);
		}
	}

}
