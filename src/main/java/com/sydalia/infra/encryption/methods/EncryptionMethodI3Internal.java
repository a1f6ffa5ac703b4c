/*
 * A reversible XOR scheme whose output uses only the characters '@' to 'O'. encrypt stores a
 * length byte, then the first two characters masked with ENCRYPT1 and ENCRYPT2, and masks each
 * later character with the byte three slots before it. Every byte is then written as two
 * characters.
 */
package com.sydalia.infra.encryption.methods;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class EncryptionMethodI3Internal extends EncryptionMethod
{

	private static final int 				ENCRYPT1 = 149;				// 0x95;
	private static final int 				ENCRYPT2 = 89;				// 0x59;

	/**
	 * 
	 * @throws   PssInternalException
	 */
	@Override
	public String  decrypt
	(
			String cipher
	)
	throws PssInternalException
	{
		int 		i, len;
		char []		c;
		char []		tar;
		
		// Two characters hold only the length byte. The only two-character output encrypt makes is
		// "IE", for an empty string.
		if (cipher.length() < 2)
			throw new InfraException(null, "invalid data to decrypt");
		if (cipher.length() == 2
				&&  !(cipher.equals("IE")))
			throw new InfraException(null, "invalid data to decrypt");
		
		c = new char[cipher.length() * 2 + 4];
		tar = new char[cipher.length() * 2  + 4];

		len = cipher.length() / 2;

		for (i = 0; i < len; i++)
		{
			c[i] = (char) ( ( ((cipher.charAt(i * 2) << 4) | ((cipher.charAt(i * 2 + 1)) & 0x0f)) ) & 0xff);

		}

		// len now indexes the last byte, which equals the clear length. The loop undoes encrypt's
		// c[i+1] = clear[i] ^ c[i-2].
		len--;
		for (i = len; i > 2; i--)
		{
			tar[i- 1] = (char) (c[i] ^  c[i - 3] );
		}

		tar[0] = (char) (c[1] ^ ENCRYPT1);

		tar[1] = (char) (c[2] ^ ENCRYPT2);

		tar[len] = 0;

		return new String(tar, 0 ,len);
	}

	@Override
	public String encrypt 
	(
			String clear
	)

	{
		int len;
		String		tar;
		int 		i;
		int 		temp1;
		char 		enc_l;
		char []		c;
		char []		tar_chars;

		len = clear.length();
		
		c = new char[len * 2 + 4];
		tar_chars = new char[len * 2 + 4];
		
		// Only low bytes of the length and of each character are kept, so characters above 0xFF do
		// not round-trip.
		enc_l = (char) ((len ) & 0xff);
		c[0] = (char) (enc_l ^ ENCRYPT1);
		
		if (len > 0)
		{
			temp1 = clear.charAt(0);
			temp1 ^= ENCRYPT1;
			c[1] = (char) (temp1 & 0xff);
		}else
		{
			c[1] = (char)ENCRYPT1;
		}
			
		if (len > 1){

			temp1 = clear.charAt(1);
			temp1 ^= ENCRYPT2;
			c[2] = (char) (temp1 & 0xff);
		}

		for (i = 2; i < len; i++)
		{
			temp1 = clear.charAt(i);
			temp1 ^= c[i - 2];

			c[i + 1] = (char) (temp1 & 0xff);
		}

		for (i = 0; i <= len; i++)
		{
			// Each byte becomes two characters, high nibble first, so len characters give
			// 2*(len+1) characters.
			tar_chars[i*2] = (char) (((c[i] >> 4) | 0x40) & 0xff);
			tar_chars[i*2+1] = (char) (((c[i] & 0xf) | 0x40) & 0xff);
		}
		
		tar_chars[i*2] = 0;
		
		tar = new String(tar_chars);
		return tar.trim();

	}

}
