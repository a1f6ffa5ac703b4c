package com.sydalia.infra.setup.core.collection.entries.predefined.focal;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeUnique;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Proposes the server a focal component is installed on: the server that already holds it, or
 * else the proxy's FocalPoint server when the component may run there.
 */
public class EntryFocalDefaultServer extends CollectionEntryDetectOneField
{
    public static final String PARAMETER_FOCAL_SERVER = "focal-server-machine-name";

    private ComponentInstallationTypeUnique m_type;

    public EntryFocalDefaultServer(SetupProcess setupProcess, ComponentInstallationTypeUnique type) throws PssInternalException
    {
        super(setupProcess);
        m_type = type;
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return PARAMETER_FOCAL_SERVER;
    }

    /**
     * @return the default server name, or null when there is none
     */
    public String getDefaultServerName() throws PssInternalException
    {
        return getDefaultServerName(getSetupProcess().getProxy(), m_type);
    }

    /**
     * @return the server holding the component on the proxy; else the proxy's FocalPoint server if
     *         the component is valid on it; else null
     */
    public static String getDefaultServerName(DbProxy proxy, ComponentInstallationTypeUnique type) throws PssInternalException
    {
        if (type.isInstalled(proxy))
        {
            return type.getInstalledDbServer(proxy).getName();
        }
        if (!RegisteredProductInfrastructure.TYPE_FOCAL.isInstalled(proxy))
        {
            return null;
        }
        DbServer focalPointServer = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(proxy);
        if (!type.isServerValid(focalPointServer))
        {
            return null;
        }
        return focalPointServer.getName();
    }

    @Override
    protected void handleDefaults() throws PssInternalException
    {
        String defaultServerName = getDefaultServerName();
        if (defaultServerName != null)
        {
            getDefaults().setDefaultValue(getRequiredField(), defaultServerName);
        }
    }
}
