/*
 * Decides whether the j2ee-use-shared-configuration question is offered, and proposes false as its
 * detected value. The question is disabled for cluster instances. In install mode it is always
 * enabled; in other modes it is enabled only when no instance of the same technology already takes
 * its configuration from the instance being set up.
 */
package com.sydalia.j2ee.setup.components.entries.apptier;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependencies;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.exception.PssInternalException;

public class EntryJ2eeUseSharedConfiguration extends CollectionEntryDetectOneField 
{

    public EntryJ2eeUseSharedConfiguration(SetupProcess process) throws PssInternalException
    {
        super(process);
        
        addScope("setup-mode");
        addScope("is-cluster");
    }
    
    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "j2ee-use-shared-configuration";
    }
    
    @Override
    protected String getValue() throws PssInternalException
    {
        // The detected value is always the text "false", so sharing stays off unless the user
        // turns it on.
        return Boolean.toString(false);
    }
    
    @Override
    protected boolean isEnabled() throws PssInternalException
    {
        // A cluster is never offered sharing, matching the 17720 error in
        // EntryJ2eeUseSharedConfigurationValidate.
        boolean isCluster = getParameters().getParameterValueAsBoolean("is-cluster",true);
        
        if (isCluster)
            return false;

        if (FactorySetupMode.INSTALL
                .equals(getParameters().getParameterValue("setup-mode",true)))
            return true;

        // Outside install mode the process must be an app-tier process holding an existing
        // instance; any other process type makes this cast throw ClassCastException.
        SetupProcessAppTier setupProcessAppTier = (SetupProcessAppTier)getSetupProcess();
        DbInstance instance = setupProcessAppTier.getDbInstance();
        
        // enabled only if no other instance already uses this instance's configuration
        if (DbInstanceDependencies.loadByMajorInstance(instance).getMinorInstances().filterByTechnology(instance.getTechnology()).size()==0)
            return true;

        return false;
    }

}
