/*
 * Decides whether the network add-on option ("install-network") is offered and checked by default
 * for an app-tier setup, based on the kind of setup process and the parameters already collected.
 * The constructor registers the fixed parameters the entry depends on. isScopeExist adjusts the
 * scope from current values on every call and then delegates. isEnabled and isChecked run a chain
 * of process-type tests, and both use the shared J2EE cluster test.
 */
package com.sydalia.insight.setup.components.entries.apptier.network;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAddon;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.processes.SetupProcessAppTierOther;
import com.sydalia.insight.setup.components.types.form.OaFormModeListener;
import com.sydalia.insight.setup.components.types.form.OaFormModeServlet;
import com.sydalia.j2ee.setup.components.processes.SetupProcessAppTierJ2ee;
import com.sydalia.oracle.setup.components.processes.SetupProcessAppTierOa;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.processes.SetupProcessAppTierWeb;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class EntryInsightNetworkAddon extends CollectionEntryDetectAddon
{	
	public EntryInsightNetworkAddon(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		
		// Every process needs the proxy, because isEnabled checks whether the focal type is
		// installed on it.
		addScope("detected-proxy-id");
		
		if (getSetupProcess() instanceof SetupProcessAppTierOa)
		{
			// Both OA parameters are read by isEnabled's listener-mode test, and the server name
			// feeds isUnixServerForOa.
			addScope("instance-server-machine-name");
			addScope("oa-form-mode");
		}
		
		if (getSetupProcess() instanceof SetupProcessAppTierJ2ee)
			addScope("is-cluster");
		
	}
	
	@Override
	protected boolean isScopeExist(boolean forceMandatory) throws PssInternalException
	{
		// The scope is removed and re-added on every call, so "install-insight" is part of it only
		// while the current form mode equals the servlet mode.
		removeScope("install-insight");
		
		// in OA servlet form mode, also depend on the insight agent selection
		if (getSetupProcess() instanceof SetupProcessAppTierOa)
		{
			// The value is checked for null before it is compared, so an unset form mode simply
			// leaves "install-insight" out.
			String formMode = getParameters().getParameterValue("oa-form-mode", false);
			if (formMode != null && new OaFormModeServlet().equals(formMode))
				addScope("install-insight");
		}

		// Web processes read "web-type" in both isEnabled and isChecked to exclude SAP WAS ABAP
		// servers.
		if (getSetupProcess() instanceof SetupProcessAppTierWeb)
			addScope("web-type");

		return super.isScopeExist(forceMandatory);
	}
	
	@Override
	protected ComponentInstallationType getAddonType()
	{
		return RegisteredProductInsight.TYPE_NETWORK;
	}

	@Override
    protected String getAddonParameter()
    {
	    return "install-network";
    }
	
	@Override
	protected boolean isEnabled() throws PssInternalException
	{
		if (!super.isEnabled())
			return false;
		
		// The add-on is offered only when the focal type is already installed on the process's
		// proxy.
		if (!RegisteredProductInsight.TYPE_FOCAL.isInstalled(getSetupProcess().getProxy()))
			return false;
		
		// disable : OA listener form mode on a non-Unix server
		if (getSetupProcess() instanceof SetupProcessAppTierOa&&
			new OaFormModeListener().equals(getParameters().getParameterValue("oa-form-mode", true)) &&
			!isUnixServerForOa() )
			return false;

		// disable SAP WAS ABAP installation
		if (getSetupProcess() instanceof SetupProcessAppTierWeb)
		{
			// A web process is disabled when its server type is SAP WAS ABAP.
			if (WebServerTypeCode.SAP_WAS_ABAP.equals(getParameters().getParameterValue("web-type", true)) )
				return false;
		}

		// disable J2EE cluster installation
		if (isJ2eeCluster())
			return false;
		
		// The option is enabled only after every disabling case above has been passed.
		return true;
	}
	
	/**
	 * Returns true only for a J2EE process whose "is-cluster" parameter is true; any other process
	 * type yields false without reading the parameter.
	 */
	private boolean isJ2eeCluster() throws PssInternalException
	{
		if (getSetupProcess() instanceof SetupProcessAppTierJ2ee)
		{
			if (getParameters().getParameterValueAsBoolean("is-cluster", true))
				return true;
		}
		
		return false;		
	}
	
	@Override
	protected boolean isChecked() throws PssInternalException
	{
		// Other processes are always checked by default, before the cluster test and the base
		// class are consulted.
		if (getSetupProcess() instanceof SetupProcessAppTierOther)
			return true;	
		

		// Web processes return here in both branches, so neither the cluster test nor
		// super.isChecked applies to them.
		if (getSetupProcess() instanceof SetupProcessAppTierWeb)
		{
			if (WebServerTypeCode.SAP_WAS_ABAP.equals(getParameters().getParameterValue("web-type", true)) )
				return false;
			
			return true;
		}

		if (isJ2eeCluster())	// disable j2ee cluster insight
			return false;

		return super.isChecked();
	}
	
	/**
	 * Resolves the server named by "instance-server-machine-name", takes its database server's OS
	 * flavor and compares it with a new OsFlavorUnix through equals.
	 */
	private boolean isUnixServerForOa() throws PssInternalException
	{
		return getSetupProcess().
			getServers().
			getServerByParameter("instance-server-machine-name", true).
			getDbServer().
			getOsFlavor().
			equals(new OsFlavorUnix());
	}
}
