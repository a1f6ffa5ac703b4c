/*
 * Builds test processes and installers whose install, edit and uninstall steps append a name to
 * the shared list m_ran. It then invokes Installers, or sorts SetupProcesses, and compares the
 * recorded or sorted order with the expected one. TestProcess fixes a name and a priority, and
 * Recording takes any InstallerPriority. Once and OtherOnce derive from InstallerProcessOnce to
 * show which repeated adds are kept. The setup mode parameter given to each process decides
 * whether the install or the uninstall steps run, and so which way the order goes.
 */
package com.sydalia.infra.setup.core.installers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessPriority;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The ordering rules a setup run rests on: installers run by priority, lowest first, and the other
 * way round when uninstalling; processes run together are ordered the same way; an installer that
 * runs once per process is kept once.
 */
public class InstallerOrderRulesTest
{
    /**
     * Recording, Once and OtherOnce are inner, non-static classes, so they all append to this one
     * list; the order of the appends is the order in which the installers ran.
     */
    private final List<String> m_ran = new ArrayList<String>();

    @Before
    public void setUp()
    {
        m_ran.clear();
    }

    @Test
    public void installersRunByPriorityAndReversedOnUninstall() throws Exception
    {
        // The installers are added low, last, high, remote but run remote, high, low, last, so
        // Installers orders them by priority rather than by when they were added; uninstall gives
        // exactly the reverse.
        assertEquals(Arrays.asList("remote", "high", "low", "last"), runInstallers("install"));
        // runInstallers returns m_ran itself, so it must be emptied here or the uninstall names
        // would follow the install ones.
        m_ran.clear();
        assertEquals(Arrays.asList("last", "low", "high", "remote"), runInstallers("uninstall"));
    }

    @Test
    public void processesRunFrameworkFirstAndAppTiersFirstOnUninstall() throws Exception
    {
        for (String mode : new String[] { "install", "uninstall" })
        {
            // Processes are added apptier, framework, focal, which is neither expected order, so
            // sort has to reorder them; a new SetupProcesses for each mode keeps the two runs
            // apart.
            SetupProcesses processes = new SetupProcesses();
            processes.addSetupProcess(process("apptier-x", SetupProcessPriority.APPTIER, mode));
            processes.addSetupProcess(process("framework", SetupProcessPriority.FRAMEWORK, mode));
            processes.addSetupProcess(process("focal-x", SetupProcessPriority.FOCAL, mode));
            processes.sort();
            String order = processes.getProcesses().get(0) + "," + processes.getProcesses().get(1) + ","
                + processes.getProcesses().get(2);
            // The assertion message is the mode, so a failure shows which direction broke.
            assertEquals(mode, mode.equals("install") ? "framework,focal-x,apptier-x" : "apptier-x,focal-x,framework",
                order);
        }
    }

    @Test
    public void installerProcessOnceIsKeptOncePerProcess() throws Exception
    {
        // Two processes with the same priority let the test tell a per-process once installer from
        // a global one.
        SetupProcess first = process("first", SetupProcessPriority.FOCAL, "install");
        SetupProcess second = process("second", SetupProcessPriority.FOCAL, "install");
        Installers installers = new Installers();
        installers.addInstaller(new Once(first));
        installers.addInstaller(new Once(first));
        installers.addInstaller(new OtherOnce(first));
        installers.addInstaller(new Once(second));
        installers.addInstaller(new Recording(first, "plain", InstallerPriority.INSTALL_LOW));
        installers.addInstaller(new Recording(first, "plain", InstallerPriority.INSTALL_LOW));
        // Six adds keep five. The repeated Once for first is dropped, while OtherOnce (another
        // class), Once for second (another process) and both plain Recordings stay.
        assertEquals(5, installers.getInstallers().size());

        installers.invoke();
        // The once installers report INSTALL_HIGH and the plain ones INSTALL_LOW, so the three
        // once runs come first. Within one priority, the installers run in the order they were
        // added.
        assertEquals(Arrays.asList("once", "other", "once", "plain", "plain"), m_ran);
    }

    @Test
    public void anInstallerWithoutPriorityStopsTheRunWithItsOwnError() throws Exception
    {
        SetupProcess process = process("focal-x", SetupProcessPriority.FOCAL, "install");
        Installers installers = new Installers();
        installers.addInstaller(new Recording(process, "low", InstallerPriority.INSTALL_LOW));
        // This anonymous subclass throws from getPriority instead of returning a priority.
        installers.addInstaller(new Recording(process, "broken", null)
        {
            @Override
            protected InstallerPriority getPriority() throws PssInternalException
            {
                throw new InfraException(null, "no priority for broken");
            }
        });
        try
        {
            // invoke has to end in a RuntimeException, and the message chain that
            // getMessageStackTrace collects from it must still hold the installer's own text.
            installers.invoke();
            fail("installers ran");
        }
        catch (RuntimeException e)
        {
            String messages = PssInternalException.getMessageStackTrace(e, false);
            assertTrue(messages, messages.contains("no priority for broken"));
        }
        // Not even the low installer ran, so the failing priority is read before any installer
        // starts.
        assertTrue(m_ran.isEmpty());
    }

