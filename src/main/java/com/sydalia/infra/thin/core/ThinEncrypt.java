package com.sydalia.infra.thin.core;

import com.sydalia.infra.encryption.methods.EncryptionMethodAesBuiltin;
import com.sydalia.infra.encryption.methods.EncryptionMethodAesKey;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.string.EnhancedString;

import java.security.SecureRandom;

/**
 * Encrypts the secrets of one thin-client package (the key store password, the trial
 * authentication) with the AES key kept in the package's own key file (etc/key.aes). The key file
 * holds the key and the initial vector as hex text; the encrypted values are hex text too.
 */
public class ThinEncrypt {
	private String m_keyFile;

	public ThinEncrypt(String keyFile) {
		m_keyFile = keyFile;
	}

	/**
	 * Writes a new random key over any key the file held, so values encrypted before can no
	 * longer be decrypted with it.
	 */
	public void generateKey() throws PssInternalException {
		byte[] key = new byte[EncryptionMethodAesBuiltin.KEY_LEN];
		new SecureRandom().nextBytes(key);
		new EnhancedFile(m_keyFile).createWithData(EnhancedString.fromHexBytes(key));
	}

	public String encrypt(String clear) throws PssInternalException {
		return getMethod().encrypt(clear);
	}

	public String decrypt(String encrypted) throws PssInternalException {
		return getMethod().decrypt(encrypted);
	}

	private EncryptionMethodAesKey getMethod() throws PssInternalException {
		String key = new EnhancedFile(m_keyFile).getAllData().trim();
		// Two hex characters per byte of key and initial vector.
		if (key.length() < EncryptionMethodAesBuiltin.KEY_LEN * 2) {
			throw new InfraException(null, "invalid key in file " + m_keyFile);
		}
		return new EncryptionMethodAesKey(key);
	}
}
