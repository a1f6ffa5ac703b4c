/*
 * Turns any failure caught during encryption or decryption into a thrown exception, telling apart
 * a runtime too old for AES from other errors. Handlers call verifyPasswordSupported or
 * verifyCommunicationSupported from their catch blocks. Both delegate to verifySupported, which
 * never returns normally, so code after such a call is not reached.
 */
package com.sydalia.infra.encryption;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.jre.JreVersion;

public class EncryptionNotSupportedException extends InfraException
{
	/**
	 * Private, so instances come only from verifySupported.
	 */
	private EncryptionNotSupportedException(Throwable e, String message)
	{
		super(e, message);
		return;
	}
	
/**
 * @throws   PssInternalException
 */
	public static void  verifyPasswordSupported
	(
		Throwable		e
	)
	throws PssInternalException
	{
		String message = 	"Use CLI to revert to XOR based encryption. See i3 installation guide document for more details.";

		verifySupported(e, message);
		return;
	}
	
/**
 * @throws   PssInternalException
 */
	public static void  verifyCommunicationSupported
	(
		Throwable		e
	)
	throws PssInternalException
	{
		String message = 	"Use CLI to revert to XOR based communication encrpytion. Notice that you will need" +
							" to manually copy infra/listener/etc/crypt folder from i3 FocalPoint server to " +
							"this server after reverting to XOR based communication encrpytion. See i3 " + 
							"installation guide document for more details.";
		
		verifySupported(e, message);
		
		return;
	}	
	
	/**
	 * Always throws. It throws EncryptionNotSupportedException when JreVersion reports a runtime
	 * below 1.4.2, and a plain InfraException otherwise; either way the caught Throwable becomes
	 * the cause.
	 */
	private static void  verifySupported
	(
		Throwable		e,
		String 			message
	)
	throws PssInternalException
	{
		
		JreVersion version = new JreVersion();

		if (!version.is142OrHigher())
		{
			String errorDescription = "AES encryption failed. This might have been caused due to enabling AES encryption on JVM version lower than 1.4.2. Current JVM version is (" + version + ").";
			
			throw new EncryptionNotSupportedException(e, errorDescription);
		}
		
		throw new InfraException(e, "error in encryption");
	}
}
