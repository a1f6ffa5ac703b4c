/*
 * Validation of the is-cluster answer for J2EE. Cluster support comes from the vendor object that
 * FactoryJ2eeVendor builds from the current parameters.
 */
package com.sydalia.j2ee.setup.components.entries.apptier;

import com.sydalia.infra.cluster.core.install.entries.EntryIsClusterValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.types.vendors.FactoryJ2eeVendor;
import com.sydalia.j2ee.setup.components.types.vendors.J2eeVendor;
import com.sydalia.shared.exception.PssInternalException;

/**
 * <p> Title: EntryJ2eeIsClusterValidate</p>
 */
public class EntryJ2eeIsClusterValidate extends EntryIsClusterValidate
{
    /**
     * @param setupProcess
     * @throws PssInternalException 
     */
    public EntryJ2eeIsClusterValidate(SetupProcess setupProcess)
                        throws PssInternalException
    {
        super(setupProcess);
        // j2ee-type joins the scope because the vendor decision below is built from the
        // parameters.
        addScope("j2ee-type");
    }

    @Override
    protected boolean isClusterSupport() throws PssInternalException
    {
        // Uses the same vendor check as EntryJ2eeIsCluster, so the question and its validation
        // agree on support.
        J2eeVendor vendor = 
            new FactoryJ2eeVendor().produce(this.getParameters());
        return vendor.isClusterSupport();
    }
}
