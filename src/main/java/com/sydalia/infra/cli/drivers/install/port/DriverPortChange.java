/*
 * Changes the listener port of the local server, which must not be the FocalPoint machine. It
 * stops the local agents, then writes the port into infra/setup.xml. It sends an
 * update-server-port request and updates the IN listener port. Finally it stops the local infra
 * agent and starts it and the agents again. The two fields carry the name and port from doWork to
 * the private update methods, so doWork must set them before calling those methods.
 */
package com.sydalia.infra.cli.drivers.install.port;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.LocalInfraAgent;
import com.sydalia.shared.communication.ListenerPortsData;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import org.jdom.Element;

public class DriverPortChange extends ScriptDriver
{

    /**
     * Sent with the port in the update-server-port request.
     */
    private String m_localServerName;

    private int m_localServerPort;

    @Override
    public void doWork() throws PssInternalException
    {
        // Required argument, read before the FocalPoint check so the update methods can use it.
        m_localServerPort = getArguments().getArgumentAsInteger("port", true);

        SiteConfigParms siteParams = new SiteConfigParms();
        m_localServerName = siteParams.getLocalName();
        if (siteParams.isI3fpMachine())
        {
            // Refused before any agent is stopped or file written.
            throw new InfraException(null, "Replacing the FocalPoint port is not allowed.");
        }
        // stop the agents of the local server
        Agents agents = Agents.loadByServer(siteParams.getLocalDbServer());
        // Control errors are ignored so the port change continues even if an agent fails to stop.
        agents.setIgnoreControlErrors(true);
        agents.stopAndWaitForStatusGuiWrapper(null, 30000L);

        // update the port in the setup file, the FocalPoint and the listener ports
        updateSetupFile();
        // Runs after the setup file is rewritten and before the listener ports are updated.
        updateFocal();
        updateListenerPorts();

        // stop the local infra agent twice, ignoring errors
        for (int i = 0; i < 2; i++)
        {
            try
            {
                // Each attempt has its own try, so a failure in the first still allows the second
                // attempt and the restart.
                new LocalInfraAgent().stop();
            }
            catch (Exception ex)
            {
                CliLogger.getLogger().fine("ignoring error", ex);
            }
        }

        // start the local infra agent and the agents again
        new LocalInfraAgent().startAndWait(0L, false);
        // Uses the same Agents object loaded before stopping, so exactly those agents are started
        // again.
        agents.startAndWaitForStatusGuiWrapper(null, 30000L);
    }

    @Override
    protected void addValidArguments() throws PssInternalException
    {
        getArguments().addValidArgument("port");
        super.addValidArguments();
    }

    private void updateFocal() throws PssInternalException
    {
        Requestor requestor = new Requestor("in-main-simple-handler-with-user");
        Element root = new Element("root");
        root.addContent(new Element("server").setText(m_localServerName));
        root.addContent(new Element("port").setText(String.valueOf(m_localServerPort)));
        requestor.addRequest("update-server-port", root);
        // the requests are sent while not flagged as the main thread
        MainThread.setMainThread(false);
        requestor.sendRequests();
        // Restores the main-thread flag after the requests are sent.
        MainThread.setMainThread(true);
    }

    private void updateListenerPorts() throws PssInternalException
    {
        ListenerPortsData listenerPorts = new ListenerPortsData();
        // "IN" matches the IN element under listener-ports in the setup file.
        listenerPorts.updateProductPort("IN", m_localServerPort);
    }

    private void updateSetupFile() throws PssInternalException
    {
        Element setupXml = new XmlBuilder("infra/setup.xml").getRoot();
        // The doubled backslash in the Java literal is one backslash, used here as the path
        // separator between element names.
        Element infraPort = XMLUtility.getDescendant(setupXml, "listener-ports\\ports\\IN\\port");
        infraPort.setText(String.valueOf(m_localServerPort));
        // Overwrites the same file that was read, keeping all other content.
        new XmlPrinter(setupXml).print("infra/setup.xml");
    }
}
