/*
 * Turns a hexadecimal string into bytes, two digits per byte, with hexToInt giving each digit's
 * value.
 */
package com.sydalia.shared.util;

import java.io.IOException;
import java.io.StringReader;

/**
 * @deprecated this file is deprecated.
 *
 */
@Deprecated
public class VarbinaryUtil
{
    public static byte[] convertHexStringToByteArray(String hexString)
    {
        byte[] invalidByteArray = new byte[0];

        // An empty string gives an empty array, and an odd length gets a leading 0, so ABC becomes
        // 0ABC and yields two bytes.
        if (hexString.length() == 0)
            return invalidByteArray;
        else if ((hexString.length() % 2) == 1)
            hexString = "0" + hexString;

        StringReader sr = new StringReader(hexString);
        int byteArrayLength = hexString.length() / 2;
        byte[] byteArray = new byte[byteArrayLength];

        for (int i = 0; i < byteArrayLength; i++)
        {
            try
            {
                // High digit first: 1F gives 1*16 + 15 = 31.
                byteArray[i] = (byte) (hexToInt((byte) sr.read()) * 16 + hexToInt((byte) sr.read()));
            }
            catch (IOException e)
            {
            }
        }
        return byteArray;
    }

    public static int hexToInt(byte b)
    {
        int i = b - '0';

        // After subtracting '0', uppercase letters sit 7 above their value, e.g. F is 22 and
        // becomes 15.
        if (i > 10)
        {
            i = i - 7;
        }
        return i;
    }
}
