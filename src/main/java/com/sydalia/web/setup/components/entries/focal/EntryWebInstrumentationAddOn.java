/*
 * Offers web instrumentation as an add-on of the focal setup and ties the
 * web-instrumentation-enabled switch to the client collector installation type. The switch is
 * offered only with focal permission. Once the collector is installed it stays fixed unless
 * web-instrumentation-force-change is true. Its default mirrors whether the collector is
 * installed.
 */
package com.sydalia.web.setup.components.entries.focal;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.entries.focals.EntryFocalPermissionsCheck;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAddon;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.processes.SetupProcessFocalWeb;

/**
 * Detects the user selection for web instrumentation.
 */
public class EntryWebInstrumentationAddOn extends CollectionEntryDetectAddon
{
    /**
     * Create the entry.
     * @param setupProcess the setup process.
     * @throws PssInternalException In case of internal failure.
     */
    public EntryWebInstrumentationAddOn(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
        // getServerNameParameter is called from the constructor, so it must not depend on instance
        // state. The collector server name is removed from the scope and the proxy id is added.
        removeScope(getServerNameParameter());
        addScope("detected-proxy-id");
    }

    @Override
    protected ComponentInstallationType getAddonType()
    {
        return RegisteredProductWeb.TYPE_CLIENT_COLLECTOR;
    }

    @Override
    protected String getAddonParameter()
    {
        return "web-instrumentation-enabled";
    }

    @Override
    protected String getServerNameParameter()
    {
        return "client-collector-server-machine-name";
    }

    @Override
    protected boolean isEnabled() throws PssInternalException
    {
        // The cast requires the entry to run inside a SetupProcessFocalWeb; any other process type
        // throws ClassCastException here.
        SetupProcessFocalWeb setupProcess = (SetupProcessFocalWeb) getSetupProcess();

        if (!EntryFocalPermissionsCheck.checkFocalPermission(setupProcess, false))
        {
            return false;
        }

        DbProxy proxy = getSetupProcess().getProxy();
        // For an installed collector the switch can change only when
        // web-instrumentation-force-change is true, and that parameter counts as false when
        // absent.
        if (RegisteredProductWeb.TYPE_CLIENT_COLLECTOR.isInstalled(proxy))
        {
            // already installed.
            return getParameters().getParameterValueAsBooleanWithDefault("web-instrumentation-force-change", false);
        }
        // We can enable it - we are here so there is a permission to work with the collector.
        return true;
    }

    @Override
    protected void handleDefaults() throws PssInternalException
    {
        // The default is true when the collector is installed and false otherwise, so a rerun
        // keeps the current state.
        getDefaults().setDefaultValue(getAddonParameter(), RegisteredProductWeb.TYPE_CLIENT_COLLECTOR.isInstalled(getSetupProcess().getProxy()));
    }
}
