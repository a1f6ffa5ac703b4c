/*
 * Inherits the shared instance-name validation unchanged, giving the .NET app-tier flow its own
 * entry type for it.
 */
package com.sydalia.dotnet.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryDotNetInstanceNameValidate extends EntryInstanceNameValidate {

    public EntryDotNetInstanceNameValidate(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

}
