/*
 * Prepares a cluster for editing from the GUI. It checks that the cluster exists and has
 * instances, builds an app tier setup process for the first instance with full passwords loaded,
 * and saves it in the session. In cluster-advanced-edit mode it also sends two progress requests
 * to gui-setup-handler, start-installer and then apptier-edit, through a requestor created just
 * before them. The response carries the first instance's id, and getClusterSafe is also used by
 * other requests to turn a missing cluster into a GUI-closing error.
 */
package com.sydalia.infra.cluster.requests.servers;

import com.sydalia.infra.cluster.core.RequestHelper;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.ProgressRequestor;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestGetClusterInstance implements InterfaceRequestXml {

    public static final String REQUEST_TYPE = "get-cluster-instance";

    /**
     * Created only in advanced-edit mode by createRequestor, which must run before either send
     * method.
     */
    private ProgressRequestor m_requestor;

    @Override
    public void doWork(Element request, Element response) throws Throwable {
        // Getting parameters.
        String clusterMode = XMLUtility.getChildTextMandatory(request, "cluster-mode");
        // cluster-id must parse as an int or the request fails before any lookup.
        int clusterId = XMLUtility.getChildTextMandatoryAsInt(request, "cluster-id");
        String clientMachine = XMLUtility.getChildTextMandatory(
                request, "setup-client-machine");
        String userId = XMLUtility.getChildTextMandatory(
                request, "login-user-id");
        Session session = GuiApi.getSession(request);

        // Determining action.
        int instanceId = doWork(clusterId, clientMachine, session, userId, clusterMode);

        // Respond.
        response.addContent(new Element("instance-id").setText(Integer.toString(instanceId)));
    }

    /**
     * Returns a non-null cluster or throws InfraException 17920 carrying the id and the close-GUI
     * flag.
     */
    public static DbCluster getClusterSafe(int clusterId) throws PssInternalException {
        DbCluster dbCluster = DbCluster.loadById(clusterId, false);
        // The null check turns a missing cluster into the numbered error instead of a later
        // NullPointerException.
        if (dbCluster == null) {
            InfraException e = new InfraException(null, "cluster not found");
            e.setErrorNumber(17920);
            e.setParameter("id", clusterId);
            e.setCloseGui(true);
            throw e;
        }
        return dbCluster;
    }

    private int doWork(int clusterId,
                       String clientMachine,
                       Session session,
                       String userId,
                       String clusterMode) throws PssInternalException {
        DbCluster dbCluster = getClusterSafe(clusterId);

        // Verifying there is at least one instance in the cluster.
        DbInstances dbInstances = dbCluster.getInstances(false);
        // An empty instance list throws error 17919 with the cluster name, since the first
        // instance is needed below.
        if (dbInstances.size() == 0) {
            InfraException e = new InfraException(17919, "cluster empty");
            e.setParameter("name", dbCluster.getName());
            throw e;
        }

        // Setting process in parameters.
        DbInstance dbInstance = dbInstances.getFirst();
        // The setup process is built for the first instance only and tied to the requesting user.
        SetupProcess process = SetupProcessAppTier.produce(dbInstance, userId);
        process.loadParameters(LoadPasswords.FULL, true);
        // Saved in the session before any progress request is sent, so the setup handler can find
        // it.
        new RequestHelper(session).saveProcess(process);

        // Determining process mode.
        if (clusterMode.equals("cluster-advanced-edit")) {
            // The order matters: the requestor must exist before sending, and start-installer goes
            // before apptier-edit.
            createRequestor(session);
            sendStartSession(dbCluster, clientMachine, session, dbInstance, userId);
            sendApptierEdit(session, userId);
        }

        // Return result.
        return dbInstance.getId();
    }

    private void createRequestor(Session session) throws PssInternalException {
        // The requestor targets the in-setup-progress service at the /main alias for this session.
        m_requestor = new ProgressRequestor("in-setup-progress");
        m_requestor.setAlias("/main");
        m_requestor.setSession(session.getId());
        m_requestor.setOutput(null);
    }

    private void sendApptierEdit(Session session,
                                 String userId) throws PssInternalException {
        // Constructing data.
        Element data = new Element("root");
        // Only the user id is sent, since the setup session started by start-installer already
        // holds the process.
        data.addContent(new Element("login-user-id").setText(userId));

        // Sending in progress request.
        m_requestor.sendRequest("gui-setup-handler", data, "apptier-edit", true);
    }

    private void sendStartSession(DbCluster dbCluster,
                                  String clientMachine,
                                  Session session,
                                  DbInstance dbInstance,
                                  String userId) throws PssInternalException {
        // Constructing data.
        Element data = new Element("root");
        Parameters parameters = new Parameters();
        // The setup process name is apptier- followed by the technology code, so code X gives
        // apptier-X.
        parameters.setParameter("setup-process", "apptier-" + dbCluster.getTechnology().getCode());
        parameters.setParameter("setup-mode", FactorySetupMode.EDIT);
        parameters.setParameter("setup-client-machine", clientMachine);
        // The setup is opened in EDIT mode on the same first instance whose id is returned to the
        // caller.
        parameters.setParameter("instance-id", dbInstance.getId());
        data.addContent(parameters.toXml());
        data.addContent(new Element("login-user-id").setText(userId));

        // Sending in progress request.
        m_requestor.sendRequest("gui-setup-handler", data, "start-installer", true);
    }

    @Override
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }
}
