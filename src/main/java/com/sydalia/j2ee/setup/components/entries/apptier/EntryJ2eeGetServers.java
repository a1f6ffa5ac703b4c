/*
 * Server-listing entry for the J2EE app tier. It binds the predefined EntryGetServers to the J2EE
 * collector component type, the same type the support-matrix entry checks.
 */
package com.sydalia.j2ee.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.PssInternalException;

/**
 * <p> Title: EntryJ2eeGetServers</p>
 */
public class EntryJ2eeGetServers extends EntryGetServers
{
    /**
     * @param setupProcess
     * @throws PssInternalException 
     */
    public EntryJ2eeGetServers(SetupProcess setupProcess)
                        throws PssInternalException
    {
        super(setupProcess, RegisteredProductJ2ee.TYPE_COLLECTOR);
    }
}
