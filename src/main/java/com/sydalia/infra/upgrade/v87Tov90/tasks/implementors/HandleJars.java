/*
 * Upgrade task whose entire work is to run DeleteOldJars, which fits the jar cleanup into the
 * UpgradeTask flow.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors;

import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTask;
import com.sydalia.shared.exception.PssInternalException;

public class HandleJars extends UpgradeTask
{
    @Override
    protected void doWork() throws PssInternalException
    {
        new DeleteOldJars().doWork();

    }
}
