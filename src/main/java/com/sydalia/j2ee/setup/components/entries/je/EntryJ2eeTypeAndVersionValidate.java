/*
 * Checks that the j2ee-version parameter is one of the versions of the vendor produced from the
 * current parameters. If it is not, setup fails with an InfraException that lists the allowed
 * versions.
 */
package com.sydalia.j2ee.setup.components.entries.je;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.types.vendors.FactoryJ2eeVendor;
import com.sydalia.j2ee.setup.components.types.vendors.J2eeVendor;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class EntryJ2eeTypeAndVersionValidate extends CollectionEntryNoResponse {

    /**
     * @param process process
     * @throws PssInternalException e
     */
    public EntryJ2eeTypeAndVersionValidate(SetupProcess process) throws PssInternalException {

        super(process);

        addScope("j2ee-type");
        addScope("j2ee-version");
    }

    @Override
    protected void execute() throws PssInternalException {

        String version = getParameters().getParameterValue("j2ee-version", true);

        J2eeVendor vendor = new FactoryJ2eeVendor().produce(getParameters());

        // This is an exact string match, so a vendor listing 9.2 rejects 9.2.0.
        if (!vendor.getVersions().contains(version)) {

            throw new InfraException(null, "Version " + version + " is invalid. It should be one of "
                    + new EnhancedSet(vendor.getVersions()).toNiceString());
        }
    }
}
