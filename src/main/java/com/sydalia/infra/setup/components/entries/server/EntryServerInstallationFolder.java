/*
 * Proposes a default installation folder for one server machine, chosen by the prefix given at
 * construction. The entry only comes into scope once that server's flavor and port parameters
 * exist. It is disabled whenever the force-advanced entry blocks fields. handleDefaults picks the
 * folder from one of several sources: the recorded folder of a server already installed, the
 * folder reported by a running listener, a value kept for a changed server name, a cluster
 * template, or a brand-based path chosen by OS flavor. The result is stored as a default keyed by
 * the server name.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.cluster.core.ClusterTemplateRegistry;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.shared.communication.Verifier;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessageConstants;

public class EntryServerInstallationFolder extends CollectionEntryDetectOneField
{
    /**
     * Joined with "-server-machine-name" to read the server name parameter in handleDefaults.
     */
    private String m_prefix;
    private ServerEntryUtil m_util;

    public EntryServerInstallationFolder(SetupProcess process, String prefix, String existsParameter) throws PssInternalException
    {
        super(process);

        addScope("detected-proxy-id");

        m_prefix = prefix;
        m_util = new ServerEntryUtil(prefix, existsParameter);
        m_util.handleScope(this);
    }


    @Override
    protected boolean isScopeExist(boolean forceMandatory) throws PssInternalException
    {
        // Both the flavor and the port parameters of this server must exist before the base scope
        // test runs. The flavor is read later by getDefaultFolderForNewServer, and the port is
        // used when a listener is queried.
        if (!m_util.isScopeExists(this, "server-machine-flavor-", forceMandatory))
        {
            return false;
        }
        if (!m_util.isScopeExists(this, "server-machine-port-", forceMandatory))
        {
            return false;
        }
        return super.isScopeExist(forceMandatory);
    }
    @Override
    public boolean isMandatory() throws PssInternalException
    {
        return false;
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return m_util.getRequiredField(this, "server-machine-installation-folder-");
    }

    @Override
    protected boolean isEnabled() throws PssInternalException
    {
        // When the force-advanced entry blocks fields, the folder cannot be edited, whatever the
        // base class would decide.
        EntryServerForceAdvanced forceAdvanced = EntryServerForceAdvanced.getEntry(this, m_util);

        if (forceAdvanced.isBlockFields())
        {
            return false;
        }
        return super.isEnabled();
    }

    @Override
    protected void handleDefaults() throws PssInternalException
    {
        // Stays empty when fields are blocked but no listener is up, so an empty default is stored
        // in that case.
        String folder = "";
        String name = getParameters().getParameterValue(m_prefix + "-server-machine-name", true);

        if (SetupProcessServer.isInstalledOnServer(getParameters(), m_prefix))
        {
            // Already installed on this server: reuse the folder recorded for the installed
            // server.
            folder = m_util.getInstalledDbServer(this).getInstallationFolder();
        }
        else
        {
            EntryServerForceAdvanced forceAdvanced = EntryServerForceAdvanced.getEntry(this, m_util);
            if (forceAdvanced.isBlockFields())
            {
                if (forceAdvanced.isListenerUp())
                {
                    // A listener is running, so the folder is taken from what the Verifier reads
                    // back from it, using the server name and port.
                    Verifier verifier = new Verifier();
                    verifier.verifyListener(name, m_util.getServerPort(this), true, false);
                    folder = verifier.getFolder();
                }
            }
            else
            {
                // A value kept for a changed server name takes precedence, and returning here
                // leaves it untouched.
                if (m_util.loadDefaultForChangedServerName(this, "server-machine-installation-folder-"))
                {
                    return ;
                }
                folder = getDefaultFolderForNewServer(name);
            }
        }

        // The key is built straight from the name, e.g. name "srv1" gives
        // "server-machine-installation-folder-srv1".
        getDefaults().setDefaultValue("server-machine-installation-folder-" + name, folder);
    }

    private String getDefaultFolderForNewServer(String name) throws PssInternalException
    {
        // Without a cluster id the folder comes from the brand constant and the server's flavor.
        // Windows gives "C:\" plus the brand, and any other flavor gives "/opt/" plus the brand.
        Integer clusterId = getParameters().getParameterValueAsInteger("cluster-id", false);
        if (clusterId == null)
        {
            String flavor = getParameters().getParameterValue("server-machine-flavor-" + name, true);
            String brand = new UiMessageConstants().getConstant("BRAND");
            if (new OsFlavorWindows().equals(flavor))
            {
                return "C:\\" + brand;
            }
            return "/opt/" + brand;
        }

        // With a cluster id, the cluster's template registry supplies the folder instead.
        DbCluster dbCluster = DbCluster.loadById(clusterId, true);

        String folder = new ClusterTemplateRegistry(dbCluster).getInstallationFolder();

        return folder;
    }
}
