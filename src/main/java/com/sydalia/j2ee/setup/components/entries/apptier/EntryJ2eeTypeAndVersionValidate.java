/*
 * Rejects a j2ee-version that is not among the versions of the vendor chosen by the current
 * parameters.
 */
package com.sydalia.j2ee.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.types.vendors.FactoryJ2eeVendor;
import com.sydalia.j2ee.setup.components.types.vendors.J2eeVendor;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedSet;

public class EntryJ2eeTypeAndVersionValidate extends CollectionEntryNoResponse
{
    public EntryJ2eeTypeAndVersionValidate(SetupProcess process) throws PssInternalException
    {
        super(process);
        
        addScope("j2ee-type");
        addScope("j2ee-version");
    }

    @Override
    protected void execute() throws PssInternalException
    {
        String version =  getParameters().getParameterValue("j2ee-version",true);
        // The factory produces the vendor from the current parameters.
        J2eeVendor vendor = new FactoryJ2eeVendor().produce(getParameters());
            
        // Membership is an exact string match; for example, version "7" against a vendor offering
        // "8" and "9" fails, and the error lists both allowed versions.
        if (!vendor.getVersions().contains(version))
            throw new InfraException(null,"Version " + version + " is invalid. It should be one of " + 
                    new EnhancedSet(vendor.getVersions()).toNiceString());
        
    }

}
