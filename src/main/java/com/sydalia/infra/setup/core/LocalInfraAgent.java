package com.sydalia.infra.setup.core;

import com.sydalia.infra.setup.components.installers.server.ListenerStartupWait;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.util.os.LocalOsDetails;

import java.io.File;

/**
 * Controls the services and the agent of the local machine.
 */
public class LocalInfraAgent
{
    /**
     * Sentry agent run script.
     */
    private static final String SENTRY_SERVICE = "infra\\bin\\psin_sentry.exe -o "; //$NON-NLS-1$

    /**
     * When true, errors from commands running are ignored.
     */
    private boolean m_ignoreErrors = false;

    /**
     * @see #m_ignoreErrors
     */
    public void setIgnoreErrors(boolean ignoreErrors)
    {
        m_ignoreErrors = ignoreErrors;
    }

    /**
     * Creates the services for sentry and component of this machine.
     * 
     * @throws PssInternalException
     */
    public void install() throws PssInternalException
    {
        handleServices("install"); //$NON-NLS-1$
    }

    /**
     * Deletes the services for sentry and component of this machine.
     * 
     * @throws PssInternalException
     */
    public void uninstall() throws PssInternalException
    {
        handleServices("uninstall"); //$NON-NLS-1$
    }

    /**
     * Handles services.
     * 
     * @param operation
     *            Operation to perform.
     * @throws PssInternalException
     */
    private void handleServices(String operation) throws PssInternalException
    {
        LocalOsDetails osDetails = new LocalOsDetails();
        if (osDetails.getOsFlavor() instanceof OsFlavorWindows == false)
        {
            return;
        }
        SiteConfigParms siteConfigParms = new SiteConfigParms();
        // An I3FP machine and a BA machine register different services. Both register the sentry
        // service first.
        if (siteConfigParms.isI3fpMachine() == true)
        {
            handleI3fp(operation);
        }
        else
        {
            handleBa(operation);
        }
    }

    /**
     * Handles I3FP installed components.
     * 
     * @param operation
     *            Operation to perform.
     * @throws PssInternalException
     */
    private void handleI3fp(String operation) throws PssInternalException
    {
        runCommand(SENTRY_SERVICE + operation);
        runCommand("products\\i3fp\\bin\\psin_i3fp.exe -o " + operation); //$NON-NLS-1$
        runCommand("products\\gui\\website\\bin\\psin_gui.exe -o " + operation); //$NON-NLS-1$
    }

    /**
     * Handles BA installed components.
     * 
     * @param operation
     *            Operation to perform.
     * @throws PssInternalException
     */
    private void handleBa(String operation) throws PssInternalException
    {
        runCommand(SENTRY_SERVICE + operation);
        String relayIndication = "./infra/listener/etc/relay_indication"; //$NON-NLS-1$
        File relayIndicationFile = new File(relayIndication);
        String listenerIndication = "./infra/listener/etc/java_indication"; //$NON-NLS-1$
        File listenerIndicationFile = new File(listenerIndication);
        // If either indication file exists, the Java listener service is handled. Otherwise the
        // native listener service is handled.
        if (relayIndicationFile.exists() == true
            || listenerIndicationFile.exists() == true)
        {
            runCommand("infra\\bin\\psin_listener_java.exe -o " + operation); //$NON-NLS-1$
        }
        else
        {
            runCommand("infra\\bin\\psin_listener.exe -o " + operation); //$NON-NLS-1$
        }
    }

    /**
     * Runs the given command.
     * 
     * @param cmd
     *            A command to run.
     * @throws PssInternalException
     */
    private void runCommand(String cmd) throws PssInternalException
    {
        Command command = new Command(cmd);
        command.run();
        command.waitForCompletion();
        String errors = command.getAllResult();
        // An empty or whitespace-only result counts as success.
        if (m_ignoreErrors == false && errors.trim().length() > 0)
        {
            String details = "running command (" + cmd + ") returned error:\n" + errors; //$NON-NLS-1$ //$NON-NLS-2$
            throw new InfraException(null, details);
        }
    }

    /**
     * Stops agent.
     * 
     * @throws PssInternalException
     */
    public void stop() throws PssInternalException
    {
        control("stop"); //$NON-NLS-1$
    }

    /**
     * Starts agent.
     * 
     * @throws PssInternalException
     */
    public void start() throws PssInternalException
    {
        control("start"); //$NON-NLS-1$
    }

    /**
     * Starts agent and waits for it to be up.
     * 
     * @param maxWaitTimeSecond
     *            Max wait time.
     * @param waitForMain
     *            Should wait for the main component too.
     * @throws PssInternalException
     */
    public void startAndWait(long maxWaitTimeSecond, boolean waitForMain)
        throws PssInternalException
    {
        start();
        SiteConfigParms siteConfigParms = new SiteConfigParms();
        ListenerStartupWait listenerWait = new ListenerStartupWait(null,
            siteConfigParms.isI3fpMachine());
        listenerWait.waitForStartup(maxWaitTimeSecond, waitForMain);
    }

    /**
     * Controls the agent.
     * 
     * @param operation
     *            Operation to perform.
     * @throws PssInternalException
     */
    private void control(String operation) throws PssInternalException
    {
        SiteConfigParms siteConfigParms = new SiteConfigParms();
        if (siteConfigParms.isI3fpMachine() == true)
        {
            String cmd = "." + File.separator + "products" + File.separator + "i3fp" + File.separator + "bin" + File.separator + "ps_control." //$NON-NLS-1$ //$NON-NLS-2$
                + new LocalOsDetails().getScriptExtension() + " -t FP"; //$NON-NLS-1$
            controlCommand(operation, cmd);
        }
        else
        {
            String cmd = "." + File.separator + "infra" + File.separator + "bin" + File.separator + "ps_control." + new LocalOsDetails().getScriptExtension() + " -t INBA"; //$NON-NLS-1$ //$NON-NLS-2$
            controlCommand(operation, cmd);
        }
    }

    /**
     * Runs agent control command.
     * 
     * @param operation
     *            Operation to perform.
     * @param cmd
     *            The command to run.
     * @throws PssInternalException
     */
    private void controlCommand(String operation, String cmd)
        throws PssInternalException
    {
        cmd += (" -o " + operation); //$NON-NLS-1$
        Command command = new CommandDynamicBufferStdHandles(cmd);
        command.run();
        command.waitForCompletion();
        String errors = command.getAllResult();
        if (m_ignoreErrors == false && errors.indexOf("SUCCESS") == -1) //$NON-NLS-1$
        {
            String details = "control command (" + cmd + ") returned error:\n" + errors; //$NON-NLS-1$ //$NON-NLS-2$
            throw new InfraException(null, details);
        }
    }

    /**
     * Restarts agent and waits for it to be up.
     * 
     * @param maxWaitTimeSecond
     *            Max wait time.
     * @param waitForMain
     *            Should wait for the main component too.
     * @throws PssInternalException
     */
    public void restart(long maxWaitTimeSecond, boolean waitForMain)
        throws PssInternalException
    {
        // If stop throws, start is never attempted. Set ignore-errors to restart regardless.
        stop();
        startAndWait(maxWaitTimeSecond, waitForMain);
    }
}
