/*
 * Returns the stored configuration files of a J2EE cluster whose name comes from the request's
 * data element. doWork picks an instance for the cluster and moves every file node under that
 * instance's cluster folder into the response as file elements. When the get-j2ee-config-files
 * setup setting is off, the response gets no files. For a standalone cluster, the instance used is
 * its first J2EE major instance when one exists, and otherwise the cluster's first instance.
 */
package com.sydalia.infra.cluster.requests;

import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.j2ee.setup.components.types.ComponentInstallationTypeJ2eeCollector;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;
import java.util.Iterator;

import org.jdom.Element;

public class RequestGetJ2eeConfig implements InterfaceRequestXml {

    public static final String REQUEST_TYPE = "j2ee-config";

    @Override
    public void doWork(Element request, Element response) throws Throwable {
        // Runs before any lookup below, so those lookups happen with this thread flagged as not
        // the main thread.
        MainThread.setMainThread(false);

        String clusterName = XMLUtility.getChildTextMandatory(request, "data");
        DbInstance dbInstance = getClusterForConfig(clusterName);

        // add cluster files
        addClusterFiles(dbInstance, response);
    }

    private void addClusterFiles(DbInstance dbInstance, Element response) throws PssInternalException {
        // The setting gates only the file copy; the cluster lookup in doWork has already run.
        if (!SetupRegistrySettings.getInstance().getSettingBoolean("get-j2ee-config-files")) {
            return;
        }

        String path = ComponentInstallationTypeJ2eeCollector.getClusterFolder(dbInstance);
        Element files = QuickRegistry.getTree(path);
        Iterator<Element> filesIterator = XMLUtility.getChildren(files).iterator();
        while (filesIterator.hasNext()) {
            Element file = filesIterator.next();

            file.setAttribute("name", file.getName() + ".xml");
            file.setName("file");
            // The element is taken out through the iterator before addContent, because JDOM
            // rejects adding content that still has a parent.
            filesIterator.remove();
            response.addContent(file);
        }
    }

    private DbInstance getClusterForConfig(String clusterName) throws PssInternalException {
        // The cluster is looked up under the first proxy only, for the J2EE technology and the
        // given name.
        DbCluster dbCluster = DbCluster.loadByProxyTechnologyAndName(
                DbProxy.loadFirst(),
                RegisteredProductJ2ee.TECHNOLOGY_J2EE,
                clusterName,
                true);

        // The first instance is the default answer for every cluster type.
        DbInstance dbInstance = dbCluster.getInstances(false).getFirst();

        // For a standalone cluster, the first J2EE instance among the major instances it depends
        // on wins over the cluster's own first instance.
        if (ClusterType.STANDALONE.equals(dbCluster.getType())) {
            DbInstances majors = dbInstance
                    .getDependentMajorInstances()
                    .getMajorInstances()
                    .filterByTechnology(RegisteredProductJ2ee.TECHNOLOGY_J2EE);
            if (majors.size() > 0) {
                return majors.getFirst();
            }
        }

        return dbInstance;
    }

    @Override
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }

}
