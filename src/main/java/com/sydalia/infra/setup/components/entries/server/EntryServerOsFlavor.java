/*
 * Offers a two-row table of OS flavors, Unix then Windows, under "os-flavor" with a matching
 * "-display" column. Without a cluster id, the default is the flavor of the main installed server.
 * With a cluster id, the default is the flavor of the cluster template's OS type. Both the code
 * and the localized display text are stored as defaults.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.cluster.core.ClusterTemplateRegistry;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

public class EntryServerOsFlavor extends CollectionEntryDetectTable
{
    public EntryServerOsFlavor(SetupProcess process) throws PssInternalException
    {
        super(process);
        addScope("detected-proxy-id");
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "os-flavor";
    }

    @Override
    protected void handleDefaults() throws PssInternalException
    {
        // The language is taken from the setup parameters so that the display text matches the
        // user's language.
        UiLanguage language = new UiLanguage(getParameters());

        OsFlavor flavor;
        // The cluster id is optional; its presence decides where the default flavor comes from.
        Integer clusterId = getParameters().getParameterValueAsInteger("cluster-id", false);
        if (clusterId == null)
        {
            flavor = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer().getOsFlavor();
        }
        else
        {
            DbCluster dbCluster = DbCluster.loadById(clusterId, true);
            OsType type = new ClusterTemplateRegistry(dbCluster).getOsType();
            flavor = type.getOsFlavor();
        }

        // Code and display text are stored under "os-flavor" and "os-flavor-display", the same
        // names that buildTable gives the columns.
        getDefaults().setDefaultValue(getRequiredField(), flavor.getCode());
        getDefaults().setDefaultValue(getRequiredField() + "-display", flavor.getResourceTextSafe(language));
    }

    @Override
    protected void buildTable() throws PssInternalException
    {
        UiLanguage language = new UiLanguage(getParameters());
        // The column names must match the default keys so that the default selects a row.
        setNames(getRequiredField(), getRequiredField() + "-display");

        OsFlavor flavor;

        // Rows are added in a fixed order: Unix first, then Windows.
        flavor = new OsFlavorUnix();
        addRow(flavor.getCode(), flavor.getResourceTextSafe(language));
        flavor = new OsFlavorWindows();
        addRow(flavor.getCode(), flavor.getResourceTextSafe(language));
    }
}
