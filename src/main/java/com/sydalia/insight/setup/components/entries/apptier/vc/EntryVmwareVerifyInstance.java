/*
 * Verifies the VMware instance settings by running the "is-vc-verify" script on the collector
 * server's database server. It builds the script input from a fixed server-type code plus the
 * instance machine name, port, user and encrypted password. These come from the parameters that
 * the other entries in this package collect.
 */
package com.sydalia.insight.setup.components.entries.apptier.vc;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.server.Server;
import com.sydalia.shared.exception.PssInternalException;

public class EntryVmwareVerifyInstance extends CollectionEntryVerifierNoResponse
{
	/**
	 * Sent to the script as the "vmware-center-server-type" input line.
	 */
	public static final String SERVER_TYPE_VENDOR_VMWARE = "10";
	
	public EntryVmwareVerifyInstance(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		// The scope lists every parameter that execute reads, plus the detected proxy id.
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
		addScope("instance-server-machine-name");
		addScope("vmware-center-port");
		addScope("vmware-center-user");
		addScope("vmware-center-encrypted-password");
	}

	@Override
	protected void execute() throws PssInternalException
	{
		// The script runs on the collector machine, not on the instance server it is checking.
		Server server = getSetupProcess().getServers().getServerByParameter("collector-server-machine-name" ,true);
		
		ScriptInput input = new ScriptInput();
		// Auto input is switched off, so the script input is built only from the lines added
		// below.
		input.setAutoInput(false);
		
		input.addLine("vmware-center-server-type", SERVER_TYPE_VENDOR_VMWARE);
		// Each addLineDirect call passes the setup process so that the value is taken from the
		// current setup parameters under the same key.
		input.addLineDirect("instance-server-machine-name", getSetupProcess());
		input.addLineDirect("vmware-center-port", getSetupProcess());
		input.addLineDirect("vmware-center-user", getSetupProcess());
		input.addLineDirect("vmware-center-encrypted-password", getSetupProcess());
		
		runScript(getSetupProcess(), "is-vc-verify", input,server.getDbServer());
	}

}
