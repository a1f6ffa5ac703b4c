/*
 * Offers a table of installable OS types under "os-type" with a "-display" column. It lists only
 * the types whose flavor is Unix. No default is set here.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

public class EntryServerOsType extends CollectionEntryDetectTable
{
    public EntryServerOsType(SetupProcess process) throws PssInternalException
    {
        super(process);

        addScope("detected-proxy-id");
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "os-type";
    }

    @Override
    protected void buildTable() throws PssInternalException
    {
        UiLanguage language = new UiLanguage(getParameters());
        setNames(getRequiredField(), getRequiredField() + "-display");

        // Windows-flavored and other non-Unix types are left out, so only Unix types can be
        // chosen.
        for (OsType osType : new FactoryOsType().getAllInstallableTypes())
        {
            if (osType.getOsFlavor().equals(FactoryOsFlavor.UNIX))
            {
                addRow(osType.getCode(), osType.getResourceTextSafe(language));
            }
        }
    }
}
