package com.sydalia.infra.registry.regService;

import com.sydalia.infra.encryption.methods.EncryptionMethodI3Internal;
import com.sydalia.shared.exception.ExceptionHandler;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Iterator;

import org.jdom.Element;

/**
 * Returns a branch like a plain get. Leaf passwords are re-encrypted from I3Encrypt to
 * EncryptionMethodI3Internal.
 */
public class RegGetEncryptedBranchRequestType extends RegGetRequestType
{

	public RegGetEncryptedBranchRequestType(String _requestID, String _path) {
		super(_requestID, _path);
	}

	public Element execute() throws PssInternalException
	{
		Element res = null;
		
		// Passwords in the returned branch are re-encrypted with a different method.
		
		// Get the data from the registry like we normally would.
		RegistryGet registryGet = new RegistryGet(this);
		res = registryGet.execute();
		
		if (res == null)
		{
			throw new InfraException(null, "Registry data not found.");
		}
		
		
		// Loop through the elements to update them.
		String path = this.getPath();
		try {
			// One password that fails to decrypt turns the whole answer into an XML error element
			// instead of the branch.
			updatePasswords( res, path );
		} catch (PssInternalException e) {
			return ExceptionHandler.logAndReturnXmlError( e, RegistryLogger.getLogger() );
		}
		
		return res;
	}

	
	/**
	 * Returns true if any password in the subtree was rewritten. Only leaf elements whose
	 * lowercased name contains "password" count, so "DbPassword" matches. Empty text is left as
	 * is.
	 */
	private boolean updatePasswords( Element current, String path ) throws PssInternalException {
		
		// Is this element a password?
		boolean isPassword = false;
		if (current.getChildren().size() == 0) {
			String tagName = EnhancedString.lower(current.getName());
			if (tagName.indexOf("password") != -1) {
				isPassword = true;
			}
		}
		
		
		// If so, update it.
		if (isPassword) {
			String password = current.getText();
			if (password != null && password.length() > 0) {
				// Update it.
				String oldEncrypt = updatePassword(password, path);
				current.setText(oldEncrypt);
				return true;
			}
		} else {
			// If not, does it have children?
			boolean updated = false;
			Iterator<?> childrens = current.getChildren().iterator();
			while (childrens.hasNext()) {
				// If it has children, updatePasswords() each of those.
				Element child = (Element)childrens.next();
				// Every child is visited; a true result does not stop the loop. The path grows per
				// level for the error message.
				if (updatePasswords(child, path+"/"+child.getName())) {
					updated = true;
				}
			}
			return updated;
		}
		
		return false;
	}
	
	
	
	private String updatePassword( String password, String path ) throws PssInternalException {
		
		// Decrypt it.
		try {
			String clear = new I3Encrypt().decrypt( password );
			
			// re-encrypt it.
			return new EncryptionMethodI3Internal().encrypt(clear);
			
		} catch (InfraException e) {
			// The path in the message points to the failing element.
			throw new InfraException( e, "Unable to decrypt password at "+path+"" );
		}
	}
}
