/*
 * Encodes a string by XORing its first two characters with fixed keys and each later one with the
 * byte two places back. It then writes a length byte and those bytes as two characters each.
 */
package com.sydalia.shared.passwordEncryption;

@Deprecated
public class EncryptPassword implements IPasswordEncryption {

    public static String encryptString(String src) {
        int len = src.length();
        // Only the low 8 bits of the length survive, so a 300-character input records 44.
        char enc_l = (char) (len & 0xFF);
        char[] chars = new char[(2 * len) + 4];
        char[] output = new char[chars.length];
        chars[0] = (char) (enc_l ^ ENCRYPT1);
        if (len > 0) {
            int temp = src.charAt(0);
            temp ^= ENCRYPT1;
            chars[1] = (char) (temp & 0xFF);
        } else {
            chars[1] = (ENCRYPT1 & 0xFF);
        }
        if (len > 1) {
            int temp = src.charAt(1);
            temp ^= ENCRYPT2;
            chars[2] = (char) (temp & 0xFF);
        }
        // Remaining characters are chained with the encrypted value two positions back
        for (int i = 2; i < len; i++) {
            int temp = src.charAt(i);
            temp ^= chars[i - 2];
            chars[i + 1] = (char) (temp & 0xFF);
        }
        // Each encrypted byte becomes two printable characters, one per nibble
        int i;
        for (i = 0; i <= len; i++) {
            output[i * 2] = (char) ((chars[i] >> 4 | 0x40) & 0xFF);
            output[i * 2 + 1] = (char) (((chars[i] & 0x0F) | 0x40) & 0xFF);
        }
        // trim removes the zero padding in the unused tail, leaving 2*(len+1) characters, for
        // example 10 for a 4-character input.
        output[i * 2] = 0;
        return (new String(output)).trim();
    }
}
