/*
 * Reads the value at "registry/" plus the path from QuickRegistry and decrypts it with I3Encrypt.
 * perform prints any exception's message and returns decAnswer, which is null when the first call
 * fails.
 */
package com.sydalia.infra.registry.regService;

import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.encryption.I3Encrypt;

public class RegistryDecrypt
{
	String answer = null;
	String decAnswer = null;
	String path = null;

	public RegistryDecrypt(String _path)
	{
		path = _path;
	}

	public String perform() throws Exception
	{
		try
		{
			answer = QuickRegistry.getValue("registry/" + path);
			decAnswer = new I3Encrypt().decrypt(answer);
		}
		catch (Exception e)
		{
			System.out.println("Error : " + e.getMessage());
		}
		return decAnswer;
	}
}
