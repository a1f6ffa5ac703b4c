/*
 * Is-cluster entry for J2EE. Whether clustering is offered is decided by the vendor object that
 * FactoryJ2eeVendor builds from the current parameters.
 */
package com.sydalia.j2ee.setup.components.entries.apptier;

import com.sydalia.infra.cluster.core.install.entries.EntryIsCluster;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.types.vendors.FactoryJ2eeVendor;
import com.sydalia.j2ee.setup.components.types.vendors.J2eeVendor;
import com.sydalia.shared.exception.PssInternalException;

/**
 * <p> Title: EntryJ2eeIsCluster</p>
 */
public class EntryJ2eeIsCluster extends EntryIsCluster
{
    /**
     * @param setupProcess
     * @throws PssInternalException 
     */
    public EntryJ2eeIsCluster(SetupProcess setupProcess)
                        throws PssInternalException
    {
        super(setupProcess);
        // j2ee-type joins the scope because the vendor decision below is built from the
        // parameters.
        addScope("j2ee-type");
    }

    @Override
    protected boolean isClusterSuppported() throws PssInternalException
    {
        // A new vendor object is produced on each call, and its cluster-support answer is returned
        // unchanged.
        J2eeVendor vendor = 
                new FactoryJ2eeVendor().produce(this.getParameters());
        return vendor.isClusterSupport();
    }
}
