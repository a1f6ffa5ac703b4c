package com.sydalia.infra.setup.core.collection.entries.predefined.detectors;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * collection entry for a yes/no choice to install an add-on component
 * ** customize getAddonType() and getAddonParameter()
 */
abstract public class CollectionEntryDetectAddon extends CollectionEntryDetectOneField {

    /**
     * @return the component the add-on installs
     */
    protected abstract ComponentInstallationType getAddonType();

    /**
     * @return the boolean parameter holding the choice
     */
    protected abstract String getAddonParameter();

    public CollectionEntryDetectAddon(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
        addScope(getServerNameParameter());
    }

    /**
     * @return the parameter naming the server the add-on is installed on
     */
    protected String getServerNameParameter() {
        return "collector-server-machine-name";
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return getAddonParameter();
    }

    /**
     * Checked when the add-on is already installed on the server.
     */
    protected boolean isChecked() throws PssInternalException {
        String serverName = getParameters().getParameterValue(getServerNameParameter(), false);
        if (serverName == null) {
            return false;
        }
        DbServer dbServer = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), serverName, true, false);
        if (dbServer == null) {
            return false;
        }
        return getAddonType().isInstalled(dbServer, true);
    }

    @Override
    protected void handleDefaults() throws PssInternalException {
        getDefaults().setDefaultValue(getAddonParameter(), isChecked());
    }
}
