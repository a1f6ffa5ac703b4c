package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

/**
 * "sqlserver-remote-without-authentication": whether a collector may watch a remote instance
 * without an OS account. It defaults to the SQL Server product setting of the same name, which the
 * collector type stores per instance.
 */
public class EntrySqlServerRemoteWithoutAuthentication extends CollectionEntryDetectOneField
{
    public EntrySqlServerRemoteWithoutAuthentication(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "sqlserver-remote-without-authentication";
    }

    @Override
    protected void handleDefaults() throws PssInternalException
    {
        boolean setting = SetupRegistrySettings.getInstance().getProductSettingBoolean(RegisteredProductSqlServer.PRODUCT_CODE, "remote-without-authentication");
        getDefaults().setDefaultValue(getRequiredField(), setting);
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException
    {
        return true;
    }
}
