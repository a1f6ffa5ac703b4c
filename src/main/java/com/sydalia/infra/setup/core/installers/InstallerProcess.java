/*
 * Base class of a single setup step whose mode picks the install, uninstall or edit path. prepare
 * adds the matching time estimate to the process's required progress, invoke dispatches to
 * doInstall, doEdit, or doUninstall and doDelete, and compareTo orders steps by priority, negated
 * in uninstall mode so the uninstall order is the install order reversed. A priority set through
 * setOverridePriority bypasses both getPriority and that reversal. rollback calls rollbackWorker
 * only once invoke has been entered, even if invoke then failed.
 */
package com.sydalia.infra.setup.core.installers;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public abstract class InstallerProcess implements Comparable<InstallerProcess>
{
    private SetupProcess m_process;
    /**
     * Expected progress units computed by prepare; zero until prepare runs, and shown by toString.
     */
    private int m_time;
    private SetupMode m_mode;
    /**
     * When set, used as-is in every mode and never reversed for uninstall.
     */
    private InstallerPriority m_overridenPriority = null;
    /**
     * Set at the very start of invoke, before any work, so an installer whose invoke failed
     * part-way is still rolled back.
     */
    private boolean m_started = false;

    protected abstract int getTimeEstimationInstall() throws PssInternalException;

    protected abstract int getTimeEstimationUninstall() throws PssInternalException;

    protected abstract int getTimeEstimationEdit() throws PssInternalException;

    protected abstract InstallerPriority getPriority() throws PssInternalException;

    protected abstract void doInstall() throws PssInternalException;

    protected abstract void doEdit() throws PssInternalException;

    protected abstract void doUninstall() throws PssInternalException;

    protected abstract void doDelete() throws PssInternalException;

    /**
     * Does nothing by default; only reached through rollback after invoke has started.
     */
    protected void rollbackWorker() throws PssInternalException
    {

    }

    public InstallerProcess(SetupProcess process) throws PssInternalException
    {
        m_process = process;
        if (m_process == null)
        {
            throw new InfraException(null, "wrong usage of setup installer. process must not be null");
        }
        // Subclasses such as InstallerComponent may replace this mode afterwards through setMode.
        setMode(m_process.getMode());
    }

    protected void setMode(SetupMode mode)
    {
        m_mode = mode;
    }

    public void setOverridePriority(InstallerPriority overridingPriority)
    {
        m_overridenPriority = overridingPriority;
    }

    // failures in this method are later handled aside the failures of the invoke method of this instance
    private InstallerPriority getPriorityByModeSafe()
    {
        try
        {
            return getPriorityByMode();
        }
        catch (PssInternalException ex)
        {
            // A null priority prints as "null" in toString, so building log and error messages
            // never throws here.
            return null;
        }
    }

    private InstallerPriority getPriorityByMode() throws PssInternalException
    {
        // we have an override priority
        if (m_overridenPriority != null)
        {
            return m_overridenPriority;
        }

        InstallerPriority priorityOfInstall = getPriority();

        InstallerPriority priority = priorityOfInstall;
        if (m_mode instanceof SetupModeUninstall)
        {
            // Example: INSTALL_NORMAL (53000) and INSTALL_HIGH (51000) become -53000 and -51000
            // when uninstalling, which swaps their relative order.
            priority = priorityOfInstall.reverse();
        }
        return priority;
    }

    protected SetupProcess getSetupProcess()
    {
        return m_process;
    }

    protected SetupParameters getParameters() throws PssInternalException
    {
        return m_process.getParameters();
    }

    public void prepare() throws PssInternalException
    {
        try
        {
            prepareWorker();
        }
        catch (Throwable ex)
        {
            // Wraps every Throwable, runtime errors included, so the message names the installer
            // that failed to prepare.
            throw new InfraException(ex, "error in prepare " + toString());
        }
    }

    private void prepareWorker() throws PssInternalException
    {
        m_time = 0;
        // Uninstall uses only its own estimate; install and edit are tested separately, so a mode
        // matching none of the three adds 0.
        if (m_mode instanceof SetupModeUninstall)
        {
            m_time += getTimeEstimationUninstall();
        }
        else
        {
            if (m_mode instanceof SetupModeInstall)
            {
                m_time += getTimeEstimationInstall();
            }
            if (m_mode instanceof SetupModeEdit)
            {
                m_time += getTimeEstimationEdit();
            }
        }
        // Registers the estimate with the process so overall progress has a total, passing no
        // further details.
        m_process.progressAddRequired(m_time, null, null, 0L);
    }

    @Override
    public String toString()
    {
        return "installer priority (" + getPriorityByModeSafe() + ") class (" + this.getClass() + ") expected progress ("
                + m_time + ")";
    }

    public void invoke() throws PssInternalException
    {
        m_started = true;
        try
        {
            invokeWorker();
        }
        catch (PssInternalException ex)
        {
            // Only PssInternalException is wrapped; runtime exceptions from the worker propagate
            // unchanged.
            throw new InfraException(ex, "error in invoke " + toString());
        }
    }

    public final void rollback() throws PssInternalException
    {
        // Installers never invoked, such as those after a failing one, are skipped.
        if (!m_started)
        {
            return;
        }
        rollbackWorker();
    }

    private void invokeWorker() throws PssInternalException
    {
        String startLog = toString();
        startLog += " startup progress: " + m_process.progressGet();
        SetupLogger.trace(startLog);

        if (m_mode instanceof SetupModeUninstall)
        {
            // By default scripts run and records are deleted; show-historical-data true skips
            // doDelete, uninstall-run-scripts false skips doUninstall, and both may be skipped
            // together.
            boolean showHistoricalData = getParameters().getParameterValueAsBooleanWithDefault(
                    "show-historical-data", false);
            boolean uninstallRunScript = getParameters().getParameterValueAsBooleanWithDefault(
                    "uninstall-run-scripts", true);
            if (uninstallRunScript)
            {
                doUninstall();
            }
            if (!showHistoricalData)
            {
                doDelete();
            }
        }
        else if (m_mode instanceof SetupModeInstall)
        {
            doInstall();
        }
        else if (m_mode instanceof SetupModeEdit)
        {
            doEdit();
        }
    }

    @Override
    public int compareTo(InstallerProcess o)
    {
        try
        {
            // Sorting fails with IllegalStateException if either priority cannot be computed,
            // because compareTo cannot throw a checked exception.
            return getPriorityByMode().compareTo(o.getPriorityByMode());
        }
        catch (PssInternalException ex)
        {
            throw new IllegalStateException("error in installer priority comparison", ex);
        }
    }
}
