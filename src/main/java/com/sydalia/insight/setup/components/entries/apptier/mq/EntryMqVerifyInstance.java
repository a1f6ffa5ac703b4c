/*
 * Verifies the collected MQ settings by running the "is-mq-verify" script on the collector's
 * server. The three entered MQ values are written under a per-instance path, and the entry expects
 * no response back. Its scopes cover every field the MQ detection and naming entries produce.
 */
package com.sydalia.insight.setup.components.entries.apptier.mq;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.insight.setup.components.processes.SetupProcessAppTierMq;
import com.sydalia.shared.exception.PssInternalException;

public class EntryMqVerifyInstance extends CollectionEntryVerifierNoResponse
{
	public EntryMqVerifyInstance(SetupProcess parentProcess) throws PssInternalException
	{
		super(parentProcess);
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
		addScope("instance-name");
		addScope("mq-home-directory");
		addScope("mq-library");
		addScope("mq-queue-manager-name");
	}

	@Override
	protected void execute() throws PssInternalException
	{
		SetupProcessAppTierMq process = (SetupProcessAppTierMq)getSetupProcess();
		DbServer mq_dbServer = process.getCollectorDbServer();
		
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);

		SetupParameters parameters = process.getParameters();
		input.addLineWithoutValue(mq_dbServer.getInstallationFolder());
		// For example, collector "srv1" and instance "qm1" give
		// "/transient/instances/mq/srv1/qm1/". The trailing slash lets the keys below be appended
		// directly.
		String systemInstanceFolder = "/transient/instances/mq/" + process.getCollectorServerName() + "/" + process.getInstanceName() + "/";
		input.addLineWithoutValue(systemInstanceFolder);
		
		// These key names match the script outputs mapped in EntryMqQueueManagerName's
		// connections, so verification uses the same names that detection produces.
		input.addLine(systemInstanceFolder + "mq_qmgr_name"	,parameters.getParameterValue("mq-queue-manager-name", true));
		input.addLine(systemInstanceFolder + "mq_home"		,parameters.getParameterValue("mq-home-directory", true));
		input.addLine(systemInstanceFolder + "mq_lib"		,parameters.getParameterValue("mq-library", true));
		
		ScriptCollection script = new ScriptCollection(process, "is-mq-verify", input, mq_dbServer);
		
		script.setOldStdoutFormat(true, false);
		script.invoke();
	}
}
