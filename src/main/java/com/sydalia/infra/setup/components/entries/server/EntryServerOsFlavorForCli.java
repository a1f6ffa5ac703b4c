/*
 * Fills the flavor parameter of one server machine for command-line use. The default is the OS
 * flavor of the main installed server, and it is set only when no default for that parameter
 * exists yet.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.shared.exception.PssInternalException;

public class EntryServerOsFlavorForCli extends CollectionEntryDetectOneField
{
    private ServerEntryUtil m_util;

    public EntryServerOsFlavorForCli(SetupProcess process, String prefix, String existsParameter) throws PssInternalException
    {
        super(process);

        addScope("detected-proxy-id");

        m_util = new ServerEntryUtil(prefix, existsParameter);
        m_util.handleScope(this);
    }

    @Override
    public boolean isMandatory() throws PssInternalException
    {
        return m_util.isMandatory(this);
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return m_util.getRequiredField(this, "server-machine-flavor-");
    }

    @Override
    protected void handleDefaults() throws PssInternalException
    {
        OsFlavor flavor = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer().getOsFlavor();
        // Only fills an absent default, so a flavor already set by another entry is kept.
        if (getDefaults().getParameter(getRequiredField()) == null)
        {
            getDefaults().setDefaultValue(getRequiredField(), flavor.getCode());
        }
    }
}
