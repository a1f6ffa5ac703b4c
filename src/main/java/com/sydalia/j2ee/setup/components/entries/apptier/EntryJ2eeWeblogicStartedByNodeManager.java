/*
 * Detects whether the selected J2EE application instance is started by a node manager, and enables
 * the question only when the vendor allows it. handleDefaults overwrites the default after the
 * base class runs: false when the vendor does not allow it or no instance is selected, otherwise
 * the flag EntryJ2eeDetectedApplicationInstance reports. isEnabled combines the base class rule
 * with the same vendor check.
 */
package com.sydalia.j2ee.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.types.vendors.FactoryJ2eeVendor;
import com.sydalia.j2ee.setup.components.types.vendors.J2eeVendor;
import com.sydalia.shared.exception.PssInternalException;

public class EntryJ2eeWeblogicStartedByNodeManager extends CollectionEntryDetectOneField
{
    public EntryJ2eeWeblogicStartedByNodeManager(SetupProcess process) throws PssInternalException
    {
        super(process);
        
        addScope("j2ee-type");
        addScope("j2ee-application-instance");
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "j2ee-weblogic-started-by-node-manager";
    }

    @Override
    protected void handleDefaults() throws PssInternalException
    {
        // The base handling runs first, and its default is then replaced by the value computed
        // below.
        super.handleDefaults();
        
        boolean started = false;
        
        if (isAllowed())
        {
            String selectedInstance = getParameters().getParameterValue("j2ee-application-instance",false);
            
            // A null selection falls back to false instead of querying the detection entry.
            if (selectedInstance==null)
                started = false;
            
            else
            {
                EntryJ2eeDetectedApplicationInstance detect = getEntries().getFirstEntryByClass(EntryJ2eeDetectedApplicationInstance.class);
                
                started = detect.getStartedByNode(selectedInstance);
            }
        }
        
        // Written even when the vendor does not allow it, in which case the default is false.
        getDefaults().setDefaultValue(getRequiredField(),started);
    }

    @Override
    protected boolean isEnabled() throws PssInternalException
    {
        // Both the base class rule and the vendor's permission must hold.
        if (!super.isEnabled())
            return false;
        
        return isAllowed();
    }
    
    private boolean isAllowed() throws PssInternalException
    {
        J2eeVendor vendor = new FactoryJ2eeVendor().produce(getParameters());
        return vendor.getAllowStartedByNode();
    }
}
