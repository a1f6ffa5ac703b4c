/*
 * Tracks a saved yes/no flag in the setup registry settings. When the flag is set, it builds and
 * registers an install-origin action item against the main product's installed database
 * installation. The overload that takes a server returns null unless the Focal product type is
 * installed on that server, and then hands off to the no-argument overload.
 */
package com.sydalia.infra.setup.core.dormant;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

public class DormantActionItem
{
	private static final String SETTING = "dormant-used";

	/**
	 * Reads the flag from the shared registry settings instance and writes nothing back.
	 */
	public static boolean isDormantUsed() throws PssInternalException 
	{
		SetupRegistrySettings settings = SetupRegistrySettings.getInstance();
		return settings.getSettingBoolean(SETTING);
	}

	public static void markUsed() throws PssInternalException 
	{
		// The save right after the set persists the flag, and isDormantUsed later reads that same
		// setting.
		SetupRegistrySettings settings = SetupRegistrySettings.getInstance();
		settings.setSetting(SETTING,true);
		settings.save();
	}

	public static ActionItem createActionItem(DbServer template) throws PssInternalException 
	{
		// Creation an action item is needed only on an already existing Focal installation
		if (!RegisteredProductInfrastructure.TYPE_FOCAL.isInstalled(template, false))
			return null;
		
		return DormantActionItem.createActionItem();
	}
	
	public static ActionItem createActionItem() throws PssInternalException 
	{
		// With the flag unset, no item is built or registered, and callers get null.
		if (!DormantActionItem.isDormantUsed())
			return null;

		UiMessage message = new UiMessage(17565);
		DbInstallation mainInstallation = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbInstallation();
		// Only the installation, origin and message are filled in. add() registers the item, so
		// what is returned is already registered.
		ActionItem actionItem = new ActionItem(mainInstallation,null,ActionItemOrigin.INSTALL,null,message,null);
		actionItem.add();
		return actionItem;
	}
}
