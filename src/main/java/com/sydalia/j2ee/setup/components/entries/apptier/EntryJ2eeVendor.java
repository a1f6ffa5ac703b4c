/*
 * Offers j2ee-type as a choice among the codes of every vendor the J2EE vendor factory knows.
 */
package com.sydalia.j2ee.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.types.vendors.FactoryJ2eeVendor;
import com.sydalia.j2ee.setup.components.types.vendors.J2eeVendor;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;
import java.util.List;

public class EntryJ2eeVendor extends CollectionEntryDetectList
{
    public EntryJ2eeVendor(SetupProcess process) throws PssInternalException
    {
        super(process);
    }
    
    protected String getRequiredField() throws PssInternalException
    {
        return "j2ee-type";
    }
    
    protected List<String> getList() throws PssInternalException
    {
        LinkedList<String> list = new LinkedList<String>();
        
        // The list keeps the order in which the factory returns its types. Each vendor contributes
        // its code, the same value EntryJ2eeSharedConfigurationInstance compares with the
        // registry's app_server_vendor.
        for (J2eeVendor vendor : new FactoryJ2eeVendor().getAllTypes())
        {
            list.add(vendor.getCode());
        }
        
        return list;
    }
    
   
}
