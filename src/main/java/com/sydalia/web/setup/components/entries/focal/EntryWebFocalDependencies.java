package com.sydalia.web.setup.components.entries.focal;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDependencies;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;

/**
 * Entry for handling dependencies for focal set up.
 * An existing client collector installation never blocks the uninstall.
 */
public class EntryWebFocalDependencies extends EntryFocalDependencies
{
    /**
     * Create
     * @param setupProcess setup process
     * @throws PssInternalException In case of internal failure.
     */
    public EntryWebFocalDependencies(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess, RegisteredProductWeb.TYPE_FOCAL);
    }

    @Override
    protected boolean isUninstallAllowedForExisting(DbInstallation existingInstallation) throws PssInternalException
    {
        // Matches on the installation code. An existing client collector never blocks uninstalling
        // the focal. Every other type falls back to the base rules.
        if (RegisteredProductWeb.INSTALLATION_CLIENT_COLLECTOR.equals(existingInstallation.getType().getInstallationCode()))
        {
            // Client collector is always 'can uninstall'.
            return true;
        }

        // In any other case, use the super
        return super.isUninstallAllowedForExisting(existingInstallation);
    }
}
