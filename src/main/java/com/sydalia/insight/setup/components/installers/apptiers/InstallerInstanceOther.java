/*
 * Keeps the registry entries of one instance of the other technology under
 * /registry/instances/other/<server>/<instance>, and host entries under
 * /registry/products/insight/hosts/<server>. The other-monitor-ports setup parameter decides which
 * port keys are used: static mode copies the static port list, while dynamic mode copies include
 * and exclude program lists and seeds a port range and a queue size. registryAdd prepares
 * directories and defaults, then copy(true) writes the parameters and both paths are synced to the
 * proxy; registryLoad reads back through copy(false). The class also lists servers with network
 * installations for the instance and picks an application code for Citrix protocol instances.
 */
package com.sydalia.insight.setup.components.installers.apptiers;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbInstanceInstallations;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterComplex;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.types.ApplicationCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.processes.SetupProcessAppTierOther;
import com.sydalia.insight.setup.components.types.OtherMonitorMethodEnum;
import com.sydalia.insight.setup.components.types.OtherMonitorPortsEnum;
import com.sydalia.insight.setup.components.types.protocoltype.OtherProtocolTypeCitrix;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;

/**
 * This class responsible for registry delete and maintains all the parameters of an instance 
 */
public class InstallerInstanceOther extends InstallerInstance
{
    /**
     * Base path of per-host entries; it ends with a slash so a server name can be appended
     * directly. InstallerInstanceTuxedo reads it too.
     */
    public static String INSIGHT_HOSTS_PATH = "/registry/products/insight/hosts/";
    /**
     * Appended to a host path: for server srv1 it gives
     * /registry/products/insight/hosts/srv1/ipc/pcs_dyp_queue_size.
     */
    public static String INSIGHT_PCS_DYP_QUEUE_SIZE_PATH_SUFFIX = "/ipc/pcs_dyp_queue_size";
    
    private RegistryParameter m_otherProtocolType;    
    private RegistryParameter m_otherAppTierType;    
    private RegistryParameter m_otherAppTierMonitorMethod;
    private RegistryParameter m_otherAppTierMonitorPorts;
    private RegistryParameterComplex m_otherAppTierPorts;
    private RegistryParameterComplex m_otherAppTierDynamicPortsInclude;
    private RegistryParameterComplex m_otherAppTierDynamicPortsExclude;
    
    
    /**
     * Key paths are fixed at construction, so the setup process must already carry the instance
     * server and name and be a SetupProcessAppTier.
     */
    public InstallerInstanceOther(SetupProcess p_setupProcess) throws PssInternalException
    {
        super(p_setupProcess);
        m_otherProtocolType = new RegistryParameter("other-protocol-type",getInstanceRegistryPath()+"/network/protocol/");
        m_otherAppTierType = new RegistryParameter("other-apptier-type",getInstanceRegistryPath()+"/server-type/");
        m_otherAppTierMonitorMethod = new RegistryParameter("other-monitor-method",getInstanceRegistryPath()+"/monitor-method/");
        m_otherAppTierMonitorPorts = new RegistryParameter("other-monitor-ports",getInstanceRegistryPath()+"/network/monitor-ports");
        m_otherAppTierPorts = new RegistryParameterComplex("other-static-ports",getInstanceRegistryPath()+"/network/ports");
        m_otherAppTierDynamicPortsInclude = new RegistryParameterComplex("other-dynamic-ports-include-programs",getInstanceRegistryPath()+"/network/dynamicPorts/include");
        m_otherAppTierDynamicPortsExclude = new RegistryParameterComplex("other-dynamic-ports-exclude-programs",getInstanceRegistryPath()+"/network/dynamicPorts/exclude");
    }
    
