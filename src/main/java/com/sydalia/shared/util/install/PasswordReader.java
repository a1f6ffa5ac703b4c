/*
 * Reads a password line from standard input while an Eraser thread runs, and can repeat the
 * two-entry prompt until the entries match, printing a message after each mismatch.
 */
package com.sydalia.shared.util.install;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PasswordReader
{
	public static String readPassword(String prompt)
	{
		System.out.print(prompt);
		// The Eraser thread runs only while the line is read, and is interrupted right after
		// readLine returns.
		Eraser eraser = new Eraser(System.out);
		eraser.start();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String password = "";
		try
		{
			// readLine gives null at end of input, while an IOException keeps the empty string.
			password = in.readLine();
		} catch (IOException e)
		{
		}

		eraser.interrupt();
		try
		{
			// give the eraser time to stop
			Thread.sleep(100);
		} catch (InterruptedException e)
		{
		}
		return password;
	}

	public static String readAndVerifyPassword(String prompt, String retypePrompt, String differMessage)
	{
		String password = null;
		String retypePassword = null;

		boolean samePasswords = false;
		while (!samePasswords)
		{
			password = readPassword(prompt);
			// Returning on a null first entry stops the loop once input has ended.
			if (password == null)
			{
				return null;
			}
			retypePassword = readPassword(retypePrompt);
			if (password.equals(retypePassword))
			{
				samePasswords = true;
			}
			else
			{
				System.out.println(differMessage);
			}
		}
		return password;
	}
	
	public static void main(String[] args)
	{
		System.out.println(readAndVerifyPassword("Enter password: ", "Retype password: ", "Passwords differ!"));
	}

}
