/*
 * Reads one value from QuickRegistry under the "registry/" prefix and decrypts it with I3Encrypt.
 * perform returns null when either step throws, after printing the message to standard output.
 */
package com.sydalia.infra.registry.core;

import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.registry.QuickRegistry;

public class RegistryDecrypt 
{
	String answer = null;
	String decAnswer = null;
	String path = null;
	
	public RegistryDecrypt(String _path)
	 {
		path=_path;
	 }
	
	public String perform () throws Exception
	{
		// reads the encrypted registry value and decrypts it
		try
		{
			 answer = QuickRegistry.getValue("registry/" + path);
			 decAnswer= new I3Encrypt().decrypt(answer);
		 }
		catch (Exception e)
		{
			System.out.println("Error : " +e.getMessage());
		}
		return decAnswer;	 
		 
	}

}
