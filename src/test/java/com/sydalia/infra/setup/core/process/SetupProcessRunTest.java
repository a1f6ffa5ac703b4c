/*
 * Drives SetupProcess.produceAndRun from a parameters XML file written to a temporary folder.
 * RunHandler is registered through SetupTestSupport, so the file's setup-process value "test-run"
 * resolves to RunProcess. RunProcess's two collection entries check and complete the parameters.
 * Its installers append their names to the static RAN list, which setUp empties before each test,
 * so a test reads back which installers ran and in what order. The first test expects a completed
 * run; the second expects an empty or missing focal-server-machine-name to fail before any
 * installer.
 */
package com.sydalia.infra.setup.core.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalia.infra.setup.SetupTestSupport;
import com.sydalia.infra.setup.components.entries.focals.EntrySetupProcessIndepthFocalSyntax;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcess;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.pw.setup.components.entries.EntryPwFocalServer;
import com.sydalia.shared.exception.PssInternalException;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs a setup process the way the CLI "setup" action starts it on the main server: the
 * parameters file is read into SetupParameters and handed to SetupProcess.produceAndRun. The
 * process is found by name among the registered products, its entries check and default the
 * parameters, then its installers run by priority.
 */
public class SetupProcessRunTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * Static because Recording and RecordingOnce are static nested classes with no test instance;
     * since all tests share it, setUp must clear it.
     */
    static final List<String> RAN = new ArrayList<String>();

    @Before
    public void setUp() throws Exception
    {
        RAN.clear();
        // Registers RunHandler, whose reportSetupProcesses lists RunProcess; tearDown stops the
        // support again so each test starts from its own registration.
        SetupTestSupport.start(new RunHandler());
    }

    @After
    public void tearDown()
    {
        SetupTestSupport.stop();
    }

    @Test
    public void cliSetupChecksAndDefaultsParametersThenRunsInstallersByPriority() throws Exception
    {
        // The third argument "7" comes back as the user-id parameter. Installers were added as
        // low, once, high, once and run as high, once, low: order follows each installer's
        // InstallerPriority, not insertion, and the two RecordingOnce instances give one entry.
        SetupProcess process = SetupProcess.produceAndRun(readParametersFile("focal1"), null, "7", false);

        // EntryPwFocalServer proposes the FocalPoint server for the warehouse
        assertEquals("main1", process.getParameters().getParameterValue("pw-server-machine-name", true));
        assertEquals("7", process.getParameters().getParameterValue(SetupProcess.PARAMETER_USER_ID, true));
        // lowest priority first; the once-installer asked for twice runs once
        assertEquals(Arrays.asList("high", "once", "low"), RAN);
    }

    @Test
    public void invalidOrMissingEntryStopsTheSetupBeforeAnyInstaller() throws Exception
    {
        // An empty string writes the parameter with an empty value and null leaves it out of the
        // file, so both the invalid and the missing case are tried.
        for (String focalServer : new String[] { "", null })
        {
            try
            {
                SetupProcess.produceAndRun(readParametersFile(focalServer), null, "7", false);
                // fail throws an AssertionError, which the PssInternalException catch does not
                // take, so a setup that completes still fails the test.
                fail("setup ran with focal server (" + focalServer + ")");
            }
            catch (PssInternalException e)
            {
                assertTrue(PssInternalException.getMessageStackTrace(e, false).contains("focal-server-machine-name"));
            }
        }
        // Checked after both attempts, so neither failed setup ran an installer.
        assertTrue(RAN.isEmpty());
    }

    /**
     * Writes a complete parameter set as UTF-8 XML to a new temporary file and reads it back
     * through SetupParameters' path constructor; the setup-process entry selects RunProcess and
     * focalServer decides the one varying parameter.
     */
    private SetupParameters readParametersFile(String focalServer) throws Exception
    {
        String xml = "<parameters>"
            + parameter("setup-process", "test-run")
            + parameter("setup-mode", "install")
            + parameter("setup-client-machine", "cli-host")
            + parameter("detected-proxy-id", "1")
            + parameter("i3fp-server-machine-name", "main1")
            + parameter("install-pw", "true")
            + (focalServer == null ? "" : parameter("focal-server-machine-name", focalServer))
            + "</parameters>";
        File file = m_folder.newFile();
        FileOutputStream out = new FileOutputStream(file);
        out.write(xml.getBytes("UTF-8"));
        // Closed before SetupParameters opens the path, so all bytes are written.
        out.close();
        return new SetupParameters(file.getPath());
    }

    /**
     * Values go into the attribute as given, so they must hold no characters that XML would need
     * escaped.
     */
    private static String parameter(String name, String value)
    {
        return "<parameter name=\"" + name + "\" value=\"" + value + "\"/>";
    }

    /**
     * Public and static so RunHandler can build it without a test instance; getName must equal the
     * setup-process value written by readParametersFile.
     */
    public static class RunProcess extends SetupProcess
    {
        @Override
        public String getName()
        {
            return "test-run";
        }

        @Override
        public String getNiceName()
        {
            return "test run";
        }

        @Override
        protected SetupProcessPriority getPriority()
        {
            return SetupProcessPriority.FOCAL;
        }

        @Override
        protected ComponentsInstallations getComponents()
        {
            return new ComponentsInstallations();
        }

        @Override
        protected SetupProcesses getRequiredProcesses()
        {
            return null;
        }

        @Override
        public CollectionEntries getCollectionEntries() throws PssInternalException
        {
            CollectionEntries entries = new CollectionEntries();
            entries.addEntry(new EntrySetupProcessIndepthFocalSyntax(this));
            entries.addEntry(new EntryPwFocalServer(this));
            return entries;
        }

        @Override
        protected Installers getSelfInstallers() throws PssInternalException
        {
            // The priorities are added out of order and the two RecordingOnce instances apart from
            // each other, so the recorded list shows both the sort and the single run.
            Installers installers = new Installers();
            installers.addInstaller(new Recording(this, "low", InstallerPriority.INSTALL_LOW));
            installers.addInstaller(new RecordingOnce(this));
            installers.addInstaller(new Recording(this, "high", InstallerPriority.INSTALL_HIGH));
            installers.addInstaller(new RecordingOnce(this));
            return installers;
        }
    }

    /**
     * Only reportSetupProcesses carries data; the other hooks return null or do nothing, and the
     * runs in these tests still complete or fail only on the focal server entry.
     */
    public static class RunHandler extends ProductSetupHandler
    {
        @Override
        public SetupProcesses reportSetupProcesses() throws PssInternalException
        {
            SetupProcesses processes = new SetupProcesses();
            processes.addSetupProcess(new RunProcess());
            return processes;
        }

        @Override
        public PackagesSpecifier getFilesHandler(ComponentInstallation installation)
        {
            return null;
        }

        @Override
        public ComponentsInstallations getComponents(SetupProcess setupProcess)
        {
            return null;
        }

        @Override
        public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation installation)
        {
            return null;
        }

        @Override
        public CollectionEntries getCollectionEntries(SetupProcess setupProcess)
        {
            return null;
        }

        @Override
        public void loadParameters(SetupProcess setupProcess, LoadPasswords passwords)
        {
        }
    }

    /**
     * Records its name on install, edit and uninstall, so a run in any of these modes shows up in
     * RAN; delete records nothing, and each time estimate is 1.
     */
    static class Recording extends InstallerProcess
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
        protected InstallerPriority getPriority()
        {
            return m_priority;
        }

        @Override
        protected void doInstall()
        {
            RAN.add(m_name);
        }

        @Override
        protected void doEdit()
        {
            RAN.add(m_name);
        }

        @Override
        protected void doUninstall()
        {
            RAN.add(m_name);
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
     * Records "once" on install only, with INSTALL_NORMAL priority, which places it between the
     * high and low Recording installers.
     */
    static class RecordingOnce extends InstallerProcessOnce
    {
        RecordingOnce(SetupProcess process) throws PssInternalException
        {
            super(process);
        }

        @Override
        protected InstallerPriority getPriority()
        {
            return InstallerPriority.INSTALL_NORMAL;
        }

        @Override
        protected void doInstall()
        {
            RAN.add("once");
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
}
