package com.sydalia.infra.tree.core.technology;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;

/**
 * (For {@link InstancesAdditionalParameters})<br>
 * This class is an inheritor of {@link GeneralAdditionalParameters}
 * this class implements loading additional parameters, that are specific for the J2EE technology
 * <p> See {@link InstancesAdditionalParameters} for an overall explanation of parameters
 */
public class J2eeAdditionalParameters extends GeneralAdditionalParameters
{
	// ------------------- Constants -------------------
	/**
	 * J2EE vendor
	 */
	public static final String TYPE = "J2EE_SERVER_TYPE";
	
	// ------------------- Methods -------------------
	
	/**
	 * Implementation of {@link GeneralAdditionalParameters#handleParameters}
	 */
	@Override
	public void handleParameters(Integer instanceId, HashMap<String,String> columns, HashMap<Integer, Parameters> additionalParameters) throws PssInternalException
	{
		// Runs first, so the INSTALLATIONS list is extended before the J2EE fields are written.
		super.handleParameters(instanceId, columns, additionalParameters);
		
		String vendor = columns.get("INSTANCE_VENDOR");
		// Written again on every installation row of the instance; the last row's vendor is kept.
		setParameterInAdditionalParameters(instanceId, TYPE, vendor, additionalParameters);
		// Passing true marks clustered J2EE instances with EDIT_ALLOWED false.
		handleClusterParameters(instanceId, columns, additionalParameters, true);
	}
	
}
