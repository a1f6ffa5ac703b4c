/*
 * Plugs a database technology into the SDK for four products and records that it was done so it is
 * not repeated. On install, if no indication exists at /registry/products/sdk/<code>/settings, it
 * runs an internal script then a publish script per product, then an update script per product,
 * then an action-items script per product, always in the order infrastructure, Pw, Foresight,
 * Insight, and finally writes the indication with a timestamp and syncs it to the proxy. A
 * plug-out action item for the technology is then deleted. Uninstall queues that action item only
 * when exactly one db instance on all proxies has the technology.
 */
package com.sydalia.insight.setup.components.installers.apptiers;

import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.sdk.core.SdkPlugOutCore;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.ScriptInstallation;
import com.sydalia.infra.setup.core.scripts.ScriptSdkPublish;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;

import org.jdom.Element;

public class InstallerInsightSdkPlugIn extends InstallerComponent
{
    /**
     * Instance initializers run right after super(...) returns, so this reads the component
     * installation as the superclass constructor left it.
     */
    TechnologyCode m_technologyCode = getComponentInstallation().getComponentInstallationType().getInstallationCode().getTechnologyCode();
    /**
     * Joined with SDK_REGISTRY_SETTINGS and the technology code by getSdkPlugInIndicationPath.
     */
    public final static String SDK_REGISTRY_PATH = "/registry/products/sdk/";
    public final static String SDK_REGISTRY_SETTINGS = "/settings";

    //==============
    // Constructors
    //==============

