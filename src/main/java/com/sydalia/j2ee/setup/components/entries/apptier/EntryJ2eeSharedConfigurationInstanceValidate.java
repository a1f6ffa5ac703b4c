/*
 * Checks, only when shared configuration is switched on, that the chosen id is an integer mapping
 * to an instance that passes the same rules as the selection table. It finds the
 * EntryJ2eeSharedConfigurationInstance entry and calls its isValid, so that entry must be
 * registered in the same collection.
 */
package com.sydalia.j2ee.setup.components.entries.apptier;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class EntryJ2eeSharedConfigurationInstanceValidate extends CollectionEntryNoResponse
{
    public EntryJ2eeSharedConfigurationInstanceValidate(SetupProcess process) throws PssInternalException
    {
        super(process);
        
        addScope("detected-proxy-id");
        addScope("j2ee-type");
        addScope("j2ee-use-shared-configuration");
        addScope("j2ee-shared-configuration-instance-id");
    }

    @Override
    protected void execute() throws PssInternalException
    {        
        // nothing to validate when shared configuration is not used
        if (!getParameters().getParameterValueAsBoolean("j2ee-use-shared-configuration",true))
            return;

        // Validated as an integer before it is read as one.
        getParameters().validateInteger("j2ee-shared-configuration-instance-id",true);
        int idProxy = getParameters().getParameterValueAsInteger("j2ee-shared-configuration-instance-id",true);
        DbInstance dbInstance = EntryJ2eeSharedConfigurationInstance.getSharedConfigurationInstance(idProxy,getSetupProcess().getProxy());
        if (isValidInstance(dbInstance))
            return;
        
        // The error carries the selected j2ee-type as its "type" parameter.
        InfraException e = new InfraException(17725,"Unabled to set instance shared configuration");
        e.setParameter ( "type",getParameters().getParameterValue("j2ee-type",true));
        throw e;
    }
    
    public boolean isValidInstance(DbInstance dbInstance) throws PssInternalException
    {
        // isValid reruns that entry's init, so its parameter-dependent state is current for this
        // check even if its table was never built.
        EntryJ2eeSharedConfigurationInstance entry = getEntries().getFirstEntryByClass(EntryJ2eeSharedConfigurationInstance.class);

        return entry.isValid(dbInstance);        
    }

    @Override
    protected boolean isMandatory() throws PssInternalException
    {
        return false;
    }

}
