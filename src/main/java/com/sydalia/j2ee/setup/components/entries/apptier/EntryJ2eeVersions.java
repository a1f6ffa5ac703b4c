/*
 * Offers j2ee-version as a choice among the versions of the vendor produced from the current
 * parameters, and requires any default to be one of them.
 */
package com.sydalia.j2ee.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.types.vendors.FactoryJ2eeVendor;
import com.sydalia.j2ee.setup.components.types.vendors.J2eeVendor;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;
import java.util.List;

public class EntryJ2eeVersions extends CollectionEntryDetectList
{
    public EntryJ2eeVersions(SetupProcess process) throws PssInternalException
    {
        super(process);
        
        // Scoped on j2ee-type, since the vendor that supplies the version list is produced from
        // the parameters.
        addScope("j2ee-type");
    }
    
    protected List<String> getList() throws PssInternalException
    {
        LinkedList<String> list = new LinkedList<String>();
        J2eeVendor vendor = new FactoryJ2eeVendor().produce(getParameters());
                    
        for (String version: vendor.getVersions())
        {
            list.add(version);
        }
        
        return list;
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "j2ee-version";
    }
    
    @Override
    protected boolean isDefaultMustBeFromList() 
    {
        // A default value must appear in the list returned by getList, matching the check in
        // EntryJ2eeTypeAndVersionValidate.
        return true;
    }

}
