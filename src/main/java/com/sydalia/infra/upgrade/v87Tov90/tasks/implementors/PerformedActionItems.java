/*
 * Marks two kinds of pending action items as performed on behalf of the admin user. The pending
 * items are fetched once and filtered separately by resource ids 17790 and 17791.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTask;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.ui.UiLanguage;

public class PerformedActionItems extends UpgradeTask 
{
	@Override
	protected void doWork() throws PssInternalException 
	{
		// Main-thread flag set before action items and users are loaded.
		MainThread.setMainThread(true);
		
		ActionItems items = ActionItems.getPendingItems();
		// Key of the user loaded by the name "admin", passed to both invokePerformed calls.
		String adminUserId = Users.loadUserByName("admin", true).getKey();
		// Each filter applies to the same pending set fetched above.
		items.filterByResourceId(17790).invokePerformed(true, null, UiLanguage.DEFAULT, adminUserId);
		items.filterByResourceId(17791).invokePerformed(true, null, UiLanguage.DEFAULT, adminUserId);
	}

}