    @Override
    public void registryAdd() throws PssInternalException
    {
        // add all params to registry
        
        String registryPath = getInstanceRegistryPath();
        RegistryWrapper.createDir(registryPath, getSetupProcess());
        
        registryPath = registryPath + "/" + "network";
        registryPath = registryPath + "/" + "ports";        
        
        registryPath = getInstanceRegistryPath() + "/" + "network";
        registryPath = registryPath + "/" + "dynamicPorts";
        // Empty include and exclude values are written on every add, whatever the monitor-ports
        // mode.
        RegistryWrapper.setValue(registryPath + "/include", "",getSetupProcess());
        RegistryWrapper.setValue(registryPath + "/exclude", "",getSetupProcess());
        
        SetupParameters setupParameters = getSetupProcess().getParameters();
        String parameterValue = setupParameters.getParameterValue("other-monitor-ports", true);

        String parameterValueServerName = setupParameters.getParameterValue("instance-server-machine-name", true);
        // The host path comes from the instance-server-machine-name parameter, not from the
        // process's instance server name used by getInstanceRegistryPath.
        String insightProductsPath = INSIGHT_HOSTS_PATH + parameterValueServerName;        
        RegistryWrapper.createDir(insightProductsPath, getSetupProcess());

        // Dynamic mode: a single port range child_1 from 0 to 0 is written and the host queue size
        // is set to 100.
        if(parameterValue.equalsIgnoreCase(OtherMonitorPortsEnum.MONITOR_PORTS_DYNAMIC.toString())){                        
            registryPath = getInstanceRegistryPath() + "/" + "network";
            registryPath = registryPath + "/" + "ports" + "/" + "child_1";
            RegistryWrapper.setValue(registryPath + "/from", "0",getSetupProcess());                 
            RegistryWrapper.setValue(registryPath + "/to", "0",getSetupProcess());
            RegistryWrapper.setValue(insightProductsPath
                    + INSIGHT_PCS_DYP_QUEUE_SIZE_PATH_SUFFIX, "100",getSetupProcess());           
        }    
        String parameterValueMonitor = setupParameters.getParameterValue("other-monitor-method", true);
        
        // Remote monitoring copies the parameter named detected-network-ips_ plus the server name
        // into the host's ips key; for server srv1 that parameter is detected-network-ips_srv1.
        if(parameterValueMonitor.equalsIgnoreCase(OtherMonitorMethodEnum.MONITOR_METHOD_REMOTE.toString())){           
            RegistryParameterComplex ipsParams = new RegistryParameterComplex("detected-network-ips_" + parameterValueServerName, INSIGHT_HOSTS_PATH + parameterValueServerName + "/ips");                                       
            ipsParams.copy(getSetupProcess(),true);            
        }            
                
        copy(true);
        // registryPath here holds the network/dynamicPorts path, or network/ports/child_1 in
        // dynamic mode; the host path is synced on the next line.
        QuickRegistryFileSync.syncFileToProxyByPath(registryPath, getSetupProcess().getProxy().getId(),false);
        QuickRegistryFileSync.syncFileToProxyByPath(insightProductsPath, getSetupProcess().getProxy().getId(),false);        
    }
    
    @Override
    public void registryRemove() throws PssInternalException
    {
        String registryPath = getInstanceRegistryPath();
        // Deletes the whole instance directory; host entries under INSIGHT_HOSTS_PATH are left in
        // place.
        RegistryWrapper.delete(registryPath, getSetupProcess());
    }
    
    @Override
    public void registryEdit() throws PssInternalException
    {
        // editable instance param uses this class iterface.
        registryAdd();
    }
    
    public void registryLoad() throws PssInternalException
    {
        copy(false);
    }

