/*
 * Runs the target side of a move: it reads the settings file produced by Mi3MoveInstance and
 * installs each saved instance that does not yet exist. Entries are processed in reverse file
 * order. For each one, the parameters are rebuilt, the saved configuration files are pushed to the
 * collector server, the setup process is run, and the saved registry settings are written to the
 * newly created instance. The proxy is detected once from the first entry and shared by every
 * later lookup. In a local move the first processed entry is treated as the major instance, and
 * its resulting parameters feed the Oracle or Siebel settings of the entries after it.
 */
package com.sydalia.infra.renamemove.core.instance.mi3;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.renamemove.core.files.InstallationsConfigrationFilesSettings;
import com.sydalia.infra.renamemove.core.instance.InstanceAdminMode;
import com.sydalia.infra.renamemove.core.instance.RenameMoveInstance;
import com.sydalia.infra.renamemove.core.registry.RegistrySettings;
import com.sydalia.infra.setup.components.entries.process.EntryProxyId;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.FactorySetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.oracle.setup.components.processes.SetupProcessAppTierOa;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.siebel.setup.components.processes.SetupProcessAppTierSiebel;

import java.util.LinkedList;

import org.jdom.Element;

/**
 * 
 * the mi3 move instance object in the target server - it operates the install in all related instances according to the
 * data in the input file
 */
public class Mi3ReceiveInstance
{
    private String m_inputFile;
    private String m_cdPath;

    /**
     * Caller-given parameters; a non-local move applies them to every entry, a local move only to
     * the first.
     */
    private SetupParameters m_parametersOverrides;
    /**
     * Set by the first entry of a local move and read when later entries are adjusted; it stays
     * null otherwise.
     */
    private SetupParameters m_majorInstanceParameters;

    private boolean m_local;
    private String m_userId;

    private DbProxy m_proxy = null;

    public Mi3ReceiveInstance(String inputFile, String cdPath, SetupParameters parameters, boolean local, String userId)
    {
        m_parametersOverrides = parameters;

        m_inputFile = inputFile;
        m_cdPath = cdPath;
        m_local = local;

        m_userId = userId;
    }

    public void invoke() throws PssInternalException
    {
        LinkedList<Element> instances = new LinkedList<Element>();

        for (Object child : new XmlBuilder(m_inputFile).getRoot().getChildren())
        {
            Element xml = (Element) child;
            // Prepending reverses the file order; the source side saves minor instances before the
            // instance they depend on, so here an instance is installed before its minors.
            instances.addFirst(xml);
        }
        
        boolean isFirst = true;
        
        for(Element xml : instances)
        {
            handleInstance(xml, isFirst);
            isFirst = false;
        }
    }

    private void handleInstance(Element instanceData, boolean isFirst) throws PssInternalException
    {
        SetupParameters parameters = getParameters(instanceData, isFirst);

        // An instance already present on the target, monitored or not, is skipped, so a rerun
        // continues with the remaining entries.
        if (getDbInstance(parameters, true, false) != null) { return; }

        handleConfiguration(parameters, instanceData);

        // Registry settings are read from the entry now but saved only after the install, once the
        // new instance can be loaded as mandatory.
        RegistrySettings registry = new RegistrySettings(instanceData);

        SetupProcess process = SetupProcess.produceAndRun(parameters, null, m_userId, false);
        
        registry.saveToRegistry(getDbInstance(process.getParameters(), true, true));
    }

    private DbInstance getDbInstance(SetupParameters parameters, boolean includeUnmonitored, boolean mandatory) throws PssInternalException
    {
        String instanceName = parameters.getParameterValue("instance-name", true);
        String serverName = RenameMoveInstance.getServerNameInstance(parameters);
        
        // The process is built only to learn the instance technology for the lookup; it is not
        // run.
        SetupProcessAppTier process = (SetupProcessAppTier)new FactorySetupProcess().produce(parameters, null);

        DbServer dbServer = DbServer.loadByProxyAndName(m_proxy, serverName, false, false);
        DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(dbServer, process.getInstanceTechnology(), instanceName, includeUnmonitored, mandatory);
        
        return dbInstance;
    }

    
    private void handleConfiguration(SetupParameters parameters, Element root) throws PssInternalException
    {
        String instanceName = parameters.getParameterValue("instance-name", true);
        // Configuration files go to the collector server named in the parameters, loaded as
        // mandatory, not to the instance server used in getDbInstance.
        String serverName = RenameMoveInstance.getServerNameCollector(parameters);
        
        DbServer dbServer = DbServer.loadByProxyAndName(m_proxy, serverName, false, true);
        
        new InstallationsConfigrationFilesSettings().pushFromXml(root.getChild("configuration"), dbServer, instanceName);
    }

