/*
 * Validates the service authentication fields of one server, whose parameter names are built from
 * a prefix. When the server's authentication mode is "user", the user, encrypted password and
 * domain parameters must not be empty. For any other mode, or none, nothing is checked.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryServerAuthenticationValidate extends CollectionEntryNoResponse
{
    /**
     * Built from the prefix and the existence parameter; it turns base keys into names for this
     * server and sets scope and mandatory state.
     */
    private ServerEntryUtil m_util;
    
    //C'tor
    public EntryServerAuthenticationValidate(SetupProcess setupProcess, String prefix, String existParameter) throws PssInternalException
    {
        super(setupProcess);
        this.addScope("detected-proxy-id");
        
        m_util = new ServerEntryUtil(prefix, existParameter);
        m_util.handleScope(this);
    }

    //Overridden
    @Override
    protected void execute() throws PssInternalException
    {
        // The mode parameter is read as optional, so a missing value simply skips validation.
        String parameterName = m_util.getParameterName(this, "server-machine-service-authentication-mode-");
        String authenticationMode = getParameters().getParameterValue(parameterName, false);
        // Only the exact lowercase value "user" triggers the checks.
        if (authenticationMode == null || !authenticationMode.equals("user"))
            return;
        
        //verify not empty
        validateNotEmpty("server-machine-service-authentication-user-");
        validateNotEmpty("server-machine-service-authentication-encrypted-password-");
        validateNotEmpty("server-machine-service-authentication-domain-");
    }

    @Override
    public boolean isMandatory() throws PssInternalException
    {
        // Mandatory only as far as the helper decides for this entry.
        return m_util.isMandatory(this);
    }
    
    private void validateNotEmpty(String key) throws PssInternalException
    {
        // The key gets this server's suffix from the helper before validation, so each server's
        // fields are checked on their own.
        String parameterName = m_util.getParameterName(this, key);
        getParameters().validateNotEmpty(parameterName);
    }
}
