/*
 * Upgrade task that deletes every action item returned by ActionItems except those whose resource
 * code equals one fixed value.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTask;
import com.sydalia.shared.exception.PssInternalException;

public class InfraDbDeleteCompletedActionItems extends UpgradeTask
{
	@Override
	protected void doWork() throws PssInternalException
	{
		// On any thread other than the main one the task returns without deleting anything.
		if (!MainThread.isMainThread())
			return;
		
		for (ActionItem actionItem : ActionItems.getAllItems().getItems())
		{
			// items of this resource code are kept
			if (actionItem.getResource().getCode() == 17792)
				continue;
			
			actionItem.delete();
		}
	}
}
