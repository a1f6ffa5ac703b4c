package com.sydalia.shared.util.encryption;

import com.sydalia.infra.encryption.EncryptionSettings;
import com.sydalia.infra.encryption.handlers.EncryptionHandler;
import com.sydalia.infra.encryption.handlers.FactoryEncryptionHandler;
import com.sydalia.infra.encryption.methods.EncryptionMethodI3Internal;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

/**
 * encrypt picks its method from the current settings, while decrypt hands the encrypted text
 * itself to the factory to pick one, so decryption does not follow the current setting.
 */
public class I3Encrypt {

	/**
	 * encrypt the whole string using the default encryption method
	 */
	public String encrypt(String beforeEncryption)
			throws PssInternalException {

		String method = new EncryptionSettings().getCurrentEncryption();
		FactoryEncryptionHandler factory = new FactoryEncryptionHandler();
		// A failure in the factory happens outside the try and propagates unwrapped.
		EncryptionHandler handler = factory.produceHandler(method);

		try {
			return handler.encrypt(beforeEncryption);
		} catch (Exception e) {
			throw new InfraException(e, "error in encrypt");
		}
	}

	/**
	 * decrypt the whole string using the encryption method mentioned in the
	 * string
	 */
	public String decrypt(String beforeDecryption) throws PssInternalException {

		// Null and empty input are rejected before the factory sees them; encrypt has no such
		// check.
		if ((beforeDecryption == null) || (beforeDecryption.length() == 0)) {
			throw new InfraException(null, "invalid password for decrypt");
		}

		FactoryEncryptionHandler factory = new FactoryEncryptionHandler();
		EncryptionHandler handler = factory.produceHandler(beforeDecryption);

		try {
			return handler.decrypt(beforeDecryption);
		} catch (Exception e) {
			throw new InfraException(e, "error in decrypt");
		}
	}

	/**
	 * encrypt the whole string using the internal method (i3)
	 */
	public String encryptI3Internal(String beforeEncryption)
			throws PssInternalException {

		return new EncryptionMethodI3Internal().encrypt(beforeEncryption);

	}

	/**
	 * decrypt the whole string using the internal method (i3)
	 */
	public String decryptI3Internal(String beforeDecryption)
			throws PssInternalException {

		return new EncryptionMethodI3Internal().decrypt(beforeDecryption);

	}
}
