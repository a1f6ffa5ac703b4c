/*
 * Installs, edits and removes an OA instance on the application tier. It mirrors four setup
 * parameters into a registry folder keyed by the instance server and instance name. It also
 * records database dependencies that link Oracle instances to the OA instance. The registry hooks
 * run the parameter copy in install mode on add and edit and in load mode on registryLoad. The
 * lifecycle overrides keep the dependency links in step with the main Oracle instance and the
 * instances listed under oa-rac-instances.
 */
package com.sydalia.oracle.setup.components.installers;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.processes.SetupProcessAppTierOa;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerInstanceOa
        extends InstallerInstance
{
    /**
     * Each field pairs a setup parameter name with a registry path inside this instance's folder.
     * Field initializers call getInstanceRegistryPath, which reads getSetupProcess, so they rely
     * on Java running them only after super(setupProcess) has returned.
     */
    private RegistryParameter m_formMode = new RegistryParameter("oa-form-mode", getInstanceRegistryPath("oa_collection_mode"));
    private RegistryParameter m_oracleServer = new RegistryParameter("collector-server-machine-name", getInstanceRegistryPath("interpoint_host"));
    private RegistryParameter m_oracleInstance = new RegistryParameter("oracle-instance-name", getInstanceRegistryPath("interpoint_sid"));
    private RegistryParameter m_realInstanceName = new RegistryParameter("oa-real-instance-name", getInstanceRegistryPath("oa_real_instance"));


    public InstallerInstanceOa(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }

    protected void registryAdd() throws PssInternalException
    {
        String path = getInstanceRegistryPath("");
        RegistryWrapper.createDir(path, getSetupProcess());
        copy(true);
        // Syncing runs after the copy, so the proxy receives the folder once all four values have
        // been processed.
        QuickRegistryFileSync.syncFileToProxyByPath(path, getSetupProcess().getProxy().getId(), false);
    }

    public void registryLoad() throws PssInternalException
    {
        copy(false);
    }

    private void copy(boolean installMode) throws PssInternalException
    {
        m_formMode.copy(getSetupProcess(), installMode);
        m_oracleInstance.copy(getSetupProcess(), installMode);
        m_oracleServer.copy(getSetupProcess(), installMode);
        m_realInstanceName.copy(getSetupProcess(), installMode);
    }

    protected void registryEdit() throws PssInternalException
    {
        // Edit replays the whole add sequence, so folder creation, the copy and the proxy sync
        // must all cope with a folder that already exists.
        registryAdd();
    }

    protected void registryRemove() throws PssInternalException
    {
        String path = getInstanceRegistryPath("");
        // An empty property name addresses the folder itself, so a single delete removes all four
        // values together.
        RegistryWrapper.delete(path, getSetupProcess());
    }

    private String getInstanceRegistryPath(String propertyName) throws PssInternalException
    {
        SetupProcessAppTier process = (SetupProcessAppTier) getSetupProcess();
        // For server srv1 and instance inst1 with an empty property, this gives
        // /registry/instances//oa/srv1/inst1/, double slash included. Any process that is not a
        // SetupProcessAppTier fails the cast.
        return "/registry/instances//oa/" + process.getInstanceServerName() + "/" + process.getInstanceName() + "/" + propertyName;
    }

    @Override
    protected void doInstall() throws PssInternalException
    {
        super.doInstall();
        addRacDependency();
    }


    @Override
    protected void doEdit() throws PssInternalException
    {
        super.doEdit();
        // Edit drops every Oracle-technology dependency and rebuilds the set from the current
        // parameters, so a server or instance taken out of the RAC list stops being linked.
        removeRacDependency();
        addRacDependency();
    }

    @Override
    protected void doDelete() throws PssInternalException
    {
        // Links are removed before the parent delete runs, while the OA DbInstance is still
        // reachable through the process.
        removeRacDependency();
        super.doDelete();
    }

    private void addRacDependency() throws PssInternalException
    {
        SetupProcessAppTierOa process = (SetupProcessAppTierOa) getSetupProcess();
        DbInstance oaInstance = process.getDbInstance();
        // Links the main Oracle instance, named by oracle-instance-name on
        // collector-server-machine-name, and then one instance per entry of oa-rac-instances, read
        // from each entry's server and name attributes. A RAC entry that repeats the main pair
        // simply triggers a second addOrUpdate for the same pair.
        addRacDependency(oaInstance, process.getParameters().getParameterValue("oracle-instance-name", true), process.getParameters().getParameterValue("collector-server-machine-name", true));

        ComplexParameter rac = (ComplexParameter) process.getParameters().getParameter("oa-rac-instances", true);
        for(ComplexSubParameter subParameter : rac.getSubParameters())
        {
            String oracleServerName = subParameter.getAttribute("server").getValue();
            String oracleInstanceName = subParameter.getAttribute("name").getValue();
            addRacDependency(oaInstance, oracleInstanceName, oracleServerName);
        }
    }

    private void addRacDependency(DbInstance oaInstance, String oracleInstanceName, String oracleServerName) throws PssInternalException
    {
        DbProxy dbProxy = getSetupProcess().getProxy();
        DbServer oracleInstanceServer = DbServer .loadByProxyAndName(dbProxy, oracleServerName, false, true);
        DbInstance oracleInstance = DbInstance.loadByServerTechnologyAndName(oracleInstanceServer, RegisteredProductOracle.TECHNOLOGY_ORACLE, oracleInstanceName, false, true);
        // The Oracle instance goes first and the OA instance second. This order matches
        // removeRacDependency, which finds these links among the OA instance's dependent major
        // instances of Oracle technology.
        DbInstanceDependency dbInstanceDependency = new DbInstanceDependency(oracleInstance, oaInstance, false);
        dbInstanceDependency.addOrUpdate();
    }

    private void removeRacDependency() throws PssInternalException
    {
        SetupProcessAppTierOa process = (SetupProcessAppTierOa) getSetupProcess();
        DbInstance oaInstance = process.getDbInstance();
        // Only dependencies whose major side is of Oracle technology are deleted, so other links
        // of the OA instance survive an edit or delete.
        for (DbInstanceDependency dbInstanceDependency : oaInstance.getDependentMajorInstances().filterByMajorTechnology(RegisteredProductOracle.TECHNOLOGY_ORACLE))
            dbInstanceDependency.delete();
    }

}
