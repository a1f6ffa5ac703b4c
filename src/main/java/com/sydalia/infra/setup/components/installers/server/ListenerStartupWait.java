/*
 * Polls a listener at a host and port until it answers, showing a countdown in the GUI progress
 * and throwing once a timeout passes. Each attempt checks the listener through Verifier, can also
 * check the listener's version through ListenerIdCheck, and can also require the main agent to be
 * initialized and answering on "/main". The default timeout comes from the setup registry, with a
 * separate key for the i3fp case. A file named i3fp_wait_startup_forever in the working directory
 * turns the timeout off.
 */
package com.sydalia.infra.setup.components.installers.server;

import com.sydalia.infra.communication.services.ListenerIdCheck;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainStartup;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.communication.PortsData;
import com.sydalia.shared.communication.Verifier;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;

public class ListenerStartupWait {

    /**
     * Registry keys for the default timeout in milliseconds, read when waitForStartup gets zero;
     * the i3fp key is used when m_isI3fp is set.
     */
    public static final String LISTENER_START_TIMEOUT = "wait-for-listener-timeout";
    public static final String I3FP_START_TIMEOUT = "wait-for-i3fp-timeout";

    private String m_serverFullName;
    private int m_port;
    /**
     * When true, every attempt also runs ListenerIdCheck.verifyCurrentVersion after the plain
     * listener check.
     */
    private boolean m_currentVersionOnly;
    private GuiApi m_guiApi;
    private boolean m_isI3fp;

    public ListenerStartupWait(DbServer dbServer, boolean currentVersionOnly, GuiApi guiApi, boolean isI3fp) throws PssInternalException {
        m_serverFullName = dbServer.getFullName();
        m_port = dbServer.getPort();
        m_currentVersionOnly = currentVersionOnly;
        m_guiApi = guiApi;
        m_isI3fp = isI3fp;
    }

    public ListenerStartupWait(String serverFullName, int port, boolean currentVersionOnly, GuiApi guiApi, boolean isI3fp) throws PssInternalException {
        m_serverFullName = serverFullName;
        m_port = port;
        m_currentVersionOnly = currentVersionOnly;
        m_guiApi = guiApi;
        m_isI3fp = isI3fp;
    }

    /**
     * Uses the local listener on the first infrastructure port.
     */
    public ListenerStartupWait(GuiApi guiApi, boolean isI3fp) throws PssInternalException {
        // The port is the first entry of the infrastructure product's PortsData, and the
        // current-version check is always on in this form.
        this("127.0.0.1", new PortsData(RegisteredProductInfrastructure.PRODUCT_CODE.getCode()).getPorts().getFirst(), true,
                guiApi, isI3fp);
    }

    /**
     * Waits until listener is started, throws on timeout.
     * Wait for default wait time.
     */
    public void waitForStartup() throws PssInternalException {
        // Zero makes the overload read the timeout from the registry, and the main agent is not
        // awaited.
        waitForStartup(0, false);
    }

    /**
     * Waits until listener is started, throws on timeout.
     */
    public void waitForStartup(long milis, boolean waitForMain) throws PssInternalException {
        //Wait for default duration
        if (milis == 0) {
            // Only zero is replaced by the registry value. A negative value is kept, which puts
            // endTime in the past, so the first failure throws unless the forever file exists.
            if (m_isI3fp)
                milis = SetupRegistrySettings.getInstance().getSettingLong(I3FP_START_TIMEOUT);
            else
                milis = SetupRegistrySettings.getInstance().getSettingLong(LISTENER_START_TIMEOUT);
        }
        long endTime = System.currentTimeMillis() + milis;
        long remain;
        do {
            remain = endTime - System.currentTimeMillis();
            // Seconds left, truncated by integer division: 4500 ms shows 4. The value can go
            // negative past endTime when the forever file keeps the loop running.
            remain /= 1000;
            // The message is rebuilt on each round so the shown remaining time follows the clock.
            UiMessage message = new UiMessage(17689, "waiting for listener");
            message.setParameter("server", m_serverFullName);
            message.setParameter("port", m_port);
            message.setParameter("remain", remain);
            GuiApiProgress.updateProgressMessage(m_guiApi, message);
            try {
                verifyListenerUp();
                if (waitForMain) {
                    // Throwing here sends a main that is not yet initialized down the same retry
                    // path as a listener failure.
                    if (!MainStartup.isMainInitialized())
                        throw new InfraException(null, "main not started yet");
                    new Verifier().verifyAgentUp("/main");
                }
                SetupLogger.trace("Listener on " + m_serverFullName + " port " + m_port + " is running OK");
                // Reached only after the listener check, the optional version check and the
                // optional main check all pass.
                return; // Listener is up
            }
            catch (Exception e) {
                // Check for "never stop waiting"
                if (!new File("i3fp_wait_startup_forever").exists()) {
                    // check for time out
                    if (System.currentTimeMillis() > endTime) {
                        InfraException setupException = new InfraException(e, "timeout waiting");
                        setupException.setErrorNumber(17679);
                        setupException.setParameter("server", m_serverFullName);
                        setupException.setParameter("port", m_port);
                        throw setupException;
                    }
                }
                // A two-second pause between attempts, so a 60000 ms timeout allows about 30
                // attempts plus the time each check takes.
                EnhancedTime.sleep(2 * 1000);
            }
        } while (true);
    }

    private void verifyListenerUp() throws PssInternalException {
        new Verifier().verifyListener(m_serverFullName, m_port);
        if (m_currentVersionOnly)
            new ListenerIdCheck(m_serverFullName, m_port).verifyCurrentVersion();
    }
}
