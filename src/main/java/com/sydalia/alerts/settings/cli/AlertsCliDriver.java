package com.sydalia.alerts.settings.cli;

import com.sydalia.alerts.settings.attach.AttachManager;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.cli.ProductCliAction;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.Arrays;

/**
 * Server side of the alerts settings command line ("pf-alerts-settings"). It reads or sets one
 * value of the main's shared notification settings ("alerts-settings": mom, snmp or mail;
 * "setting-name"). A new value ("setting-value") is written on the main and then handed to every
 * proxy whose alerts focal is attached, as the attach does.
 */
public class AlertsCliDriver extends ProductCliAction
{
	public static final String REQUEST_TYPE = "pf-alerts-settings";

	@Override
	protected void verifyPermission() throws PssInternalException
	{
		UserPermissionsManager permissions = getUserPermissionsManager();
		permissions.verifyCompletePermission(ResourceTypeTechnology.getInstance(), "IN",
				new Permission[] { UserPermissionsManager.ADMINISTRATE_EXECUTE });
	}

	@Override
	protected void doCli() throws PssInternalException
	{
		getParameters().validateCollection("alerts-settings", true, Arrays.asList(AttachManager.SHARED_SETTINGS), true);
		getParameters().validateNotEmpty("setting-name");
		String path = AttachManager.getSettingsPath(getParameters().getParameterValue("alerts-settings", true)) + "/"
				+ getParameters().getParameterValue("setting-name", true);

		String value = getParameters().getParameterValue("setting-value", false);
		if (value == null)
		{
			addMessage(new UiMessage(path + " = " + QuickRegistry.getValue(path)));
			return;
		}

		QuickRegistry.setValue(path, value);
		for (DbProxy dbProxy : DbProxies.loadAll(true))
		{
			new AttachManager(Integer.toString(dbProxy.getId()), null).attach();
		}
		addMessage(new UiMessage(path + " set to " + value));
	}
}
