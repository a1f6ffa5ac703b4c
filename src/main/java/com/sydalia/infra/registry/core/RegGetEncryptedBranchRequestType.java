/*
 * Fetches a registry branch through RegistryGet, as a plain get would. It then walks the returned
 * tree and rewrites every non-empty leaf whose lower-cased name contains "password": the value is
 * decrypted with I3Encrypt and encrypted again with encryptI3Internal. The path passed down the
 * recursion is used only to name the failing element in the error message. If re-encryption fails,
 * execute returns a logged XML error element instead of the tree, which by then may have been
 * partly rewritten in place.
 */
package com.sydalia.infra.registry.core;

import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.exception.ExceptionHandler;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Iterator;

import org.jdom.Element;

public class RegGetEncryptedBranchRequestType extends RegGetRequestType
{

    public RegGetEncryptedBranchRequestType(String _requestID, String _path)
    {
        super(_requestID, _path);
    }

    @Override
    public Element execute() throws PssInternalException
    {
        Element res = null;
        RegistryGet registryGet = new RegistryGet(this, getVersion());
        res = registryGet.execute();
        if (res == null)
        {
            // A null result from RegistryGet is treated as an error, not as an empty branch.
            throw new InfraException(null, "Registry data not found.");
        }
        String path = getPath();

        try
        {
            // Rewrites res in place; the boolean result is not needed here.
            updatePasswords(res, path);
        }
        catch (PssInternalException e)
        {
            return ExceptionHandler.logAndReturnXmlError(e, RegistryLogger.getLogger());
        }

        return res;
    }

    /**
     * Re-encrypts the text of every leaf element whose name contains "password", recursively.
     * @param current
     * @param path
     * @return true if any password was updated
     * @throws PssInternalException
     */
    private boolean updatePasswords(Element current, String path) throws PssInternalException
    {
        // Only leaves are candidates, so an element with children is never rewritten itself, even
        // when its name contains password. A password leaf with empty text falls through and
        // reports false.
        if (current.getChildren().size() == 0)
        {
            String tagName = EnhancedString.lower(current.getName());

            if (tagName.indexOf("password") != -1)
            {
                String password = current.getText();

                if (password != null && password.length() > 0)
                {
                    String oldEncrypt = updatePassword(password, path);
                    current.setText(oldEncrypt);

                    return true;
                }
            }
        }

        boolean updated = false;

        for (Iterator<?> childrens = current.getChildren().iterator(); childrens.hasNext();)
        {
            Element child = (Element) childrens.next();

            // Example: from path a, child b is visited with path a/b. Every child is visited, and
            // updated stays true once any subtree reports a change.
            if (updatePasswords(child, path + "/" + child.getName()))
            {
                updated = true;
            }
        }

        return updated;
    }

    private String updatePassword(String password, String path) throws PssInternalException
    {
        String clear = null;
        String oldEncrypt = null;

        try
        {
        	// decrypt the stored value and encrypt it again with the internal I3 scheme
            clear = new I3Encrypt().decrypt(password);
            oldEncrypt = new I3Encrypt().encryptI3Internal(clear);
        }
        catch (InfraException e)
        {
            // Rethrows the decrypt failure with the element path in the message, for example
            // a/b/password.
            throw new InfraException(e, "Unable to decrypt password at " + path);
        }

        return oldEncrypt;
    }
}
