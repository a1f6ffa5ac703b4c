/*
 * Checks whether a focal component may be installed or uninstalled on the setup proxy, and throws
 * an InfraException when dependencies stand in the way. execute() skips every check when the
 * "component-still-active" parameter is true, and otherwise branches on the setup mode. For
 * uninstall, it first checks every installation of the focal product, then every instance of the
 * technology a subclass may supply. Both uninstall checks admit only instances whose id equals the
 * "instance-id" parameter. For every other mode, it requires an existing PW focal installation.
 */
package com.sydalia.infra.setup.core.collection.entries.predefined.focal;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryRequiredComponent;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.Iterator;

public class EntryFocalDependencies
extends EntryRequiredComponent
{
    /**
     * Error number for an installation that blocks uninstall; errorCannotUninstall sets 17667
     * instead.
     */
    public static final int ERROR_DEPENDENCIES = 17626;

    /**
     * Set once by the constructor; its product code selects the installations to check, and its
     * codes fill the error parameters.
     */
    private ComponentInstallationTypeFocal m_focalType = null;

    //--------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------

    public EntryFocalDependencies(
            SetupProcess process,
            ComponentInstallationTypeFocal focalType) throws PssInternalException
    {
        super(process);
        addScope("setup-mode");
        addScope("detected-proxy-id");
        m_focalType = focalType;
    }

    //--------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------

    protected boolean isPwRequired() throws PssInternalException
    {
        // Subclasses can return false to skip the PW focal lookup in checkInstall; here it is
        // always required.
        return true;
    }

    @Override
    protected boolean runInMode(SetupMode mode) throws PssInternalException
    {
        // Runs in every mode; execute itself decides between the uninstall and install checks.
        return true;
    }

    protected TechnologyCode getInstancesTehcnology()
    {
        // Null makes checkUninstallInstances return at once, so only subclasses that return a
        // technology get the instance check.
        return null;
    }

    //--------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------

    @Override
    protected void execute() throws PssInternalException
    {
        // The parameter defaults to false when absent, so the checks run unless it is explicitly
        // true.
        if (getParameters().getParameterValueAsBooleanWithDefault("component-still-active", false))
        {
            return;
        }
        // Any mode that is not an uninstall mode takes the install path.
        if (getSetupProcess().getMode() instanceof SetupModeUninstall)
        {
            checkUninstall();
        }
        else
        {
            checkInstall();
        }
    }

    //--------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------

    protected boolean isUninstallAllowedForExisting(DbInstallation dbInstallation) throws PssInternalException
    {
        // Installations with the FOCAL installation code never block uninstall, whatever instances
        // they hold.
        if (InstallationCode.FOCAL.equals(dbInstallation.getType().getInstallationCode()))
        {
            return true;
        }

        // Without an instance id, every non-focal installation blocks, even one with no linked
        // instances.
        Integer instanceId = getParameters().getParameterValueAsInteger("instance-id", false);
        if (instanceId == null)
        {
            return false;
        }

        // With an instance id, the installation is allowed only if each linked instance has that
        // id; with no linked instances it is allowed.
        Iterator iterator = dbInstallation.getInstallationInstances(true).iterator();
        while (iterator.hasNext())
        {
            DbInstanceInstallation instanceInstall = (DbInstanceInstallation) iterator.next();
            if (!isUninstallAllowed(instanceInstall.getInstance()))
            {
                return false;
            }
        }
        return true;

    }

    protected void checkUninstall() throws PssInternalException
    {
        // Installations are checked first, so a blocking installation throws before any instance
        // is examined.
        checkUninstallInstallations();
        checkUninstallInstances();
    }

    private void checkUninstallInstances() throws PssInternalException
    {
        TechnologyCode tech = getInstancesTehcnology();
        if (tech == null)
        {
            return;
        }
        DbInstances dependentInstances = new DbInstances();
        // Collects every instance of the technology on the proxy that isUninstallAllowed rejects.
        DbInstances foundInstances = DbInstances.loadByTechnology(getSetupProcess().getProxy(), tech, true);
        Iterator iterator = foundInstances.iterator();
        while (iterator.hasNext())
        {
            DbInstance dbInstance = (DbInstance) iterator.next();
            if (!isUninstallAllowed(dbInstance))
            {
                dependentInstances.add(dbInstance);
            }
        }

        // Throws only when at least one instance was collected.
        errorCannotUninstall(m_focalType, dependentInstances, getParameters());
    }

    /**
     * Static so callers outside this entry can raise the same error; an empty list returns without
     * throwing.
     */
    public static void errorCannotUninstall(ComponentInstallationType componentToUninstall, DbInstances dependentInstances, Parameters parameters)
            throws PssInternalException
    {
        if (dependentInstances.size() == 0)
        {
            return;
        }
        // The instance list is rendered as text in the UI language built from the parameters, so
        // the message can name the dependents.
        UiLanguage language = new UiLanguage(parameters);
        InfraException exception = new InfraException(null, "has dependencies");
        exception.setErrorNumber(17667);
        exception.setParameter("uninstalled-product",
                componentToUninstall.getProductCode());
        exception.setParameter("uninstalled-installation",
                componentToUninstall.getInstallationCode());
        String instancesList = dependentInstances.getDescription().getText(language, false);
        exception.setParameter("instances", instancesList);
        throw exception;
    }

    private boolean isUninstallAllowed(DbInstance dbInstance) throws PssInternalException
    {
        // Example: with instance-id 5, an instance with id 5 is allowed and one with id 7 is not;
        // without the parameter no instance is allowed.
        Integer instanceId = getParameters().getParameterValueAsInteger("instance-id", false);
        if (instanceId == null)
        {
            return false;
        }
        // instanceId is unboxed, so the ids are compared by value rather than by reference.
        if (dbInstance.getId() != instanceId.intValue())
        {
            return false;
        }
        return true;
    }

    private void checkUninstallInstallations() throws PssInternalException
    {
        // Loads the installations of the focal product on the current setup proxy; the first one
        // rejected stops the loop with an exception.
        Iterator iterator = DbInstallations.loadByProxyAndProduct(
                getSetupProcess().getProxy(), m_focalType.getProductCode(), true).iterator();
        while(iterator.hasNext())
        {
            DbInstallation dbInstallation = (DbInstallation) iterator.next();

            if (!isUninstallAllowedForExisting(dbInstallation))
            {
                // Both product fields carry the focal product code, while the installation type
                // code and server name come from the blocking installation.
                InfraException exception = new InfraException(null, "has dependencies");
                exception.setErrorNumber(ERROR_DEPENDENCIES);
                exception.setParameter("uninstalled-product",
                        m_focalType.getProductCode().getCode());
                exception.setParameter("uninstalled-installation",
                        m_focalType.getInstallationCode().getCode());
                exception.setParameter("depend-product",
                        m_focalType.getProductCode().getCode());
                exception.setParameter("depend-installation",
                        dbInstallation.getType().getCode());
                exception.setParameter("depend-server",
                        dbInstallation.getServer().getName());
                throw exception;
            }
        }
    }
    //--------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------

    private void checkInstall() throws PssInternalException
    {
        if (isPwRequired())
        {
            // Looks up the PW focal installation on the proxy; a null result means it is not
            // installed.
            DbInstallation dbInstallation = DbInstallation.loadByComponentInstallationType(
                    getSetupProcess().getProxy(), RegisteredProductPw.TYPE_FOCAL, false, false);
            if (dbInstallation == null)
            {
                // Passes the missing PW focal type and the focal type that requires it to the base
                // class's provideError.
                provideError(RegisteredProductPw.TYPE_FOCAL, m_focalType);
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------
}
