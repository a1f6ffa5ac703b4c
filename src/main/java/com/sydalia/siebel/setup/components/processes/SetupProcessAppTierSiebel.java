/*
 * Describes the Siebel application-tier setup process: it reports Siebel as the instance
 * technology and extends the inherited collection entries with Siebel-specific ones. The
 * PARAMETER_ constants name the values that the Siebel installer stores under the instance's
 * registry directory.
 */
package com.sydalia.siebel.setup.components.processes;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierName;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierLocal;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.siebel.setup.components.entries.EntrySiebelGetGatewayServer;
import com.sydalia.siebel.setup.components.entries.EntrySiebelGetPassword;
import com.sydalia.siebel.setup.components.entries.EntrySiebelGetUser;
import com.sydalia.siebel.setup.components.entries.EntrySiebelInstanceNameValidate;
import com.sydalia.siebel.setup.components.types.TechnologyCodeSiebel;

public class SetupProcessAppTierSiebel extends SetupProcessAppTierLocal {

    /**
     * These names are shared with InstallerInstanceSiebel, which pairs most of them with registry
     * paths; PARAMETER_SIEBEL_DATABASE_SERVER_NAME is not used there.
     */
    static public String PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME = "siebel-database-instance-name";
    static public String PARAMETER_SIEBEL_DATABASE_SERVER_NAME = "siebel-database-server-name";
    static public String PARAMETER_SIEBEL_PATH = "siebel-path";
    static public String PARAMETER_SIEBEL_USER = "siebel-user";
    static public String PARAMETER_SIEBEL_ENCRYPTED_PASSWORD = "siebel-encrypted-password";
    static public String PARAMETER_SIEBEL_GATEWAY_SERVER = "siebel-gateway-server";

    @Override
    public TechnologyCode getInstanceTechnology() {
        // A new TechnologyCodeSiebel is created on each call.
        return new TechnologyCodeSiebel();
    }

    @Override
    public CollectionEntries getCollectionEntries() throws PssInternalException {
        // Siebel entries are appended after whatever the superclass collection already holds.
        CollectionEntries collectionEntries = super.getCollectionEntries();
        collectionEntries.addEntry(new EntrySiebelInstanceNameValidate(this));

        collectionEntries.addEntry(new EntrySiebelGetGatewayServer(this));

        collectionEntries.addEntry(new EntrySiebelGetPassword(this));

        collectionEntries.addEntry(new EntrySiebelGetUser(this));

        collectionEntries.addEntry(new EntryAppTierName(this));
        // Declares that the infrastructure framework is required for the Siebel technology.
        collectionEntries.addEntry(new EntryAppTierRequiresFramework(this, RegisteredProductInfrastructure.TECHNOLOGY_SIEBEL));

        return collectionEntries;
    }

    @Override
    protected ComponentsInstallations getComponents() throws PssInternalException {
        return null;
    }

    @Override
    protected SetupProcesses getRequiredProcesses() throws PssInternalException {
        return null;
    }

}
