/*
 * Wraps a setup process to register the six OS authentication entries and to apply their values to
 * an operating-system service. handleOsAuthentication acts only when the registry setting
 * handle-services-authentication is true. It builds the service name from an override, or from the
 * process's collector name, plus an installation suffix. It then either updates the service to run
 * as the configured user, or deletes it when authentication is off or the mode is uninstall.
 */
package com.sydalia.infra.services.core.setup;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.services.core.ServicesManager;
import com.sydalia.infra.setup.components.installers.server.SetupFile;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.instance.InstanceUninstallErrorHandler;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.exception.PssInternalException;

/**
 * A helper class to simplify usage of OS authentication setup entries.
 *
 */
public class SetupProcessWithOsAuthetication
{
    /**
     * Shared by both public methods. handleOsAuthentication casts it to the OS authentication
     * interface, so it must implement that interface.
     */
    private SetupProcess m_process;

    public SetupProcessWithOsAuthetication(SetupProcess process) throws PssInternalException
    {
        m_process = process;
    }

    public void addCollectionEntries(CollectionEntries entries) throws PssInternalException
    {
        // Entries are added in a fixed order: the required flag, then domain, domain validation,
        // password, user and user validation, each bound to the same process.
        entries.addEntry(new EntryOsRequired(m_process));
        entries.addEntry(new EntryOsDomain(m_process));
        entries.addEntry(new EntryOsDomainValidate(m_process));
        entries.addEntry(new EntryOsPassword(m_process));
        entries.addEntry(new EntryOsUser(m_process));
        entries.addEntry(new EntryOsUserValidate(m_process));
    }

    public void handleOsAuthentication(ComponentInstallation installation, String overrideServiceName, boolean addUnderscoreForSuffix) throws PssInternalException
    {
        if (SetupRegistrySettings.getInstance().getSettingBoolean("handle-services-authentication") == false)
        {
            return;
        }

        try
        {
            // Get the right service name
            InterfaceSetupProcessWithOsAuthetication process = (InterfaceSetupProcessWithOsAuthetication)m_process;

            DbServer dbServer = installation.getServer();
            // Example: installation name prod with addUnderscoreForSuffix true gives the suffix
            // _prod, so a collector service named svc becomes svc_prod.
            String suffix = getServicesSuffix(dbServer, addUnderscoreForSuffix);

            String serviceName = overrideServiceName;
            if (serviceName == null)
            {
                serviceName = process.getCollectorServiceName();
            }

            // The update runs only when authentication is required and the installation mode is
            // not uninstall. Every other case, including an uninstall with authentication on,
            // deletes the service.
            ServicesManager manager = new ServicesManager(dbServer, serviceName + suffix);
            if ((process.isOsAuthenticationRequired() == true) && (installation.getMode().equals(FactorySetupMode.UNINSTALL) == false))
            {
                String mode = "localsystem";
                String user = null;
                String encryptedPassword = null;
                String domain = null;
                if (process.isOsAuthenticationRequired() == true)
                {
                    // Get OS authentication parameters
                    mode = "user";
                    // Values are read from the process parameters under the same interface keys
                    // that the OS entries use.
                    user = m_process.getParameters().getParameterValue(InterfaceSetupProcessWithOsAuthetication.PARAMETER_OS_USER, true);
                    domain = m_process.getParameters().getParameterValue(InterfaceSetupProcessWithOsAuthetication.PARAMETER_OS_DOMAIN, true);
                    encryptedPassword = m_process.getParameters().getParameterValue(InterfaceSetupProcessWithOsAuthetication.PARAMETER_OS_ENCRYPTED_PASSWORD, true);
                }

                manager.update(mode, user, encryptedPassword, domain);
            }
            else
            {
                manager.delete();
            }
        }
        catch (PssInternalException e)
        {
            // Failures go to the uninstall error handler and are rethrown when it does not handle them.
            if (new InstanceUninstallErrorHandler(m_process).handleError(e) == true)
            {
                // A handled error ends the method without an exception, leaving the service as it
                // was at the point of failure.
                return;
            }
            throw e;
        }
    }

    private String getServicesSuffix(DbServer dbServer, boolean addUnderscoreForSuffix) throws PssInternalException
    {
        // Add a suffix in order to identify different instances
        SetupFile setupFile = new SetupFile(dbServer);
        String suffix = setupFile.getInstallationName();

        // A missing installation name gives an empty suffix, so the service name is used
        // unchanged.
        if (suffix == null)
        {
            return "";
        }

        if (addUnderscoreForSuffix == true)
        {
            return "_" + suffix;
        }
        else
        {
            return suffix;
        }
    }
}
