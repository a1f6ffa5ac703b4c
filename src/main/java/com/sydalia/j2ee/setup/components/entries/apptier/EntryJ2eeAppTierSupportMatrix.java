/*
 * Support-matrix entry for the J2EE app tier. It points the predefined server-parameter check at
 * the J2EE collector component type and at the parameter naming the collector machine.
 */
package com.sydalia.j2ee.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameter;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.PssInternalException;

/**
 * <p> Title: EntryJ2eeAppTierSupportMatrix</p>
 */
public class EntryJ2eeAppTierSupportMatrix extends EntrySupportMatrixForServerParameter
{
    
    /**
     * @param setupProcess
     * @throws PssInternalException 
     */
    public EntryJ2eeAppTierSupportMatrix(SetupProcess setupProcess)
                                   throws PssInternalException
    {
        super(setupProcess);
    }

    @Override
    protected ComponentInstallationType getComponentInstallationType()
                                                               throws PssInternalException
    {
        // The collector type, not the focal type, is the component checked against the matrix.
        return RegisteredProductJ2ee.TYPE_COLLECTOR;
    }

    @Override
    public String getServerParameterName() throws PssInternalException
    {
        // This is the same parameter that EntryJ2eeDetectedApplicationInstance reads as the server
        // for its detection script.
        return "collector-server-machine-name";
    }

}
