/*
 * Runs the Insight schema script for a partner product as an installer component. One
 * InsightSchemaInstallScript is built in the constructor from the other product's code and then
 * reused for all three actions. Install, edit and uninstall each just call its doWork, and all
 * three time estimates come from it as well. Ordering depends on the process kind, with framework
 * processes placing it lower.
 */
package com.sydalia.insight.setup.components.installers.focals;

import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.pw.setup.components.utils.SchemaInstallScript;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerInsightSchemaForIndepth extends InstallerComponent {
    private SchemaInstallScript m_schemaScript;
    private String m_otherProduct;

    public InstallerInsightSchemaForIndepth(SetupProcess setupProcess, ComponentInstallation componentInstallation, ProductCode otherProduct) throws PssInternalException {
        super(setupProcess,componentInstallation);
        m_otherProduct = otherProduct.getCode();
        // Built once here, so the schema code and the script's edit-mode check are fixed when this
        // installer is created.
        m_schemaScript = new InsightSchemaInstallScript(getSetupProcess(), m_otherProduct, componentInstallation);
    }

    @Override
    protected void doInstall() throws PssInternalException {
        m_schemaScript.doWork();
    }

    @Override
    protected void doUninstall() throws PssInternalException {
        m_schemaScript.doWork();
    }

    @Override
    protected void doEdit() throws PssInternalException {
        m_schemaScript.doWork();
    }

    @Override
    protected InstallerPriority getPriority() {
        // Under a framework setup process it runs below low priority; any other process gets below
        // normal.
        if(getSetupProcess() instanceof SetupProcessFramework) {
            return InstallerPriority.INSTALL_BELOW_LOW;
        }

        return InstallerPriority.INSTALL_BELOW_NORMAL;
    }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException {
        return m_schemaScript.getTimeEstimation();
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException {
        return m_schemaScript.getTimeEstimation();
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException {
        return m_schemaScript.getTimeEstimation();
    }
}