    public InstallerInsightSdkPlugIn(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
    {
        super(setupProcess, componentInstallation);
    }

    //===================
    // Abstract Methods
    //===================

    @Override
    protected void doEdit() throws PssInternalException
    {
    }

    @Override
    protected void doInstall() throws PssInternalException
    {
        // Plug-in runs first; the deletion runs even when plug-in was skipped, removing the item
        // that doUninstall queues through the same SdkPlugOutCore call.
        runPlugInOnDemand();
        removePlugOutActionItem();
    }
    
    private void removePlugOutActionItem() throws PssInternalException
    {
        ActionItem actionItem = SdkPlugOutCore.getPlugOutActionItem(m_technologyCode);
        actionItem.delete();
    }

    private void runPlugInOnDemand() throws PssInternalException
    {
        // if the plug-in indication already exists, no need to rerun plug-in
        Element plugInIndication = QuickRegistry.getTree(InstallerInsightSdkPlugIn.getSdkPlugInIndicationPath(m_technologyCode.getCode()), getSetupProcess(), false);
        // An existing indication skips all three phases and also leaves its recorded plug-in time
        // unchanged.
        if (plugInIndication != null)
        {
            return;
        }
        // run the sdk plug-in
        runProductsInternalAndPublish();
        // Every product finishes internal and publish before any product updates, and every update
        // finishes before action items are fetched.
        runProductsUpdate();
        runProductsActionItems();
        // Written only after all twelve scripts return; if any throws, no indication exists and
        // the next install reruns every phase from the start.
        createPlugInIndication();
    }

    private void runProductsInternalAndPublish() throws PssInternalException
    {
        runProductInternalAndPublish(RegisteredProductInfrastructure.TYPE_FOCAL);
        runProductInternalAndPublish(RegisteredProductPw.TYPE_FOCAL);
        runProductInternalAndPublish(RegisteredProductForesight.TYPE_FOCAL);
        runProductInternalAndPublish(RegisteredProductInsight.TYPE_FOCAL);
    }

    private void runProductInternalAndPublish(ComponentInstallationTypeFocal typeFocal) throws PssInternalException
    {
        runPlugInInternal(typeFocal);
        runPlugInPublish(typeFocal);
    }

    private void runPlugInInternal(ComponentInstallationTypeFocal typeFocal) throws PssInternalException
    {
        // The suffix is appended to the lowercased product code, so product code "ABC" runs
        // message code "abc-plug-in-internal".
        String messageCode = "-plug-in-internal";
        runScript(typeFocal, messageCode);
    }

    private void runPlugInPublish(ComponentInstallationTypeFocal typeFocal) throws PssInternalException
    {
        // Publish differs from runScript by using ScriptSdkPublish, which also receives the
        // technology and product codes, and by not setting the component installation.
        DbServer server = typeFocal.getInstalledDbServer(getSetupProcess().getProxy());
        ScriptSdkPublish script = new ScriptSdkPublish(getSetupProcess(), getMessageCode(typeFocal, "-plug-in-publish"), getInput(), m_technologyCode, typeFocal.getProductCode(), server);
        script.setOldStdoutFormat(true, true);
        script.invoke();
    }

    private void runProductsUpdate() throws PssInternalException
    {
        runProductUpdate(RegisteredProductInfrastructure.TYPE_FOCAL);
        runProductUpdate(RegisteredProductPw.TYPE_FOCAL);
        runProductUpdate(RegisteredProductForesight.TYPE_FOCAL);
        runProductUpdate(RegisteredProductInsight.TYPE_FOCAL);
    }

    private void runProductUpdate(ComponentInstallationTypeFocal typeFocal) throws PssInternalException
    {
        String messageCode = "-plug-in-update";
        runScript(typeFocal, messageCode);
    }

    private void runProductsActionItems() throws PssInternalException
    {
        runProductActionItems(RegisteredProductInfrastructure.TYPE_FOCAL);
        runProductActionItems(RegisteredProductPw.TYPE_FOCAL);
        runProductActionItems(RegisteredProductForesight.TYPE_FOCAL);
        runProductActionItems(RegisteredProductInsight.TYPE_FOCAL);
    }

    private void runProductActionItems(ComponentInstallationTypeFocal typeFocal) throws PssInternalException
    {
        String messageCode = "-plug-in-get-action-items";
        runScript(typeFocal, messageCode);
    }

    private String getMessageCode(ComponentInstallationTypeFocal typeFocal, String messageCode)
    {
        return EnhancedString.lower(typeFocal.getProductCode().getCode()) + messageCode;
    }

    private void runScript(ComponentInstallationTypeFocal typeFocal, String messageCode) throws PssInternalException
    {
        // The script runs against the db server where that product is installed, as found through
        // the setup process's proxy.
        DbServer server = typeFocal.getInstalledDbServer(getSetupProcess().getProxy());
        ScriptInstallation script = new ScriptInstallation(getSetupProcess(), getMessageCode(typeFocal, messageCode), getInput(), server);
        script.setOldStdoutFormat(true, true);
        script.setComponentInstallation(getComponentInstallation());
        script.invoke();
    }

    private ScriptInput getInput()
    {
        // A fresh input per script, holding one "tech_code" line with the TechnologyCode object
        // itself rather than its code string.
        ScriptInput input = new ScriptInput();
        input.addLine("tech_code", m_technologyCode);
        return input;
    }
    
    private void createPlugInIndication() throws PssInternalException
    {
        // For code "XYZ" the directory is "/registry/products/sdk/XYZ/settings" and the time goes
        // under ".../settings/plug-in-time".
        String path = InstallerInsightSdkPlugIn.getSdkPlugInIndicationPath(m_technologyCode.getCode());
        RegistryWrapper.createDir(path, getSetupProcess());
        RegistryWrapper.setValue(path + "/" + "plug-in-time", (new EnhancedTime()).getTimeForTextMessage(), getSetupProcess());		
        // Syncs the new indication directory to the setup process's proxy so the check in
        // runPlugInOnDemand finds it there.
        QuickRegistryFileSync.syncFileToProxyByPath(path, getSetupProcess().getProxy().getId(), false);
    }

    @Override
    protected void doUninstall() throws PssInternalException
    {
        // plug-out only when this is the last db instance with this technology
        int numberOfDbInstancesWithSameTechCode = DbInstances.loadAllOnAllProxies(true).filterByTechnology(m_technologyCode).size();
        if (numberOfDbInstancesWithSameTechCode == 1)
        {
            ActionItem actionItem = SdkPlugOutCore.getPlugOutActionItem(m_technologyCode);
            // Added to the setup process's action items instead of run here; a later install
            // deletes it again.
            getSetupProcess().getActionItems().add(actionItem);
        }
    }

    @Override
    protected InstallerPriority getPriority() throws PssInternalException
    {
        // Above normal, while the SDK component installer reports normal priority.
        return InstallerPriority.INSTALL_ABOVE_NORMAL;
    }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException
    {
        // Zero because doEdit does nothing; uninstall is also zero since it only queues an action
        // item.
        return 0;
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException
    {
        return 80;
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException
    {
        return 0;
    }
    
    /**
     * Static so the path can be built without an installer instance, as both runPlugInOnDemand and
     * createPlugInIndication do.
     */
    public static String getSdkPlugInIndicationPath(String technologyCode)
    {
        return SDK_REGISTRY_PATH + technologyCode + SDK_REGISTRY_SETTINGS;
    }
}
