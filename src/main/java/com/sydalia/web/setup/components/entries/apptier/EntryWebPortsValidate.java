/*
 * Syntax check for the collected web ports, skipped entirely on a cluster, where ports are not
 * collected.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.communication.IpUtil;
import com.sydalia.shared.exception.PssInternalException;

public class EntryWebPortsValidate extends CollectionEntryNoResponse {
	
	public EntryWebPortsValidate(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("web-ports");
		addScope("is-cluster");
	}

	@Override
	protected void execute() throws PssInternalException {
		if (getParameters().getParameterValueAsBoolean("is-cluster", true)) {
			return;
		}
		
		// The ports table must not be empty. Each row's ip attribute is then checked: the literal
		// ALL is accepted as is, and any other value must pass IpUtil.validateIp.
		getParameters().validateNotEmpty("web-ports");
		
		ComplexParameter webPorts = getParameters().getParameterVerifyComplex("web-ports", true);
		
		for(ComplexSubParameter subPort: webPorts.getSubParameters()) {
			String ip = subPort.getAttributeValue("ip", true);
			if (ip.equals("ALL")) {
				continue;
			}
			IpUtil.validateIp(ip, null);
		}
	}
	
	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.SYNTAX;
	}
	
	

}
