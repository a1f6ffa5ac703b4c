/*
 * Looks up a cluster instance by server, technology, cluster and instance name for a request that
 * a proxy sent to the main side, installs it when it is absent and the caller allows waiting, and
 * answers with the instance id as the proxy knows it. realDoWork reads the mandatory request
 * fields and resolves the sending proxy and the named server under it. It then builds a
 * ClusterInstance and asks it for its main-side id before deciding on an install. Only when an id
 * exists after that step is it translated to the proxy's id and written to the response.
 */
package com.sydalia.infra.cluster.requests;

import com.sydalia.infra.cluster.core.install.ClusterInstance;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainRedirectedRequest;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XMLUtility;

import org.jdom.Element;

public class RequestClusterInstanceInstall extends MainRedirectedRequest {

    public static final String REQUEST_TYPE = "cluster-instance-install";

    public static final String SERVER = "server-name";

    public static final String TECHNOLOGY = "technology";

    public static final String INSTANCE = "instance-name";

    public static final String CLUSTER = "cluster-name";

    public static final String WAIT_ALLOWED = "wait-allowed";

    public static final String INSTANCE_ID = "instance-id";

    @Override
    protected String getRequestType() {
        return REQUEST_TYPE;
    }

    @Override
    protected String getServiceId() {
        return "in-cluster-simple";
    }

    @Override
    protected void realDoWork(int sendingProxyId,
                              Element request,
                              Element response) throws PssInternalException {
        String serverName = XMLUtility.getChildTextMandatory(request, SERVER);
        String technology = XMLUtility.getChildTextMandatory(request, TECHNOLOGY);
        String instanceName = XMLUtility.getChildTextMandatory(request, INSTANCE);
        String cluster = XMLUtility.getChildTextMandatory(request, CLUSTER);
        boolean waitAllowed = XMLUtility.getChildTextMandatoryAsBoolean(request, WAIT_ALLOWED);
        // Parameters built from the whole request element are passed to install as overrides.
        Parameters override = new Parameters(request);

        DbProxy dbProxy = DbProxy.loadById(sendingProxyId, true);
        DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, serverName, false, true);
        TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(technology);
        ClusterInstance instance = new ClusterInstance(dbServer, technologyCode, cluster, instanceName);

        // A null id means the instance is not known on the main side yet; both branches below
        // depend on it.
        Integer instanceIdInMain = instance.getId(false);

        //Installing instance if not yet present and waiting is allowed.
        if (instanceIdInMain == null && waitAllowed) {
            // install returns the new main-side id, so the translation step below can run in the
            // same call.
            instanceIdInMain = instance.install(override);
        }

        //Sending instance id to proxy in response if available.
        if (instanceIdInMain != null) {
            // Main and proxy keep separate ids, and this mapping is keyed by proxy, main id and
            // the DbInstance simple class name. For example, main id 42 may map to proxy id 7, and
            // 7 is what the response carries.
            DbProxyTranslatedId map = DbProxyTranslatedId.loadByProxyAndMainId(dbProxy,
                    instanceIdInMain,
                    DbInstance.class.getSimpleName(),
                    true);
            int instanceIdInProxy = map.getIdProxy();
            // When the instance is missing and waiting is not allowed, no instance-id child is
            // added, so the caller must treat its absence as not installed.
            response.addContent(new Element(INSTANCE_ID).setText(Integer.toString(instanceIdInProxy)));
        }
    }
}
