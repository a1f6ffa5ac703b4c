/*
 * Collects "sqlserver-i3-encrypted-password". It is enabled only when
 * EntrySqlServerI3User.isSqlAuthentication reports SQL authentication, and an entered value may be
 * changed.
 */
package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Collects the encrypted password of "sqlserver-i3-user"; like the user it is asked only under SQL
 * Server authentication.
 */
public class EntrySqlServerEncryptedPassword extends CollectionEntryDetectOneField
{
    public EntrySqlServerEncryptedPassword(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
        // The scope links the entry to the parameter that its enabled test reads.
        addScope("sqlserver-authentication");
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "sqlserver-i3-encrypted-password";
    }

    @Override
    protected boolean isEnabled() throws PssInternalException
    {
        // Reusing the user entry's test keeps the user and the password enabled or disabled
        // together.
        return EntrySqlServerI3User.isSqlAuthentication(this);
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException
    {
        return true;
    }
}
