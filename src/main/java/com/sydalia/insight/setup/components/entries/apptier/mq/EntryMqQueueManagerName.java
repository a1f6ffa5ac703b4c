/*
 * Detects the MQ queue manager name by running the "is-mq-detect" script on the collector's
 * server. It maps three of the script's outputs onto setup fields, so one detection also fills the
 * home directory and library entries. getScript and getConnections both cast the setup process to
 * SetupProcessAppTierMq and build the same properties path from the collector server name. The
 * script's input path and the result filter must therefore stay in step.
 */
package com.sydalia.insight.setup.components.entries.apptier.mq;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectScript;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.insight.setup.components.processes.SetupProcessAppTierMq;
import com.sydalia.shared.exception.PssInternalException;

public class EntryMqQueueManagerName extends CollectionEntryDetectScript
{
	public EntryMqQueueManagerName(SetupProcess parentProcess) throws PssInternalException
	{
		super(parentProcess);
		// The collector server name scoped here is the value that both the script input and the
		// filter path are built from.
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
	}

	@Override
	protected DetectorParametersConnections getConnections() throws PssInternalException
	{
		DetectorParametersConnections connections = new DetectorParametersConnections();
		// Each pair maps a script output name to a setup field. For example, the output "mq_home"
		// fills the field "mq-home-directory".
		connections.addConnection("mq_qmgr_name", "mq-queue-manager-name");
		connections.addConnection("mq_home", "mq-home-directory");
		connections.addConnection("mq_lib", "mq-library");
		SetupProcessAppTierMq process = (SetupProcessAppTierMq)getSetupProcess();		
		// Restricts results to this collector's properties. For example, collector server "srv1"
		// gives "/products/i3fp/install/properties/mq/srv1", which is the same path passed to the
		// script below.
		connections.setFilter("/products/i3fp/install/properties/mq/" + process.getCollectorServerName());
		return connections;
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "mq-queue-manager-name";
	}

	@Override
	protected Script getScript() throws PssInternalException 
	{
		SetupProcessAppTierMq process = (SetupProcessAppTierMq)getSetupProcess();		
		ScriptInput input = new ScriptInput();
		// Input lines are supplied explicitly and in a fixed order: the collector server's
		// installation folder first, then the properties path.
		input.setAutoInput(false);

		input.addLineWithoutValue(process.getCollectorDbServer().getInstallationFolder());
		input.addLineWithoutValue("/products/i3fp/install/properties/mq/" + process.getCollectorServerName());
			
		ScriptCollection script = new ScriptCollection(getSetupProcess(), "is-mq-detect", input, process.getCollectorDbServer());
		script.setOptionalDetection(true);
		
		script.setOldStdoutFormat(true, true);
		return script;
	}

	@Override
	protected boolean isAllowEditChange()
	{
		return false;
	}
}