    private SetupParameters getParameters(Element root, boolean isFirst) throws PssInternalException
    {
        // The proxy comes from the raw saved parameters of the first entry and is kept for all
        // later ones.
        getProxy(new SetupParameters(root));
        
        if (m_local)
        {
            return getParametersForLocalMove(root, isFirst);
        }
        else
        {
            return getParametersForMi3Move(root, isFirst);
        }
    }

    private void getProxy(SetupParameters parameters) throws PssInternalException
    {
        if (m_proxy == null)
        {
            m_proxy = EntryProxyId.detectProxy(parameters, true);
        }
    }

    private SetupParameters getParametersForMi3Move(Element root, boolean isFirst) throws PssInternalException
    {
        SetupParameters oldParameters = new SetupParameters(root, true);
        SetupParameters newParameters = new SetupParameters();

        newParameters.setParameters(oldParameters);
        // Overrides are applied after the saved values, and the mode then replaces the UNINSTALL
        // saved by the source side.
        newParameters.setParameters(m_parametersOverrides);
        newParameters.setParameter("setup-mode", FactorySetupMode.INSTALL);

        if (m_cdPath != null)
        {
            newParameters.setParameter("installation-cd-path", m_cdPath);
        }

        return newParameters;
    }

    private SetupParameters getParametersForLocalMove(Element root, boolean isFirst) throws PssInternalException
    {
        SetupParameters oldParameters = new SetupParameters(root, true);

        SetupParameters overrideParametersUsed;
        InstanceAdminMode mode;
        
        // Only the first entry, taken as the major instance, receives the caller's overrides and a
        // null mode; later ones get empty overrides and RENAME_MOVE.
        if (isFirst)
        {
            overrideParametersUsed = m_parametersOverrides;
            mode = null;
        }
        else
        {
            overrideParametersUsed = new SetupParameters();
            mode = InstanceAdminMode.RENAME_MOVE;
        }
        
        SetupParameters newParameters = RenameMoveInstance.getNewParameters(oldParameters, overrideParametersUsed);

        RenameMoveInstance.updateMoveRenameParameters(newParameters, m_cdPath, oldParameters, newParameters, mode);
        
        if (isFirst)
        {
            // Parameters are kept even when handleInstance later skips this entry as already
            // installed, because getParameters runs before that check, so later entries can still
            // read them.
            m_majorInstanceParameters = newParameters;
        }
        else
        {
            updateParametersForMinorInstances(newParameters);
        }
        
        return newParameters;
    }

    private void updateParametersForMinorInstances(SetupParameters parameters) throws PssInternalException
    {
        String processName = parameters.getParameterValue("setup-process", true);
        
        // Process names other than these two leave the parameters unchanged.
        if (processName.equals(new SetupProcessAppTierOa().getName()))
        {
            updateParametersForMinorInstancesOa(parameters);
        }
        else if (processName.equals(new SetupProcessAppTierSiebel().getName()))
        {
            updateParametersForMinorInstancesSiebel(parameters);
        }
    }

    private void updateParametersForMinorInstancesSiebel(SetupParameters parameters) throws PssInternalException
    {
        String instanceName = m_majorInstanceParameters.getParameterValue("instance-name", true);
        parameters.setParameter(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME, instanceName);
        
        // The database server name is copied only in an Oracle environment; otherwise the entry
        // keeps the value it already had.
        if (new ProxyConfiguration(m_proxy).isOracleEnvironment())
        {
            String oracleCollectorServer = m_majorInstanceParameters.getParameterValue("collector-server-machine-name", true);
            parameters.setParameter(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_DATABASE_SERVER_NAME, oracleCollectorServer);
        }
    }

    private void updateParametersForMinorInstancesOa(SetupParameters parameters) throws PssInternalException
    {
        // The minor entry takes the instance name and collector machine of the first entry as its
        // Oracle instance and collector settings.
        String oracleInstanceName = m_majorInstanceParameters.getParameterValue("instance-name", true);
        String oracleCollectorServer = m_majorInstanceParameters.getParameterValue("collector-server-machine-name", true);

        parameters.setParameter("oracle-instance-name", oracleInstanceName);
        parameters.setParameter("collector-server-machine-name", oracleCollectorServer);
    }

}
