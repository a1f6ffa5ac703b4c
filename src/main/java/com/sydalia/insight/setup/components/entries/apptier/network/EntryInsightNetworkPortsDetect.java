/*
 * Supplies the default for the "network-ports" list. Oracle processes get a single entry built
 * from "oracle-port". OA processes get the ports of the detected real instance, but only when
 * "install-insight" is true and the form mode is listener. Other processes get no default. The
 * scopes added in the constructor are the parameters handleDefaults reads for each process type.
 */
package com.sydalia.insight.setup.components.entries.apptier.network;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.entries.apptier.oa.EntryInsightOaRealInstance;
import com.sydalia.insight.setup.components.entries.apptier.oa.OaDetectedInstance;
import com.sydalia.insight.setup.components.types.form.FactoryOaFormMode;
import com.sydalia.insight.setup.components.types.form.OaFormModeListener;
import com.sydalia.oracle.setup.components.processes.SetupProcessAppTierOa;
import com.sydalia.oracle.setup.components.processes.SetupProcessAppTierOracle;
import com.sydalia.shared.exception.PssInternalException;

public class EntryInsightNetworkPortsDetect extends CollectionEntryDetectList
{
	public EntryInsightNetworkPortsDetect(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		
		// Oracle is tested before OA, here and in handleDefaults, so the two scope sets never mix.
		if (setupProcess instanceof SetupProcessAppTierOracle)
			addScope("oracle-port");
		
		else if (setupProcess instanceof SetupProcessAppTierOa)
		{
			addScope("oa-real-instance-name");
			addScope("install-insight");
			addScope("oa-form-mode");
		}
	}

	@Override
	protected void handleDefaults() throws PssInternalException
	{
		ComplexParameter ports = null;
		
		if (getSetupProcess() instanceof SetupProcessAppTierOracle)
		{	
			String port = getParameters().getParameterValue("oracle-port", true);
			
			// Builds a single port entry; for example oracle-port=1521 gives the value
			// "port=1521".
			ports = new ComplexParameter("network-ports", "port" + "=" + port);
		}
		
		else if (getSetupProcess() instanceof SetupProcessAppTierOa)
		{
			// When insight is not being installed, no OA default is set at all.
			if (! getParameters().getParameterValueAsBoolean("install-insight", true))
				return;
			
			String mode = getParameters().getParameterValue("oa-form-mode", true);
			// The stored mode name is resolved through FactoryOaFormMode, and only a listener mode
			// continues.
			if (! (new FactoryOaFormMode().getByName(mode) instanceof OaFormModeListener))
				return;	// ports are filled only for form-mode listener
						
			// Requires an EntryInsightOaRealInstance entry to be registered. An instance it has not
			// detected leaves the defaults untouched.
			EntryInsightOaRealInstance detect = getEntries().getFirstEntryByClass(EntryInsightOaRealInstance.class);
			String name = getParameters().getParameterValue("oa-real-instance-name", true);
			// The real instance chosen by the user is looked up among the instances the other
			// entry detected.
			OaDetectedInstance instance = detect.getDetectedInstance(name);
			if (instance == null)
				return;
			
			// Each port of the detected instance becomes one "port" value in the list.
			ports = new ComplexParameter("network-ports", "port", instance.getPorts());
		}

		// ports stays null for processes that are neither Oracle nor OA, so no default is written
		// for them.
		if (ports != null)
			getDefaults().setDefaultValue(ports);
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "network-ports";
	}
	
	@Override
	protected boolean isAllowEditChange()
	{
		// Edits to the detected list are allowed.
		return true;
	}
}
