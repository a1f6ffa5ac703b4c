/*
 * ScriptRenameMove subclass for installation scripts that adds no behaviour beyond the
 * DbServer-based constructor.
 */
package com.sydalia.infra.setup.core.scripts;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class ScriptInstallation extends ScriptRenameMove
{
	public ScriptInstallation(SetupProcess process, String serviceId, ScriptInput input, DbServer dbServer) throws PssInternalException
	{
		super(process, serviceId, input, dbServer);
	}
}
