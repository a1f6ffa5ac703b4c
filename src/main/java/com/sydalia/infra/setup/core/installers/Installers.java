/*
 * Collects installer steps and runs them as a batch. addInstaller drops duplicates only for
 * InstallerProcessOnce instances, using contains. invoke, rollback and dumpToLog sort the shared
 * list in place by priority before iterating, while prepare walks it in insertion order. invoke
 * stops at the first failure, so later installers stay unstarted and their rollback does nothing.
 */
package com.sydalia.infra.setup.core.installers;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedListIterator;

import java.util.Collections;
import java.util.LinkedList;

public class Installers
{
    private LinkedList<InstallerProcess> m_installers;

    public Installers()
    {
        m_installers = new LinkedList<InstallerProcess>();
    }

    public void addInstaller(InstallerProcess installer)
    {
        // Only once-type installers are deduplicated; any other installer added twice is kept
        // twice and runs twice.
        if (installer instanceof InstallerProcessOnce)
        {
            if (m_installers.contains(installer))
            {
                return;
            }
        }
        m_installers.add(installer);
    }

    public void addInstallers(Installers others)
    {
        if (others == null)
        {
            return;
        }
        for (InstallerProcess installer : others.m_installers)
        {
            addInstaller(installer);
        }
    }

    public void dumpToLog() throws PssInternalException
    {
        String msg = "";
        // Sorts the live list, so the logged order is the order invoke will use.
        Collections.sort(m_installers);
        for (InstallerProcess installer : m_installers)
        {
            msg += installer.toString() + "\n";
        }
        SetupLogger.trace("installers are:\n" + msg);
    }

    public void invoke() throws PssInternalException
    {
        Collections.sort(m_installers);
        for (InstallerProcess installer : m_installers)
        {
            installer.invoke();
        }
    }

    public void rollback() throws PssInternalException
    {
        Collections.sort(m_installers);
        EnhancedListIterator<InstallerProcess> iter = new EnhancedListIterator<InstallerProcess>(m_installers, false);
        while (iter.hasNext())
        {
            InstallerProcess installer = iter.next();
            // Each installer decides for itself whether to roll back, based on whether it was
            // started.
            installer.rollback();
        }
    }

    public void prepare() throws PssInternalException
    {
        // Runs before any sorting, so estimates are registered in insertion order; an exception
        // stops the remaining installers from preparing.
        for (InstallerProcess installer : m_installers)
        {
            installer.prepare();
        }
    }

    public Installers filter(LinkedList<Class<? extends InstallerProcess>> installersToExclude) throws PssInternalException
    {
        if (installersToExclude == null)
        {
            // Returns this instance, not a copy, so later additions to the result also change the
            // original.
            return this;
        }

        Installers installers = new Installers();
        for (InstallerProcess installer : m_installers)
        {
            boolean acceptInstaller = true;
            for (Class<? extends InstallerProcess> exlude : installersToExclude)
            {
                if (exlude.isInstance(installer))
                {
                    acceptInstaller = false;
                }
            }
            if (acceptInstaller)
            {
                // Going through addInstaller keeps the once-only rule in the filtered collection.
                installers.addInstaller(installer);
            }
        }
        return installers;
    }

    public LinkedList<InstallerProcess> getInstallers() throws PssInternalException
    {
        // Exposes the internal list itself; changes to it change what invoke runs.
        return m_installers;
    }
}
