/*
 * Instance-name validation for J2EE that skips the inherited check for clustered instances.
 */
package com.sydalia.j2ee.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * <p> Title: EntryJ2eeInstanceNameValidate</p>
 */
public class EntryJ2eeInstanceNameValidate extends EntryInstanceNameValidate
{

    /**
     * @param setupProcess
     * @throws PssInternalException
     */
    public EntryJ2eeInstanceNameValidate(SetupProcess setupProcess)
        throws PssInternalException
    {
        super(setupProcess);
        addScope("is-cluster");
    }

    @Override
    protected void execute() throws PssInternalException
    {
        // When is-cluster is true, the name is not validated at all. Otherwise the base
        // EntryInstanceNameValidate check runs.
        if(getParameters().getParameterValueAsBoolean("is-cluster", true))
        {
            return;
        }
        
        super.execute();
    }

}
