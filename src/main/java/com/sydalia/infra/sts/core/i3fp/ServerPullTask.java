/*
 * Pulls STS data for one server and loads it through StsUnits together with the instance ids
 * collected by addInstance. run catches anything thrown so a failing server only logs a warning.
 * doWork first claims the server in CurrentPullingServers, keyed by the registration name and the
 * smartlink and correlation flags, and releases it afterwards. The local path reads the in-process
 * DataQueue after dropping ids the DeleteManager already holds. The remote path asks the
 * Controller for permission, sends a "pull" request carrying the delete-units XML, and loads the
 * response. Subclasses can change the registration name, the delete-manager subfolder, the request
 * body and how the queue is written.
 */
package com.sydalia.infra.sts.core.i3fp;

import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.infra.sts.core.StsUnits;
import com.sydalia.infra.sts.core.collector.DataQueue;
import com.sydalia.infra.sts.core.collector.DataQueueFactory;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.streams.DynamicBufferOutputStream;
import com.sydalia.shared.util.sts.StsLogger;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.zip.InflaterInputStream;

import org.jdom.Element;

public class ServerPullTask implements Runnable {

    protected String m_serverName;
    /**
     * Instance ids filled by addInstance before the task runs; as a set, repeated ids collapse to
     * one entry. Both load paths pass it to StsUnits.load.
     */
    protected HashSet<Integer> m_instances;
    protected boolean m_isSmartLink;
    protected boolean m_isCorrelation;
    /**
     * Read through getSubFolderForDeleteManager and passed with the server name to
     * DeleteManager.getServerManager on both paths.
     */
    protected String m_deleteManagerSubFolder;

    public ServerPullTask(String serverName, boolean isSmartLink, boolean isCorrelation, String deleteManagerSubFolder){
        m_serverName = serverName;

        m_instances = new HashSet<Integer>();

        m_isSmartLink = isSmartLink;
        m_isCorrelation = isCorrelation;
        m_deleteManagerSubFolder = deleteManagerSubFolder;
    }

    public String getName(){
        return m_serverName;
    }

    public void addInstance(int instanceId){
        m_instances.add(instanceId);
    }

    public String toString(){
        return m_serverName;
    }

    /**
     * Builds TaskParameters naming only this server and asks the Controller singleton whether the
     * "StsPull" task may run; only the remote path consults it.
     */
    private boolean isServerOk() throws PssInternalException {
        // check with controller
        TaskParameters taskParameters = new TaskParameters();
        taskParameters.addServer(m_serverName);

        return Controller.getInstance().canRun("StsPull", taskParameters);
    }

    // **************************************************************
    // multi-thread start 
    // **************************************************************

    public void run(){

        // Catching Throwable keeps errors as well as exceptions from leaving the pool thread; each
        // is logged with the server name.
        try {
            doWork();
        } catch(Throwable e) {
            StsLogger.getLoader().log(Level.WARNING, "1001313", "error in load for server", new Object[] { m_serverName }, e);
        }
    }

    private void doWork() throws PssInternalException {

        // A refused registration returns before the try block, so nothing is deregistered that was
        // not registered.
        if (!CurrentPullingServers.register(getServerNameForRegistration(), m_isSmartLink, m_isCorrelation ))
            return;
        try {
            if (isLocal()) doWorkLocal();
            else doWorkRemote();

        } finally {
            // Runs even when loading throws, so the registration is always released after a
            // successful register.
            CurrentPullingServers.deRegister(getServerNameForRegistration(), m_isSmartLink, m_isCorrelation);
        }
    }

    private void doWorkLocal() throws PssInternalException{

        // The same manager filters the queue and is handed to the load, so both steps see the same
        // delete-units state.
        DeleteManager manager = DeleteManager.getServerManager(m_serverName, getSubFolderForDeleteManager());

        DynamicBufferOutputStream out = new DynamicBufferOutputStream();

        DataQueue queue = DataQueueFactory.getDataQueue(m_isSmartLink, m_isCorrelation);

        // Must run before sendQueue; otherwise units whose ids the manager already holds would be
        // written to the buffer and loaded again.
        removeAlreadyLoadedFromQueue(queue, manager);

        sendQueue(queue, out);

        // Loads from the buffer only after the whole queue has been written into it.
        new StsUnits().load(out.getResultInputStream(), manager, m_instances);
    }

    /**
     * Override hook; the default writes the entire queue into the buffer.
     */
    protected void sendQueue(DataQueue queue, DynamicBufferOutputStream out) throws PssInternalException {
        queue.sendQueue(out);
    }

    /**
     * Calls removeFromQueue once per id in the manager's collection; an empty collection leaves
     * the queue unchanged.
     */
    private void removeAlreadyLoadedFromQueue(DataQueue queue, DeleteManager manager) throws PssInternalException {
        String id;

        Collection<String> deleteUnitsCollection = manager.getDeleteUnitsCollection();
        Iterator<String> iterator = deleteUnitsCollection.iterator();

        while (iterator.hasNext()){
            id = iterator.next();

            queue.removeFromQueue(id);
        }
    }

    public void doWorkRemote() throws PssInternalException {

        // controller doesn't allow this server to run - don't bother to work
        if (!isServerOk())
            return;

        // The path embeds the server name, e.g. server "srv1" gives "/server_n_code/srv1/IN".
        Requestor requestor = new Requestor("in-nrt-simple", "/server_n_code/"+m_serverName+"/IN");

        // get list of data objects i have already sent for delete
        DeleteManager manager = DeleteManager.getServerManager(m_serverName, getSubFolderForDeleteManager());

        // build request xml
        Element data = getRequestData(manager);

        // A single "pull" request whose body comes from getRequestData.
        requestor.addRequest("pull", data);

        // send requests
        requestor.sendRequests();

        //get response stream
        InputStream in = requestor.getResponseStream();
        // With zip communication enabled the response is wrapped in an InflaterInputStream, so
        // StsUnits reads decompressed bytes.
        if (StsRegistrySettings.getInstance().isZipCommunication()){
            in = new InflaterInputStream(in);
        }

        // load units
        new StsUnits().load(in, manager, m_instances);
    }

    /**
     * Root element "dummy" holds two flag children then the delete-units XML; e.g. smartlink false
     * and correlation true give is-smartlink "false" and is-correlation "true".
     */
    protected Element getRequestData(DeleteManager manager) throws PssInternalException {
        Element data = new Element("dummy");

        data.addContent(new Element("is-smartlink").setText(Boolean.toString(m_isSmartLink)));
        data.addContent(new Element("is-correlation").setText(Boolean.toString(m_isCorrelation)));
        data.addContent(manager.getDeleteUnitsXml());

        return data;
    }

    /**
     * Local only when CommunicationForI3FP.inI3FP is set and the site's local name equals the
     * server name exactly (case-sensitive equals).
     */
    private boolean isLocal() throws PssInternalException {
        if (!CommunicationForI3FP.inI3FP)
            return false;

        return (new SiteConfigParms().getLocalName().equals(m_serverName));
    }

    // **************************************************************
    // multi-thread end
    // **************************************************************

    // protected methods for override
    protected String getServerNameForRegistration(){
        // Override hook; by default the server name is also the registration key.
        return m_serverName;
    }

    protected String getSubFolderForDeleteManager(){
        return m_deleteManagerSubFolder;
    }
}
