package com.sydalia.infra.setup.core.scripts;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.renamemove.core.instance.InstanceAdminMode;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * A script that tells the target when it runs inside an instance rename or move: the stdin then
 * ends with an "instance-admin-mode" line naming the operation. In a plain setup nothing is
 * added.
 */
public class ScriptRenameMove extends Script
{
	private boolean m_adminModeAdded = false;

	public ScriptRenameMove(SetupProcess process, String serviceId, ScriptInput input, DbServer dbServer) throws PssInternalException
	{
		super(process, serviceId, input, dbServer);
	}

	public ScriptRenameMove(SetupProcess process, String serviceId, ScriptInput input, String alias, boolean runOnBa) throws PssInternalException
	{
		super(process, serviceId, input, alias, runOnBa);
	}

	@Override
	protected void doUnsafeProcess() throws PssInternalException
	{
		// Added once, so a retry does not repeat the line.
		if (!m_adminModeAdded)
		{
			InstanceAdminMode mode = InstanceAdminMode.produce(getSetupProcess().getParameters());
			if (!mode.equals(InstanceAdminMode.NONE))
			{
				getStdin().addLine("instance-admin-mode", mode);
			}
			m_adminModeAdded = true;
		}
		super.doUnsafeProcess();
	}
}
