/*
 * Configures scripts used for collection. Both constructors set the expected-time weight to 0 and
 * turn off action items. invoke can swallow failures when optional detection is on.
 */
package com.sydalia.infra.setup.core.scripts;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;

public class ScriptCollection  extends ScriptRenameMove
{
    private boolean m_optional = false;

	public ScriptCollection(SetupProcess process, String serviceId, ScriptInput input, DbServer dbServer) throws PssInternalException
	{
		super(process, serviceId, input, dbServer);

		setExpectedTimeSeconds(0);
		setAllowActionItems(false);
	}
	
	public ScriptCollection(SetupProcess process, String serviceId, ScriptInput input, String alias, boolean runOnBa) throws PssInternalException
	{
		super(process, serviceId, input, alias, runOnBa);

		setExpectedTimeSeconds(0);
		setAllowActionItems(false);
	}

    /**
     * when false - errors fail normally
     * when true - errors are logged and skipped when not in GUI mode
     */
    public void setOptionalDetection(boolean val)
    {
        // Ignore is changed only when settings have not already allowed it, so turning optional
        // off never removes an ignore granted by settings. OK is hidden while optional detection
        // is on.
        m_optional = val;
        if (!isAllowIgnore())
        {
            setIncludeIgnore(val);
        }
        setIncludeOk(!val);
    }

    public void invoke() throws PssInternalException
	{
		try
		{
			super.invoke();
		}
		catch (PssInternalException e)
		{
			// The error is rethrown unless detection is optional and there is no GUI. Otherwise it
			// is logged at config level.
			if (!m_optional) throw e;

			if (GuiApi.isGuiMode(getGuiApi())) throw e;

			CliLogger.getLogger().config("1000176", e);
		}
	}
}