    private List<String> runInstallers(String mode) throws Exception
    {
        // All four installers share one focal process, and only the mode differs between the
        // calls.
        SetupProcess process = process("focal-x", SetupProcessPriority.FOCAL, mode);
        Installers installers = new Installers();
        installers.addInstaller(new Recording(process, "low", InstallerPriority.INSTALL_LOW));
        installers.addInstaller(new Recording(process, "last", InstallerPriority.INSTALL_LAST));
        installers.addInstaller(new Recording(process, "high", InstallerPriority.INSTALL_HIGH));
        installers.addInstaller(new Recording(process, "remote", InstallerPriority.INSTALL_SERVER_REMOTE));
        installers.invoke();
        return m_ran;
    }

    private static SetupProcess process(String name, SetupProcessPriority priority, String mode) throws PssInternalException
    {
        SetupParameters parameters = new SetupParameters();
        // The mode has to be in the parameters before init, since init receives this parameter
        // set.
        parameters.setParameter(SetupProcess.PARAMETER_SETUP_MODE, mode);
        SetupProcess process = new TestProcess(name, priority);
        process.init(parameters, null);
        process.getMode();
        return process;
    }

    /**
     * A minimal SetupProcess with a fixed name and priority; it returns null for components and
     * required processes.
     */
    private static class TestProcess extends SetupProcess
    {
        private String m_name;
        private SetupProcessPriority m_priority;

        TestProcess(String name, SetupProcessPriority priority)
        {
            m_name = name;
            m_priority = priority;
        }

        @Override
        public String getName()
        {
            return m_name;
        }

        @Override
        public String getNiceName()
        {
            return m_name;
        }

        @Override
        protected SetupProcessPriority getPriority()
        {
            return m_priority;
        }

        @Override
        protected ComponentsInstallations getComponents()
        {
            return null;
        }

        @Override
        protected SetupProcesses getRequiredProcesses()
        {
            return null;
        }
    }

    /**
     * Appends its name on install, edit and uninstall, records nothing on delete, and reports 1
     * for every time estimate.
     */
    private class Recording extends InstallerProcess
    {
        private String m_name;
        private InstallerPriority m_priority;

        Recording(SetupProcess process, String name, InstallerPriority priority) throws PssInternalException
        {
            super(process);
            m_name = name;
            m_priority = priority;
        }

        @Override
        protected InstallerPriority getPriority() throws PssInternalException
        {
            return m_priority;
        }

        @Override
        protected void doInstall()
        {
            m_ran.add(m_name);
        }

        @Override
        protected void doEdit()
        {
            m_ran.add(m_name);
        }

        @Override
        protected void doUninstall()
        {
            m_ran.add(m_name);
        }

        @Override
        protected void doDelete()
        {
        }

        @Override
        protected int getTimeEstimationInstall()
        {
            return 1;
        }

        @Override
        protected int getTimeEstimationUninstall()
        {
            return 1;
        }

        @Override
        protected int getTimeEstimationEdit()
        {
            return 1;
        }
    }

    /**
     * Records only on install, at INSTALL_HIGH; getRecordedName lets OtherOnce keep the same
     * behaviour under another name.
     */
    private class Once extends InstallerProcessOnce
    {
        Once(SetupProcess process) throws PssInternalException
        {
            super(process);
        }

        protected String getRecordedName()
        {
            return "once";
        }

        @Override
        protected InstallerPriority getPriority()
        {
            return InstallerPriority.INSTALL_HIGH;
        }

        @Override
        protected void doInstall()
        {
            m_ran.add(getRecordedName());
        }

        @Override
        protected void doEdit()
        {
        }

        @Override
        protected void doUninstall()
        {
        }

        @Override
        protected int getTimeEstimationInstall()
        {
            return 1;
        }

        @Override
        protected int getTimeEstimationUninstall()
        {
            return 1;
        }

        @Override
        protected int getTimeEstimationEdit()
        {
            return 1;
        }
    }

    /**
     * A class distinct from Once, so Installers keeps it next to a Once of the same process, as
     * "other" in the run shows.
     */
    private class OtherOnce extends Once
    {
        OtherOnce(SetupProcess process) throws PssInternalException
        {
            super(process);
        }

        @Override
        protected String getRecordedName()
        {
            return "other";
        }
    }
}