    private void copy( boolean installMode ) throws PssInternalException
    {
        m_otherProtocolType.copy(getSetupProcess(),installMode);
        m_otherAppTierType.copy(getSetupProcess(),installMode);   
        m_otherAppTierMonitorMethod.copy(getSetupProcess(),installMode);
        m_otherAppTierMonitorPorts.copy(getSetupProcess(),installMode);
        
        // The mode is read from the setup parameters on each call, so add and load both follow its
        // current value; a value matching neither static nor dynamic copies no port lists.
        String method = getSetupProcess().getParameters().getParameterValue("other-monitor-ports", true);
        if (method.equalsIgnoreCase(OtherMonitorPortsEnum.MONITOR_PORTS_STATIC.toString()))
        {
            m_otherAppTierPorts.copy(getSetupProcess(),installMode);
        }
        if (method.equalsIgnoreCase(OtherMonitorPortsEnum.MONITOR_PORTS_DYNAMIC.toString())){
        	m_otherAppTierDynamicPortsInclude.copy(getSetupProcess(),installMode);
        	m_otherAppTierDynamicPortsExclude.copy(getSetupProcess(),installMode);
        }
        		    
    }

    
    private String getInstanceRegistryPath() throws PssInternalException
    {
        SetupProcessAppTier setupProcess = (SetupProcessAppTier)getSetupProcess();
        String serverName = setupProcess.getInstanceServerName();
        String instanceName = setupProcess.getInstanceName();
        return "/registry/instances/other/"+serverName +"/"+instanceName;
    }


    
    /**
     * Returns the names of servers whose network-type installations are linked to this instance,
     * or an empty list when the server or instance is not found in the database. For example,
     * network installations on servers a and b give [a, b], in iteration order.
     */
    public LinkedList<String> getInstallationsForTcpInstance() throws PssInternalException{
        
        SetupProcessAppTier setupProcess = (SetupProcessAppTier)getSetupProcess();
        
        LinkedList<String> remoteServersList = new LinkedList<String>();
        
        String serverName = setupProcess.getInstanceServerName();
        String instanceName = setupProcess.getInstanceName();

        // Lookup is by the proxy and the server name; a missing server yields an empty list rather
        // than an exception.
        DbServer dbServer = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), serverName, true, false);
        if (dbServer == null){
            return remoteServersList;
        }
        DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(dbServer, RegisteredProductInsight.TECHNOLOGY_OTHER, instanceName, true, false);
        if (dbInstance == null){
            return remoteServersList;
        }
        DbInstanceInstallations dbInstanceInstallations = dbInstance.getInstanceInstallations(true);
        // Only installations of RegisteredProductInsight.TYPE_NETWORK are kept; a server with
        // several such installations is added once per installation, so names can repeat.
        dbInstanceInstallations = dbInstanceInstallations.filterByComponentType(RegisteredProductInsight.TYPE_NETWORK);
        
        for (DbInstanceInstallation dbInstanceInstallation : dbInstanceInstallations)
        {
            remoteServersList.add(dbInstanceInstallation.getInstallation().getServer().getName());
        }
        return remoteServersList;       
        
    }
    
    
    /**
     * The application tier name is the instance name; the cast requires a
     * SetupProcessAppTierOther.
     */
    @Override
    protected String getApptierName() throws PssInternalException
    {
        SetupProcessAppTierOther setupProcess = (SetupProcessAppTierOther)getSetupProcess(); 
        return setupProcess.getInstanceName();
    }
    /**
     * Returns the CTX code when other-protocol-type matches the Citrix protocol code, ignoring
     * case, and null for any other protocol.
     */
    @Override
    protected String getApplicationCode() throws PssInternalException
    {
        SetupProcessAppTierOther setupProcess = (SetupProcessAppTierOther)getSetupProcess();
        String protocolType = setupProcess.getParameters().getParameterValue("other-protocol-type", true);
        if(protocolType.equalsIgnoreCase(new OtherProtocolTypeCitrix().getCode()))
        {
            // The application-name setup parameter is set to CTX before the code is returned, so
            // later steps that read that parameter see it.
            setupProcess.getParameters().setParameter("application-name",ApplicationCode.CTX);
            return ApplicationCode.CTX.getCode(); 
        }
        return null;
        
    }  
}
