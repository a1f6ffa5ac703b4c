/*
 * Keeps a product add-on record, which links an in-depth product to a framework product's
 * installation type, in line with whether the integration is wanted. The wanted state is either
 * given directly or read from a named parameter, and is forced to false in uninstall mode. Install
 * and edit compare it with the stored record and add or delete the record to match; uninstall
 * deletes the record whenever it exists. When the component-still-active parameter is true
 * (default false), install, edit and uninstall do nothing. Protected helpers add or remove the
 * link between one database instance and the framework installation, and subclasses may change the
 * framework installation code.
 */
package com.sydalia.infra.setup.core.installers.predefined;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallationType;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbProduct;
import com.sydalia.infra.db.DbProductAddOn;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerIndepthIntegration extends InstallerComponent
{

    /**
     * Fixed progress weight reported for install and uninstall; the edit estimate is 0 even though
     * edit runs the install work.
     */
    private static final int TIME_FOR_PROGRESS = 10;

    private ProductCode m_indepthProductCode;
    private ProductCode m_frameworkProductCode;
    private boolean m_requestedIntegration;

    public InstallerIndepthIntegration(SetupProcess process, ComponentInstallation indepthFocalInstallation,
            ProductCode frameworkProductCode, boolean requestedIntegration) throws PssInternalException
    {
        super(process, indepthFocalInstallation);
        init(process, indepthFocalInstallation, frameworkProductCode);
        m_requestedIntegration = requestedIntegration;
    }

    /**
     *
     * @param integrationParameterName - name of the parameter telling whether the integration is requested
     */
    public InstallerIndepthIntegration(SetupProcess process, ComponentInstallation indepthFocalInstallation,
            ProductCode frameworkProductCode, String integrationParameterName) throws PssInternalException
    {
        super(process, indepthFocalInstallation);
        init(process, indepthFocalInstallation, frameworkProductCode);

        // Uninstall mode forces false without reading the parameter, so the integration is never
        // requested in that mode.
        if (indepthFocalInstallation.getMode() instanceof SetupModeUninstall)
        {
            m_requestedIntegration = false;
        }
        else
        {
            m_requestedIntegration = process.getParameters().getParameterValueAsBoolean(integrationParameterName, true);
        }
    }

    protected InstallationCode getFrameworkInstallationCode()
    {
        // FOCAL by default. Every lookup, add and delete in this class uses this value, so
        // overriding it moves all of them to another installation type.
        return InstallationCode.FOCAL;
    }

    private void init(SetupProcess process, ComponentInstallation indepthFocalInstallation,
            ProductCode frameworkProductCode) throws PssInternalException
    {
        m_frameworkProductCode = frameworkProductCode;
        // The in-depth product code comes from the installation passed in, while the framework
        // product code is supplied by the caller.
        m_indepthProductCode = indepthFocalInstallation.getComponentInstallationType().getProductCode();
    }

    private boolean integrationExists() throws PssInternalException
    {
        // A null result is read as no stored integration; anything else counts as existing.
        DbProductAddOn dbProductAddOn = DbProductAddOn.load(getSetupProcess().getProxy(),
                m_indepthProductCode, m_frameworkProductCode, getFrameworkInstallationCode(), false);
        boolean existingIntegration;
        if (dbProductAddOn == null)
        {
            existingIntegration = false;
        }
        else
        {
            existingIntegration = true;
        }
        return existingIntegration;
    }

    @Override
    protected void doInstall() throws PssInternalException
    {
        if (getParameters().getParameterValueAsBooleanWithDefault("component-still-active",
                false))
        {
            return;
        }

        // Reconciles in both directions. Requested and missing adds the record; not requested and
        // present removes it; a match changes nothing. For example, requested true with an
        // existing record does nothing.
        boolean existingIntegration = integrationExists();
        if (m_requestedIntegration && (!existingIntegration))
        {
            addIntegration();
        }
        else if ((m_requestedIntegration == false) && existingIntegration)
        {
            removeIntegration();
        }
    }

    @Override
    protected void doUninstall() throws PssInternalException
    {
        if (getParameters().getParameterValueAsBooleanWithDefault("component-still-active",
                false))
        {
            return;
        }

        // Uninstall ignores m_requestedIntegration and deletes any stored record.
        if (integrationExists())
        {
            removeIntegration();
        }
    }

    @Override
    protected void doEdit() throws PssInternalException
    {
        // Edit reuses the install reconciliation, including the component-still-active skip.
        doInstall();
    }

    @Override
    protected InstallerPriority getPriority()
    {
        return InstallerPriority.COMMIT_INSTALL_CONNECTION;
    }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException
    {
        return 0;
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException
    {
        return TIME_FOR_PROGRESS;
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException
    {
        return TIME_FOR_PROGRESS;
    }

    /**
     * Subclasses can override this to do more work; the base only adds the add-on record.
     */
    protected void addIntegration() throws PssInternalException
    {
        addAddonEntry();
    }

    private void addAddonEntry() throws PssInternalException
    {
        // The product, add-on product and installation type are built from their codes. The new
        // record is then added through the setup process's proxy.
        DbProduct dbIndepthProduct = new DbProduct(m_indepthProductCode, false);
        DbProduct dbAddOnProduct = new DbProduct(m_frameworkProductCode, false);
        DbInstallationType dbAddOnInstallationType = new DbInstallationType(getFrameworkInstallationCode(),
                false);

        DbProductAddOn dbProductAddOn = new DbProductAddOn(getSetupProcess().getProxy(),
                dbIndepthProduct, dbAddOnProduct, dbAddOnInstallationType, true);
        dbProductAddOn.add();
    }

    protected void removeIntegration() throws PssInternalException
    {
        removeAddonEntry();
    }

    private void removeAddonEntry() throws PssInternalException
    {
        DbProductAddOn dbProductAddOn = DbProductAddOn.load(getSetupProcess().getProxy(), m_indepthProductCode,
                m_frameworkProductCode, getFrameworkInstallationCode(), false);
        // The record is looked up again here; if it is missing, there is nothing to delete.
        if (dbProductAddOn != null)
        {
            dbProductAddOn.delete();
        }
    }

    protected void addInstanceIntegration(DbInstance dbInstance) throws PssInternalException
    {
        // Finds the framework installation through the instance's own server proxy. A link is
        // added only when none is stored for this instance, so repeated calls add no duplicate.
        DbInstallation dbInstallation = DbInstallation.loadByProductAndType(dbInstance.getServer().getProxy(),
                m_frameworkProductCode, getFrameworkInstallationCode(), false, true);
        DbInstanceInstallation dbInstanceInstallation = DbInstanceInstallation.load(dbInstance, dbInstallation, false);

        if (dbInstanceInstallation == null)
        {
            SetupLogger.trace("adding connection " + dbInstance.getNiceDescription() + " ," +
                    dbInstallation.getNiceDescription());
            dbInstanceInstallation = new DbInstanceInstallation(dbInstance, dbInstallation, true);
            dbInstanceInstallation.addOrUpdate();
        }
    }

    protected void removeInstanceIntegration(DbInstance dbInstance) throws PssInternalException
    {
        DbInstallation dbInstallation = DbInstallation.loadByProductAndType(dbInstance.getServer().getProxy(),
                m_frameworkProductCode, getFrameworkInstallationCode(), false, false);
        // Returns quietly when the framework installation is absent, and below when the instance
        // link is absent. Only an existing link is traced and deleted.
        if (dbInstallation == null)
        {
            return;
        }

        DbInstanceInstallation dbInstanceInstallation = DbInstanceInstallation.load(dbInstance, dbInstallation,
                false);

        if (dbInstanceInstallation == null)
        {
            return;
        }

        SetupLogger.trace("removing connection " + dbInstance.getNiceDescription() + " ," +
                dbInstallation.getNiceDescription());
        dbInstanceInstallation.delete();
    }

    @Override
    public String toString()
    {
        // Includes the requested state, so traces show whether this step adds or removes the
        // integration.
        return super.toString() + " framework product (" + m_frameworkProductCode
                + ") indepth product (" + m_indepthProductCode
                + ") integration required (" + m_requestedIntegration + ")";
    }

}
