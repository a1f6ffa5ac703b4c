package com.sydalia.infra.update.core.api;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.FactoryResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultActionResource;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * A script an update class runs on the current server. The action items the script reports
 * belong to the update: they are tied to the given installation (and instance) with the update's
 * id, and handed to the update class through getActionItems instead of the setup process.
 */
public class UpdateScript extends Script
{
	private DbInstallation m_installation;
	private DbInstance m_instance;
	private UpdateId m_updateId;

	/**
	 * @param installation the installation the action items go to; needed only when the script
	 *            reports action items
	 * @param instance null for an installation-wide script
	 */
	public UpdateScript(SetupProcess process, String serviceId, ScriptInput stdin, DbInstallation installation, DbInstance instance, UpdateId updateId, DbServer server) throws PssInternalException
	{
		super(process, serviceId, stdin, server);
		m_installation = installation;
		m_instance = instance;
		m_updateId = updateId;
	}

	@Override
	protected FactoryResult getFactoryResult()
	{
		FactoryResult factory = super.getFactoryResult();
		factory.getHandlers().addClassHandler("ACTION-RESOURCE", ActionResource.class);
		return factory;
	}

	/**
	 * One action item per action resource of the last run, in the order reported.
	 */
	public ActionItems getActionItems() throws PssInternalException
	{
		ActionItems items = new ActionItems();
		for (ScriptResult result : getScriptResults())
		{
			if (!(result instanceof ActionResource))
			{
				continue;
			}
			if (m_installation == null)
			{
				throw new InfraException(null, "installation is missing for script action items");
			}
			UiMessage message = ((ActionResource) result).getMessage();
			items.add(new ActionItem(m_installation, m_instance, ActionItemOrigin.UPDATE, m_updateId.toString(), message, null));
		}
		return items;
	}

	/**
	 * An action resource of an update script: only read here, the item is made by getActionItems.
	 */
	public static class ActionResource extends ScriptResultActionResource
	{
		private UiMessage m_message;

		@Override
		public void analyzeResult() throws PssInternalException
		{
			m_message = getResourceFromScript();
		}

		public UiMessage getMessage()
		{
			return m_message;
		}
	}
}
