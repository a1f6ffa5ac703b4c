package com.sydalia.infra.setup.core.collection;

import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.encryption.I3Encrypt;

/**
 * A way of loading passwords when collecting parameters.
 * 
 * <br>
 * In edit mode, a password that need not be filled every time is kept
 * encrypted in a parameter of its own. In extricate mode, passwords are
 * replaced by a note for the user. Otherwise, the clear password is kept.
 */
public class LoadPasswords extends Code
{
    /**
     * Uninstall code, save all passwords in parameters, without encryption.
     */
    public static final LoadPasswords UNINSTALL = new LoadPasswords("uninstall"); //$NON-NLS-1$

    /**
     * Edit code, save encrypted passwords that need not be filled every time.
     */
    public static final LoadPasswords EDIT = new LoadPasswords("edit"); //$NON-NLS-1$

    /**
     * Extricate code, save a note for the user instead of each password.
     */
    public static final LoadPasswords EXTRICATE = new LoadPasswords("extricate"); //$NON-NLS-1$

    /**
     * Full code, just save all passwords in parameters, without encryption.
     */
    public static final LoadPasswords FULL = new LoadPasswords("full"); //$NON-NLS-1$
    
    /**
     * Produces a LoadPassword instance, based on the setup mode.
     * 
     * @param setupMode
     *            Run mode.
     * @return An instance, or null when the mode has none.
     */
    public static LoadPasswords produce(SetupMode setupMode)
    {
        if (setupMode instanceof SetupModeEdit)
        {
            return EDIT;
        }
        if (setupMode instanceof SetupModeUninstall)
        {
            return UNINSTALL;
        }
        return null;
    }

    /**
     * Ctor.
     * 
     * @param keyValue
     *            Key.
     */
    public LoadPasswords(String keyValue)
    {
        super(keyValue);
    }

    /**
     * Loads a password parameter.
     * 
     * @param parameters
     *            The setup parameters.
     * @param keyName
     *            The key name.
     * @param password
     *            Password value, if exists. May be null.
     * @param mustBeFilledEveryTime
     *            When true, the value must be loaded.
     * @throws PssInternalException
     */
    public void loadPassword(SetupParameters parameters, String keyName,
        String password, boolean mustBeFilledEveryTime) throws PssInternalException
    {
        if (keyName.indexOf("-encrypted-password") != -1) //$NON-NLS-1$
        {
            keyName = SetupParameters.getClearParameterName(keyName);
            // A null password stays null; decryption is skipped.
            if (password != null)
            {
                password = new I3Encrypt().decrypt(password);
            }
        }

        // The note is stored whatever password was given, including null.
        if (equals(EXTRICATE) == true)
        {
            String note = "--- this field should be updated by the user ---"; //$NON-NLS-1$
            parameters.setParameter(keyName, note);
        }
        else if (equals(EDIT) == true)
        {
            // When the value must be filled every time, nothing is stored. The user is asked
            // again.
            if (mustBeFilledEveryTime == false)
            {
                // The clear password is re-encrypted under the encrypted name. The clear key
                // itself is not set.
                String encryptedName = SetupParameters.getEncryptedParameterName(keyName);
                String encryptedPassword = new I3Encrypt().encrypt(password);
                parameters.setParameter(encryptedName, encryptedPassword);
            }
        }
        else
        {
            if (password == null)
            {
                password = "--- this field should be updated by the user ---"; //$NON-NLS-1$
            }
            parameters.setParameter(keyName, password);
        }
    }
}
