/*
 * Decodes EncryptPassword output. Each character pair rebuilds one byte from two low nibbles, then
 * XOR steps undo the chaining, and the leading length byte is dropped.
 */
package com.sydalia.shared.passwordEncryption;

@Deprecated
public class DeEncryptPassword implements IPasswordEncryption {

    public static String deEncryptString(String src) {
        int i;
        int len;
        char[] chars = new char[src.length() * 2 + 4];
        char[] output = new char[chars.length];
        len = src.length() / 2;
        for (i = 0; i < len; i++) {
            int k1 = src.charAt(2 * i);
            k1 <<= 4;
            k1 |= (src.charAt(2 * i + 1) & 0x0F);
            k1 &= 0xFF;
            chars[i] = (char) k1;
        }
        // Encryption chained each later character with the byte two places back, which sits three
        // slots back here.
        for (i = len - 1; i > 2; i--) {
            output[i - 1] = (char) (chars[i] ^ chars[i - 3]);
        }
        output[0] = (char) (chars[1] ^ ENCRYPT1);
        output[1] = (char) (chars[2] ^ ENCRYPT2);
        output[len - 1] = 0;
        return new String(output, 0, len - 1);
    }

}
