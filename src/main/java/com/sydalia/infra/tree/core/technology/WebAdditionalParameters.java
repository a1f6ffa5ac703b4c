/*
 * Sets web-specific parameters for an instance: cluster parameters, CLIENT_SIDE and SERVER_SIDE
 * flags, the web server type and the extended-information flag. handleParameters runs the general
 * and cluster handling first, then defaults both flags to "F" and raises them to "T" according to
 * the installation code. Last, it calls getRegistryItems, which reads the two registry values
 * under the path of a WebRegistry that getWebRegistry builds from the row's instance, server and
 * cluster columns.
 */
package com.sydalia.infra.tree.core.technology;

import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.web.setup.components.installers.WebRegistry;
import com.sydalia.web.setup.components.types.InstallationCodeWebDynamicInstrumentation;
import com.sydalia.web.setup.components.types.InstallationCodeWebFilters;
import com.sydalia.web.setup.components.types.InstallationCodeWebInstrumentation;

import java.util.HashMap;

public class WebAdditionalParameters extends GeneralAdditionalParameters {

	/**
	 * Side
	 */
	public final static String CLIENT_SIDE = "CLIENT_SIDE";
	public final static String SERVER_SIDE = "SERVER_SIDE";

	/**
	 * Type
	 */
	public final static String TYPE = "WEB_SERVER_TYPE";

	/**
	 * Extended information
	 */
	public final static String EXTENDED_INFORMATION = "EXTENDED_INFORMATION";

	/**
	 * Handle parameters
	 */
	@Override
	public void handleParameters(Integer instanceId, HashMap<String, String> columns,
			HashMap<Integer, Parameters> additionalParameters) 
					throws PssInternalException {

		super.handleParameters(instanceId, columns, additionalParameters);
		handleClusterParameters(instanceId, columns, additionalParameters, true);

		String installationCode = columns.get("INSTALLATION_CODE");
		Parameters params = additionalParameters.get(instanceId);
		// The "F" defaults are written only when an entry for the instance exists and the flag is
		// absent, so a flag set earlier is kept.
		if (params != null) {
			if (params.getParameter(CLIENT_SIDE, false) == null) {
				setParameterInAdditionalParameters(instanceId, CLIENT_SIDE, "F", additionalParameters);
			}
		}

		if (params != null) {
			if (params.getParameter(SERVER_SIDE, false) == null) {
				setParameterInAdditionalParameters(instanceId, SERVER_SIDE, "F", additionalParameters);
			}
		}

		// Plain instrumentation sets both sides, dynamic instrumentation only the client side, and
		// filters only the server side. For example, a filters installation ends with CLIENT_SIDE
		// "F" and SERVER_SIDE "T".
		if (installationCode.equals(new InstallationCodeWebInstrumentation().getCode())
				|| installationCode.equals(new InstallationCodeWebDynamicInstrumentation().getCode())) {
			setParameterInAdditionalParameters(instanceId, CLIENT_SIDE, "T", additionalParameters);
		}

		if (installationCode.equals(new InstallationCodeWebInstrumentation().getCode())
				|| installationCode.equals(new InstallationCodeWebFilters().getCode())) {
			setParameterInAdditionalParameters(instanceId, SERVER_SIDE, "T", additionalParameters);
		}
		
		getRegistryItems(instanceId, columns, additionalParameters);
		
	}
	
	/**
	 * Get values from registry.
	 * 
	 * @param instanceId
	 * @param columns
	 * @param additionalParameters
	 * @throws PssInternalException 
	 */
	private void getRegistryItems(Integer instanceId, HashMap<String, String> columns,
			HashMap<Integer, Parameters> additionalParameters) throws PssInternalException {
		
		WebRegistry webReg = getWebRegistry(columns);
		
		/**
		 * Get from registry web server type
		 */
		String type = "unknown";
		// The type is read through the proxy of the instance's server, while the extended flag
		// below is read through QuickRegistry without a proxy.
		String registryPathType = webReg.getPathGeneral(true) + "general/web-server-type";
		try {
			// Any exception here, whether from loading the instance, its server or the registry
			// read, is swallowed, and the type stays "unknown".
			DbProxy proxy = DbInstance.loadById(instanceId, true).getServer().getProxy();
			type = RegistryWrapper.getValue(registryPathType, proxy);
		} catch (Exception eq) {}
		setParameterInAdditionalParameters(instanceId, TYPE, type, additionalParameters);
		
		/**
		 * Get from registry extended information flag
		 */
		String extended = "false";
		String registryPathExtendedInformation = 
				webReg.getPathGeneral(true) + "client-side/collect-extended-data";
		try {
			// On any failure the flag stays "false".
			extended = QuickRegistry.getValue(registryPathExtendedInformation);
		} catch (Exception eq) {}
		setParameterInAdditionalParameters(instanceId, EXTENDED_INFORMATION, extended, additionalParameters);
		
	}
	
	/**
	 * Get web registry
	 * 
	 * @param columns
	 * @return the web registry of the instance
	 * @throws PssInternalException
	 */
	private WebRegistry getWebRegistry(HashMap<String, String> columns) throws PssInternalException {
		String name = columns.get("INSTANCE_NAME");
		String server = columns.get("INSTANCE_SERVER_NAME");
		String clusterName = columns.get("CLUSTER_NAME");
		String clusterType = columns.get("CLUSTER_TYPE");

		boolean isReal = false;
		// The registry is treated as a real cluster only when CLUSTER_TYPE is non-empty and equals
		// ClusterType.REAL. A missing column gives false.
		if ((!new EnhancedString(clusterType).isEmptyOrNull()) && ClusterType.REAL.equals(clusterType))
			isReal = true;
		return new WebRegistry(server, name, isReal, clusterName);
	}

}
