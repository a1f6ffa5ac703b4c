/*
 * Command-line script that encrypts the required password argument with I3Encrypt and prints the
 * cipher text to standard output, without authentication or a permission check.
 */
package com.sydalia.infra.cli.drivers.encrypt;

import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.Resource;

public class DriverEncrypt extends ScriptDriver
{
    @Override
    public void doWork() throws PssInternalException
    {
        String password = getArguments().getArgument("password", true);
        // Any failure from the encryptor, checked or unchecked, is wrapped in an InfraException
        // with a fixed message.
        try
        {
            String cipher = new I3Encrypt().encrypt(password);
            System.out.println("Encrypted password is:\n" + cipher);
        }
        catch (Exception e)
        {
            throw new InfraException(e, "error encrypting");
        }        
    }

    @Override
    protected void addValidArguments() throws PssInternalException
    {
        getArguments().addValidArgument("password");
        super.addValidArguments();
    }

    @Override
    protected boolean isPermissionsCheckRequired()
    {
        // These overrides let the command run without a logged-in user. Since no check is
        // required, the permission and the resource returned are null.
        return false;
    }

    @Override
    protected boolean isAuthenticationRequired()
    {
        return false;
    }

    @Override
    protected Permission getRequiredPermission()
    {
        return null;
    }

    @Override
    protected Resource<?> getRequiredResource() throws PssInternalException
    {
        return null;
    }
}
