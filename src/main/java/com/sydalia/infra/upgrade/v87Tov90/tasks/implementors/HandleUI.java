/*
 * Upgrade task that runs a static no-argument doWork on a class located by name, so it links to
 * that class only at run time, through reflection.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors;

import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTask;
import com.sydalia.shared.exception.PssInternalException;

import java.lang.reflect.Method;

/**
 * Calls com.sydalia.tomcat.upgrade.UpgradeTasksManager.doWork() by reflection, so that class is
 * needed only at run time.
 */
public class HandleUI extends UpgradeTask
{
    @Override
    protected void doWork() throws PssInternalException
    {
        try
        {
            Class<?>[] params = new Class[] {};
            Object[] paramVal = new Object[] {};
            Class<?> requiredClass = Class.forName("com.sydalia.tomcat.upgrade.UpgradeTasksManager");
            Method method = requiredClass.getMethod("doWork", params);
            // The target is null because the method is static, and the empty arrays match its
            // no-argument signature.
            method.invoke(null, paramVal);
        }
        catch (Exception e)
        {
            throw new PssInternalException(e);
        }
    }
}
