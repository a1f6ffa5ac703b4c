/*
 * Supplies the inherited support-matrix check for the app-tier process with the two things it asks
 * for: which setup parameter holds the server name, and which component installation type to check
 * that server against.
 */
package com.sydalia.dotnet.setup.components.entries.apptier;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameter;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryDotNetAppTierSupportMatrix extends EntrySupportMatrixForServerParameter {

    public EntryDotNetAppTierSupportMatrix(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);

    }

    @Override
    public String getServerParameterName() throws PssInternalException {
        // This is the same parameter name the detection entries scope on and read the server from.
        return "collector-server-machine-name";
    }

    @Override
    protected ComponentInstallationType getComponentInstallationType() throws PssInternalException {
        // Ties the check to the collector installation type rather than to focal.
        return RegisteredProductDotNet.TYPE_COLLECTOR;
    }

}
