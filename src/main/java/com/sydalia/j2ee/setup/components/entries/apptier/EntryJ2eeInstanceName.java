/*
 * Instance-name entry for clustered J2EE instances. Whether cluster identifiers must be unique is
 * decided by the J2EE vendor object that FactoryJ2eeVendor builds from the current parameters.
 */
package com.sydalia.j2ee.setup.components.entries.apptier;

import com.sydalia.infra.cluster.core.install.entries.EntryInstanceNameForClusterInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.types.vendors.FactoryJ2eeVendor;
import com.sydalia.j2ee.setup.components.types.vendors.J2eeVendor;
import com.sydalia.shared.exception.PssInternalException;

/**
 * <p> Title: EntryJ2eeInstanceName</p>
 */
public class EntryJ2eeInstanceName extends EntryInstanceNameForClusterInstance
{
    /**
     * @param setupProcess
     * @throws PssInternalException 
     */
    public EntryJ2eeInstanceName(SetupProcess setupProcess)
                        throws PssInternalException
    {
        super(setupProcess);
        // j2ee-type joins the scope because the vendor decision below is built from the
        // parameters.
        addScope("j2ee-type");
    }

    @Override
    protected boolean isClusterUniqueIdentifiers() throws PssInternalException
    {
        // The vendor is produced anew on each call rather than cached.
        J2eeVendor vendor = 
                new FactoryJ2eeVendor().produce(this.getParameters());
        return vendor.isClusterUniqueIdentifiers();
    }
}
