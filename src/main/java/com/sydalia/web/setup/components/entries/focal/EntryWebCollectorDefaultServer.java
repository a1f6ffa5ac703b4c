package com.sydalia.web.setup.components.entries.focal;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDefaultServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;

/**
 * This class represent the client collector default server.
 * It overrides {@link EntryFocalDefaultServer} so the default server is the one where the focal is installed at.
 */
public class EntryWebCollectorDefaultServer extends EntryFocalDefaultServer
{
    /**
     * Create the entry.
     * @param setupProcess the setup process.
     * @throws PssInternalException In case of internal failure.
     */
    public EntryWebCollectorDefaultServer(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess, RegisteredProductWeb.TYPE_CLIENT_COLLECTOR);
        // Ties this entry to the detected proxy id, since the default server is looked up through
        // the setup process proxy.
        addScope("detected-proxy-id");
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "client-collector-server-machine-name";
    }

    @Override
    public String getDefaultServerName() throws PssInternalException
    {
        // If the focal is installed, the collector defaults to the focal's server. Otherwise the
        // base default applies.
        DbProxy proxy = getSetupProcess().getProxy();
        if (RegisteredProductWeb.TYPE_FOCAL.isInstalled(proxy))
        {
            return RegisteredProductWeb.TYPE_FOCAL.getInstalledDbServer(proxy).getName();
        }
        return super.getDefaultServerName();
    }

    @Override
    protected void handleDefaults() throws PssInternalException
    {
        super.handleDefaults();

        // A server name that is already set is kept. Defaults only fill an absent value, after the
        // base defaults have run.
        if (getParameters().getParameter("client-collector-server-machine-name", false) != null)
        {
            return;
        }

        // set the default value only if the parameter is null.
        String defaultServerName = getDefaultServerName();
        // A null default leaves the parameter unset.
        if (defaultServerName != null)
        {
            getParameters().setParameter("client-collector-server-machine-name", defaultServerName);
        }
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException
    {
        DbProxy proxy = getSetupProcess().getProxy();
        // The server can be edited only until the client collector is installed.
        return !RegisteredProductWeb.TYPE_CLIENT_COLLECTOR.isInstalled(proxy);
    }
}
