/*
 * Forces the user into the advanced screen when shared configuration is switched on but the chosen
 * shared configuration instance fails validation. The check reads the flag and the instance id
 * from defaults or parameters. It loads the instance through the setup process proxy and asks the
 * EntryJ2eeSharedConfigurationInstanceValidate entry from the same entry list to judge it.
 */
package com.sydalia.j2ee.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryForceAdvanced;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

/**
 * <p> Title: EntryJ2eeForceAdvanceForSharedConfiguration</p>
 */
public class EntryJ2eeForceAdvanceForSharedConfiguration extends CollectionEntryForceAdvanced
{
    /**
     * @param setupProcess
     * @throws PssInternalException 
     */
    public EntryJ2eeForceAdvanceForSharedConfiguration(SetupProcess setupProcess)
                        throws PssInternalException
    {
        super(setupProcess);
        addScope("j2ee-type");
    }

    @Override
    protected String getForceAdvancedText() throws PssInternalException
    {
        // No text is ever returned: the method always throws an InfraException with this message
        // and error number 17726.
        String message = "Please enter the advanced screen to set shared configuration";
        InfraException infraException = new InfraException(null, message);
        infraException.setErrorNumber(17726);
        throw infraException;
    }

    @Override
    protected boolean isForceAdvancedRequired() throws PssInternalException
    {
        // The flag defaults to false when absent, so without shared configuration nothing is
        // forced.
        if(!this.getFromDefaultsOrParametersAsBooleanWithDefault("j2ee-use-shared-configuration",
                                                                false))
        {
            return false;
        }

        EntryJ2eeSharedConfigurationInstanceValidate entry = 
                this.getEntries().getFirstEntryByClass(EntryJ2eeSharedConfigurationInstanceValidate.class);

        // The id text must parse as an int. Otherwise Integer.valueOf throws
        // NumberFormatException.
        int idInPorxy = Integer.valueOf(this.getFromDefaultsOrParameters("j2ee-shared-configuration-instance-id",
                                     true));
        // A valid instance needs no advanced screen; only an invalid one returns true.
        if(entry.isValidInstance(EntryJ2eeSharedConfigurationInstance.getSharedConfigurationInstance(idInPorxy,
                                                                                                    this.getSetupProcess().getProxy())))
        {
            return false;
        }

        return true;
    }
}
