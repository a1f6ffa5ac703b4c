package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.db2.setup.components.installers.InstallerInstanceDb2;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Collects the db2-tablespace field. A cluster shares one explain tablespace, so once the cluster's registry
 * holds one it is forced in as parameter and default and the entry is disabled; otherwise the
 * user chooses it, starting from the value EntryVerifyDb2Instance detected.
 */
public class EntryDb2Tablespace extends CollectionEntryDetectOneField
{
    public EntryDb2Tablespace(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);

        addScope("db2-cluster-name");
        addScope("db2-cluster-phys-id");
        addScope("detected-proxy-id");
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "db2-tablespace";
    }

    @Override
    protected boolean isEnabled() throws PssInternalException
    {
        return getTablespaceFromRegistry().equals("");
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException
    {
        return false;
    }

    /**
     * @return the explain tablespace stored for the cluster (forced into the parameters), or "" when the
     *         cluster has none yet
     */
    public String getTablespaceFromRegistry() throws PssInternalException
    {
        String path = InstallerInstanceDb2.getClusterRegistryPath(getSetupProcess()) + "db2-tablespace";
        try
        {
            String value = RegistryWrapper.getValue(path, getSetupProcess());
            if (value == null)
            {
                return "";
            }
            if (!value.equals(""))
            {
                setParameterAndForceDefaults(getRequiredField(), value);
            }
            return value;
        }
        catch (InfraException e)
        {
            SetupLogger.getLogger().fine("ignoring errors cluster " + path + " does not exist in registry", e);
        }
        return "";
    }
}
