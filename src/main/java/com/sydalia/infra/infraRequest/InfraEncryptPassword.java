/*
 * Command-line action that checks the caller's permission, encrypts the clear-password parameter
 * with I3Encrypt, and shows the encrypted text as a UI message.
 */
package com.sydalia.infra.infraRequest;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.cli.ProductCliAction;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * Encrypts a clear password given on the command line.
 */
public class InfraEncryptPassword extends ProductCliAction {

    private String m_encryptedPassword;

    @Override
    protected void verifyPermission() throws PssInternalException {
        // Checks the ADMINISTRATE_VIEW permission on the technology resource type under the IN
        // code.
        UserPermissionsManager manager = getUserPermissionsManager();

        manager.verifyPermission(
                ResourceTypeTechnology.getInstance(), 
                "IN", 
                new Permission[]{UserPermissionsManager.ADMINISTRATE_VIEW});
    }

    @Override
    protected void doCli() throws PssInternalException {
        String passwordToEncrypt = getParameters().getParameterValue("clear-password", true);

        // The encrypted text is kept in a field as well as being shown in the message.
        m_encryptedPassword = new I3Encrypt().encrypt(passwordToEncrypt);

        UiMessage message = new UiMessage("Encrypted password is:\n" + m_encryptedPassword);
        addMessage(message);
    }
}
