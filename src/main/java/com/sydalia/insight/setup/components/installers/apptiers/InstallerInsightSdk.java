/*
 * Installs and uninstalls an SDK component on an application tier by building ScriptInput line
 * sets and passing them to runScriptOnComponentServer. Install runs two scripts in order: one
 * whose input holds the SDK mode, the database server's installation folder and the technology
 * code, then an action-items script whose input comes from getActionItemsScriptInput. The SDK
 * technology type picks a branch: for "arm" a library path is read from the parameters, otherwise
 * a collection directory is read from the registry, and whichever slot is unused stays "none".
 * Uninstall runs one action-items script carrying only the library line.
 */
package com.sydalia.insight.setup.components.installers.apptiers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.TechnologyCodeSdk;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

import org.jdom.Element;

public class InstallerInsightSdk extends InstallerComponent
{
    //==============
    // Constructors
    //==============

    public InstallerInsightSdk(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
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
        // The cast fails with ClassCastException unless the setup process is an app-tier process,
        // and the cast below needs the technology code to be a TechnologyCodeSdk.
        SetupProcessAppTier setupProcess = (SetupProcessAppTier) getSetupProcess();
        ScriptInput input = new ScriptInput();
        TechnologyCodeSdk technologyCodeSdk = (TechnologyCodeSdk) getComponentInstallation().getComponentInstallationType().getInstallationCode().getTechnologyCode();
        input.addLine("sdk_mode", technologyCodeSdk.getSdkTechnololgyType());
        input.addLineWithoutValue(setupProcess.getInstanceDbServer().getInstallationFolder());
        input.addLineWithoutValue(technologyCodeSdk.getCode());
        // The last argument is the negation of isArmTechnology(), so ARM technologies pass false
        // here while the action-items script below always passes true.
        runScriptOnComponentServer("is-sdk-install", input, true, !technologyCodeSdk.isArmTechnology());
        // The variable is replaced rather than extended, so the second script sees none of the
        // lines given to the first.
        input = getActionItemsScriptInput(setupProcess, technologyCodeSdk);
        runScriptOnComponentServer("is-sdk-install-actions-items", input, true, true);
    }
    
    /**
     * Builds the action-items input as mode, database installation folder, source directory, then
     * a keyed library line and its bare parent instance path.
     */
    private ScriptInput getActionItemsScriptInput(SetupProcessAppTier setupProcess, TechnologyCodeSdk technologyCodeSdk) throws PssInternalException
    {
        ScriptInput actionItemInput = new ScriptInput();
        actionItemInput.setAutoInput(false);
        
        actionItemInput.addLine("sdk_mode", technologyCodeSdk.getSdkTechnololgyType());
        actionItemInput.addLineWithoutValue(setupProcess.getInstanceDbServer().getInstallationFolder());
        // Both start as "none" so the script always gets both lines and exactly one is replaced;
        // for mode "Arm" the case-insensitive test matches, sdkArmLib takes the parameter and
        // sdk_source_dir stays "none".
        String sdkCollectionDir = "none";
        String sdkArmLib = "none";
        // This case-insensitive string test on the technology type is a separate check from
        // isArmTechnology() used for the install script above.
        if (technologyCodeSdk.getSdkTechnololgyType().equalsIgnoreCase("arm"))
        {
            sdkArmLib = getParameters().getParameterValue("sdk-library-path", true);
        }
        else
        {
            sdkCollectionDir = getSDKCollectionDir(technologyCodeSdk.getCode());
        }
        actionItemInput.addLine("sdk_source_dir", sdkCollectionDir);
        // For server "srv1" and instance "inst1" the key becomes
        // "/instances/sdk/srv1/inst1/sdk_dynamic_library".
        actionItemInput.addLine("/instances/sdk/" + setupProcess.getInstanceServerName() + "/" + setupProcess.getInstanceName() + "/sdk_dynamic_library", sdkArmLib);
        actionItemInput.addLineWithoutValue("/instances/sdk/" + setupProcess.getInstanceServerName() + "/" + setupProcess.getInstanceName());
        
        return actionItemInput;
    }

    /**
     * For code "ABC" this reads the "dir" attribute of the tree at
     * "registry/external/ABC/etd/application/collection"; JDOM returns null when the attribute is
     * absent.
     */
    private String getSDKCollectionDir(String technologyCode) throws PssInternalException {
        String techConfigPath = "registry/external/" + technologyCode + "/etd/application/collection";
        Element collection = QuickRegistry.getTree(techConfigPath);
        return collection.getAttributeValue("dir");
    }

    @Override
    protected void doUninstall() throws PssInternalException
    {
        SetupProcessAppTier setupProcess = (SetupProcessAppTier) getSetupProcess();
        ScriptInput input = new ScriptInput();
        TechnologyCodeSdk technologyCodeSdk = (TechnologyCodeSdk) getComponentInstallation().getComponentInstallationType().getInstallationCode().getTechnologyCode();
        input.addLine("sdk_mode", technologyCodeSdk.getSdkTechnololgyType());
        input.addLineWithoutValue(setupProcess.getInstanceDbServer().getInstallationFolder());
        // Unlike install, no source-directory line is sent, only the mode, folder and keyed
        // library line.
        String sdkArmLib = "none";
        if (technologyCodeSdk.getSdkTechnololgyType().equalsIgnoreCase("arm"))
        {
            sdkArmLib = getParameters().getParameterValue("sdk-library-path", true);
        }
        input.addLine("/instances/sdk/" + setupProcess.getInstanceServerName() + "/" + setupProcess.getInstanceName() + "/sdk_dynamic_library", sdkArmLib);
        runScriptOnComponentServer("is-sdk-uninstall-action-items", input, true, true);
    }

    @Override
    protected InstallerPriority getPriority() throws PssInternalException
    {
        return InstallerPriority.INSTALL_NORMAL;
    }

    /**
     * Edit reuses the install estimate of 10 even though doEdit does nothing.
     */
    @Override
    protected int getTimeEstimationEdit() throws PssInternalException
    {
        return this.getTimeEstimationInstall();
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException
    {
        return 10;
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException
    {
        return 5;
    }
}
