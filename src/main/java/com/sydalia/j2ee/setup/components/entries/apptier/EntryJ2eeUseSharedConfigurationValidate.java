/*
 * Validates a true j2ee-use-shared-configuration answer with the same conditions
 * EntryJ2eeUseSharedConfiguration uses to enable the question. A cluster instance fails with error
 * 17720, and install mode needs no further check. Otherwise the instance being set up fails with
 * error 17721 when another instance of its technology already depends on it as its major instance.
 */
package com.sydalia.j2ee.setup.components.entries.apptier;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependencies;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class EntryJ2eeUseSharedConfigurationValidate extends CollectionEntryNoResponse
{
    public EntryJ2eeUseSharedConfigurationValidate(SetupProcess process) throws PssInternalException
    {
        super(process);
        
        addScope("j2ee-use-shared-configuration");
        addScope("setup-mode");
        addScope("is-cluster");
    }

    @Override
    protected void execute() throws PssInternalException
    {
        boolean useSharedConfiguraion = getParameters().getParameterValueAsBoolean("j2ee-use-shared-configuration", true);

        // A false answer needs no check, whatever the other parameters hold.
        if (!useSharedConfiguraion)
            return;
        
        boolean isCluster = getParameters().getParameterValueAsBoolean("is-cluster",true);
        
        if (isCluster)
        {
            InfraException exception = new InfraException(17720,"cluster instance can not use shared configuration");
            throw exception;
        }

        // A new instance cannot yet have dependants, so install mode ends the check here.
        if (FactorySetupMode.INSTALL
                .equals(getParameters().getParameterValue("setup-mode",true)))
            return;

        SetupProcessAppTier setupProcessAppTier = (SetupProcessAppTier)getSetupProcess();
        // Loads the dependencies in which this instance is the major one and keeps only minor
        // instances of the same technology.
        DbInstance instance = setupProcessAppTier.getDbInstance();
        
        // valid only if no other instance already uses this instance's configuration
        if (DbInstanceDependencies.loadByMajorInstance(instance).getMinorInstances().filterByTechnology(instance.getTechnology()).size()==0)
            return;

        // Reached only when at least one such minor instance exists.
        InfraException exception = new InfraException(17721,
                "You can not shared configuration for this instacne because the configuration of this instance is already use by another instance.");
        throw exception;
    }

}
