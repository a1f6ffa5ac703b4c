package com.sydalia.infra.tree.core.technology;

import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.HashMap;

/**
 * This class is part of the instance tree.<br>
 * It manages and stores additional parameters for all technologies.
 * <p> The parameter are saved into a HashMap. 
 * <p> Each inheritor of {@link GeneralAdditionalParameters} should
 * implement saving new instance parameters by overriding {@link #handleParameters}
 * 
 */
public class GeneralAdditionalParameters
{
	// ------------------- Constants -------------------
	// Common
	/**
	 * The installation parameter name for the installations list
	 */
	public static final String INSTALLATIONS = "INSTALLATIONS";
	
	// ------------------- Methods -------------------
	
	/**
	 * Refer to implementation specified by the technology loaded.
	 * 
	 * @param instanceId
	 * @param columns
	 * @param additionalParameters
	 * @throws PssInternalException
	 */
	public void handleParameters(Integer instanceId, HashMap<String,String> columns, HashMap<Integer, Parameters> additionalParameters) throws PssInternalException
	{
		// One row per installation, so the same instance id can arrive here several times.
		String installationCode = columns.get("INSTALLATION_CODE");
		String installations = "";
		
		Parameters parameters = additionalParameters.get(instanceId);
		if(parameters != null)
		{
			// Starts from the list built by earlier rows for this instance, if any.
			String tempString= parameters.getParameterValue(INSTALLATIONS, false);
			if(tempString != null) installations = tempString;	
		}
		
		//concatenate the new installation code as a separated string if you find more than
		//one installation code on the same list
		installations = installations + "," + installationCode;

		// Each row appends a comma and its code, so codes A then B give ",A" and then ",A,B".
		setParameterInAdditionalParameters(instanceId, INSTALLATIONS , installations, additionalParameters);
	}
	
	// ------------------- Helper Methods -------------------
	
	/**
	 * Sets a boolean parameter 
	 * 
	 * @param instanceId
	 * @param parameterName
	 * @param parameterValue
	 * @param additionalParameters
	 * @throws PssInternalException
	 */
	protected void setParameterInAdditionalParameters(Integer instanceId, String parameterName, boolean parameterValue, HashMap<Integer, Parameters> additionalParameters) throws PssInternalException
	{	setParameterInAdditionalParameters(instanceId, parameterName, Boolean.toString(parameterValue), additionalParameters); }
	
	/**
	 * Sets a string parameter
	 * 
	 * @param instanceId
	 * @param parameterName
	 * @param parameterValue
	 * @param additionalParameters
	 * @throws PssInternalException
	 */
	protected void setParameterInAdditionalParameters(Integer instanceId, String parameterName, String parameterValue, HashMap<Integer, Parameters> additionalParameters) throws PssInternalException
	{
		// The Parameters entry is created on first write for an instance, then shared by all its
		// later rows.
		Parameters parameters = additionalParameters.get(instanceId);
		if(parameters == null)
		{
			parameters = new Parameters();
			additionalParameters.put(instanceId, parameters);
		}
			
		parameters.setParameter(parameterName, parameterValue);
	}
	
	/**
	 * Add a string parameters that if got true when the instance has a connected agent installation
	 * 
	 * @param instanceId
	 * @param columns
	 * @param additionalParameters
	 * @param installationType
	 * @param guiName
	 * @throws PssInternalException
	 */
	protected void addConnectedInstallationParameter(Integer instanceId , HashMap<String,String> columns,
			HashMap<Integer, Parameters> additionalParameters, InstallationCode installationType, String guiName) throws PssInternalException
	{
		Parameters parameters = additionalParameters.get(instanceId);
		// "F" is written only when nothing is set yet, so a "T" from an earlier row is never
		// reset. Any single matching row leaves the value "T".
		if(parameters == null || parameters.getParameter(guiName, false) == null)
			setParameterInAdditionalParameters(instanceId, guiName, "F", additionalParameters);
		String installationCode = columns.get("INSTALLATION_CODE");
		if(installationCode != null && installationType.equals(installationCode))
			setParameterInAdditionalParameters(instanceId, guiName, "T", additionalParameters);
		
	}
	
	/**
	 * Add cluster name and id, and (possibly) the current permission for this instance
	 * 
	 * @param instanceId
	 * @param columns
	 * @param additionalParameters
	 * @param handleEditAllowed
	 * @throws PssInternalException
	 */
	protected void handleClusterParameters(Integer instanceId , HashMap<String,String> columns, 
			HashMap<Integer, Parameters> additionalParameters, boolean handleEditAllowed) throws PssInternalException
	{
		// REMARK: When the instance belong to a cluster,
		// The cluster name and id are added and the parameter that indicates if the instance is editable is set to false
		String clusterName = "";
		// Non-cluster rows store an empty cluster name, while CLUSTER_ID is copied as the column
		// holds it.
		if(isCluster(columns))
		{
			clusterName = columns.get("CLUSTER_NAME");
			// With handleEditAllowed false, EDIT_ALLOWED is left untouched even for clustered
			// instances.
			if(handleEditAllowed)
				setParameterInAdditionalParameters(instanceId, "EDIT_ALLOWED", false, additionalParameters);
		}
		
		setParameterInAdditionalParameters(instanceId, "CLUSTER_NAME", clusterName, additionalParameters);
		setParameterInAdditionalParameters(instanceId, "CLUSTER_ID", columns.get("CLUSTER_ID"), additionalParameters);
	}
	
	/**
	 * 
	 * @param columns
	 * @return true if the cluster type in the given columns is not stand alone or empty
	 * @throws PssInternalException
	 */
	protected boolean isCluster(HashMap<String,String> columns) throws PssInternalException
	{
		String clusterType = columns.get("CLUSTER_TYPE");
		// A null, empty or STANDALONE cluster type counts as not clustered.
		if(new EnhancedString(clusterType).isEmptyOrNull() || ClusterType.STANDALONE.equals(clusterType))
			return false;
		return true;
	}
}
