/*
 * Recommends setting up a SAP system found through a tier setup process that exposes SAP
 * interpoint parameter names. The constructor reads the application server and the SAP system name
 * from the process parameters. It skips systems that an existing SAP instance already monitors,
 * and otherwise records the recommendation together with six parameters copied from the process.
 */
package com.sydalia.infra.setup.core.recommend;

import com.sydalia.infra.applications.core.saperp.InterfaceSetupProcessWithSapInterpoint;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.sap.setup.components.installers.InstallerInstanceSap;
import com.sydalia.shared.exception.PssInternalException;

public class RecommendSap extends RecommendAbstract
	{
    public static final int RESOURCE = 11248;

    public RecommendSap(SetupProcessTier setupProcess) throws PssInternalException
		{
        // Server location is switched on before the start check, so it is set even when no
        // recommendation follows.
        setLocateServer(true);
		if(!isRecommendStartAllowed(setupProcess)) return;
		// The process must also implement the SAP interpoint interface, otherwise this cast
		// throws.
		InterfaceSetupProcessWithSapInterpoint setupSap = (InterfaceSetupProcessWithSapInterpoint)setupProcess;
		String serverName = setupSap.getParameterNameApplicationServer();
		String serverNameValue = setupProcess.getParameters().getParameterValue(serverName, true);
		String sapSystem = setupSap.getParameterNameSystemName();
		String sapSystemName = setupProcess.getParameters().getParameterValue(sapSystem, true);
		// This prevents a second recommendation for a SAP system that is already set up. The
		// comparison is an exact, case-sensitive string match on the system name.
		if(isSapSystemInstalled(sapSystemName,setupProcess.getProxy())) return;
		// The recommendation is named after the SAP system and placed on the application server
		// value read from the parameters.
		setRecommendData(setupProcess.getDbInstance(), RegisteredProductSap.TECHNOLOGY_SAP,serverNameValue,sapSystemName,getParameters(setupProcess));
		}
	
	private boolean isSapSystemInstalled(String sapSystemToAdd,DbProxy proxy) throws PssInternalException
		{
		// All SAP instances reachable through the proxy are scanned, so the duplicate check spans
		// every server and not just this one.
		DbInstances setupInstances = DbInstances.loadByTechnology(proxy, RegisteredProductSap.TECHNOLOGY_SAP,true);
		for(DbInstance setupInstance: setupInstances)
			{
			String sapSystemCurrent = InstallerInstanceSap.getSapSystem(setupInstance);
			if(sapSystemCurrent.equals(sapSystemToAdd)) return true;
			}
		return false;
		}

	/**
	 * Translates the interpoint-specific parameter names into the fixed SAP parameter names. For
	 * example, the value stored under the name returned by getParameterNameClientId is copied to
	 * "client-id".
	 */
	private Parameters getParameters(SetupProcessTier setupProcess) throws PssInternalException
		{
		InterfaceSetupProcessWithSapInterpoint setupSap = (InterfaceSetupProcessWithSapInterpoint)setupProcess;
		Parameters parameters = new Parameters();
		setParameter(parameters,setupProcess, "client-id", setupSap.getParameterNameClientId());
		setParameter(parameters,setupProcess, "default-app-server", setupSap.getParameterNameApplicationServer());
		setParameter(parameters,setupProcess, "db-system-number", setupSap.getParameterNameSystemNumber());
		setParameter(parameters,setupProcess, "sap-system", setupSap.getParameterNameSystemName());
		setParameter(parameters,setupProcess, "sap-user", setupSap.getParameterNameSapUser());
		setParameter(parameters,setupProcess, "sap-encrypted-password", setupSap.getParameterNameSapEncryptedPassword());
		return parameters;
		}

	private void setParameter(Parameters parameters,SetupProcessTier setupProcess, String sapParameterName,String parameterNameInterpoint) throws PssInternalException
		{
		// Each value is read with the same second argument (true) that the constructor uses for
		// the server and system lookups.
		String value = setupProcess.getParameters().getParameterValue(parameterNameInterpoint, true);
		parameters.setParameter(sapParameterName, value);
		}

	@Override
	protected int getReasonResource() throws PssInternalException
		{
		return RESOURCE;
		}
	
	}
