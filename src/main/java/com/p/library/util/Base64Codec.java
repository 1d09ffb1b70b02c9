/*
 * Converts byte arrays to standard Base64 text and back, using lookup tables built once in the
 * static initialiser. Encoding handles full 3-byte groups, then pads a trailing 1 or 2 bytes with
 * '='. Decoding first removes whitespace in place, then requires the remaining length to be a
 * multiple of 4. It checks every character against the decode table and treats only the last block
 * as possibly padded. Decoding returns null on any malformed input, not an exception.
 */
package com.p.library.util;

/**
 * Base64编码/解码工具类，用于字节数组和字符串的Base64相互转换
 *
 */
public final class Base64Codec {
    /**
     * Decoding table.
     */
    private static byte[] decodeTable = new byte[128];

    /**
     * Encoding table.
     */
    private static char[] encodeTable = new char[64];

    /**
     * Padding character.
     */
    private static char padChar = '=';

    // Static initialiser for decoding and encoding tables.
    static {

        // Fill decoding table with invalid data (including - and _,
        // which are invalid)
        for (int i = 0; i < 128; ++i) {
            // -1 marks a character as outside the alphabet; isBase64Char relies on this sentinel.
            decodeTable[i] = -1;
        }

        // Create decoding table
        for (int i = 'Z'; i >= 'A'; --i) {
            // 'A'..'Z' map to 0..25, so 'Q' decodes to 16.
            decodeTable[i] = (byte) (i - 'A');
        }

        for (int i = 'z'; i >= 'a'; --i) {
            decodeTable[i] = (byte) (i - 'a' + 26);
        }

        for (int i = '9'; i >= '0'; --i) {
            decodeTable[i] = (byte) (i - '0' + 52);
        }

        // Only '+' and '/' are accepted as the last two symbols, so URL-safe '-' and '_' stay
        // invalid.
        decodeTable['+'] = 62;
        decodeTable['/'] = 63;

        // Create encoding table
        for (int i = 0; i <= 25; ++i) {
            encodeTable[i] = (char) ('A' + i);
        }

        for (int i = 26, k = 0; i <= 51; ++i, ++k) {
            encodeTable[i] = (char) ('a' + k);
        }

        for (int i = 52, k = 0; i <= 61; ++i, ++k) {
            encodeTable[i] = (char) ('0' + k);
        }

        encodeTable[62] = '+';
        encodeTable[63] = '/';
    }

    private static boolean isWhitespace(char c) {
        return (c == ' ' || c == '\r' || c == '\n' || c == '\t');
    }

    private static boolean isPadChar(char c) {
        return c == padChar;
    }

    private static boolean isBase64Char(char c) {
        // The c < 128 check keeps characters beyond the table from indexing out of bounds.
        return (c < 128 && decodeTable[c] != -1);
    }

    /**
     * Compacts non-whitespace characters to the front of the same array and returns their count;
     * anything past that count is left over and must not be read.
     */
    private static int stripWhitespace(char[] data) {
        if (data == null) {
            return 0;
        }

        int size = 0;
        int len = data.length;

        for (int i = 0; i < len; ++i) {
            if (isWhitespace(data[i]) == false) {
                data[size++] = data[i];
            }
        }

        return size;
    }

    /**
     * 将字节数组编码成Base64字符串
     *
     * @param data 待编码的字节数组
     * @return Base64编码字符串
     */
    public static String encode(byte[] data) {
        char[] out;

        if (data == null) {
            return null;
        }

        // Works in bits: the remainder mod 24 is 0, 8 or 16, meaning 0, 1 or 2 leftover bytes.
        int len = data.length * 8;

        if (len == 0) {
            return "";
        }

        int mode = len % 24;
        int modulus = len / 24;
        // Any leftover bytes take one more full 4-character padded group, so 1 byte gives 4 chars
        // and 4 bytes give 8.
        if (mode != 0) {
            out = new char[(modulus + 1) * 4];
        } else {
            out = new char[modulus * 4];
        }

        int index = 0;
        int outIndex = 0;

        byte aByte;
        byte bByte;
        byte cByte;

        int val1;
        int val2;
        int val3;

        // 3 byte encoding iterations
        for (int i = 0; i < modulus; i++) {
            aByte = data[index++];
            bByte = data[index++];
            cByte = data[index++];

            val1 = (aByte & 0x3);//last 2 bits
            val2 = (bByte & 0xF);//last 4 bits
            val3 = (cByte & 0x3F);//last 6 bits

            // Java shifts negative bytes with sign extension, so the XOR clears the copied sign
            // bits; for 0xFF, -1 >> 2 is still -1 and XOR 0xC0 leaves 0x3F, index 63.
            aByte = (((aByte & 0x80) == 0) ? (byte) (aByte >> 2) : (byte) ((aByte >> 2) ^ 0xC0));// first 6 bits
            bByte = (((bByte & 0x80) == 0) ? (byte) (bByte >> 4) : (byte) ((bByte >> 4) ^ 0xF0));// first 4 bits
            cByte = (((cByte & 0x80) == 0) ? (byte) (cByte >> 6) : (byte) ((cByte >> 6) ^ 0xFC));// first 2 bits
            out[outIndex++] = encodeTable[aByte];
            // The second symbol joins the top 4 bits of the second byte with the low 2 bits of the
            // first byte moved up by 4.
            out[outIndex++] = encodeTable[(bByte | (val1 << 4))];
            out[outIndex++] = encodeTable[(cByte | (val2 << 2))];
            out[outIndex++] = encodeTable[val3];
        }

        // trailing 1 or 2 bytes, padded
        if (mode == 8) {
            aByte = data[index];
            val1 = (aByte & 0x3);//last 2 bits
            aByte = (((aByte & 0x80) == 0) ? (byte) (aByte >> 2) : (byte) ((aByte >> 2) ^ 0xC0));// first 6 bits
            out[outIndex++] = encodeTable[aByte];
            out[outIndex++] = encodeTable[val1 << 4];
            out[outIndex++] = padChar;
            out[outIndex++] = padChar;
        } else if (mode == 16) {
            aByte = data[index];
            bByte = data[index + 1];

            val1 = (aByte & 0x3);//last 2 bits
            val2 = (bByte & 0xF);//last 4 bits

            aByte = (((aByte & 0x80) == 0) ? (byte) (aByte >> 2) : (byte) ((aByte >> 2) ^ 0xC0));// first 6 bits
            bByte = (((bByte & 0x80) == 0) ? (byte) (bByte >> 4) : (byte) ((bByte >> 4) ^ 0xF0));// first 4 bits
            out[outIndex++] = encodeTable[aByte];
            out[outIndex++] = encodeTable[(bByte | (val1 << 4))];
            out[outIndex++] = encodeTable[(val2 << 2)];
            out[outIndex++] = padChar;
        }

        return new String(out);
    }

    /**
     * Decode a Base64 String into bytes.
     *
     * @param encoded the encoded Base64 String
     * @return decoded bytes, or null if the input is malformed
     */
    public static byte[] decode(String encoded) {
        byte[] out;
        byte[] result;
        char[] data;
        char aChar;
        char bChar;
        char cChar;
        char dChar;
        byte aByte;
        byte bByte;
        byte cByte;
        byte dByte;
        int size;
        int blocks;
        int index = 0;
        int charIndex = 0;
        int i;

        if (encoded == null) {
            return null;
        }

        data = encoded.toCharArray();
        size = stripWhitespace(data);

        // Checked after whitespace removal, so line-wrapped input is accepted as long as the
        // remaining count is a multiple of 4.
        if (size % 4 != 0) {
            // malformed data, should be divisible by 4
            return null;
        }

        blocks = size / 4;

        if (blocks == 0) {
            return new byte[0];
        }

        // Sized for full blocks; padded endings copy into a shorter result array below.
        out = new byte[blocks * 3];

        // decode every block except the last one
        for (i = 0; i < blocks - 1; i++) {
            aChar = data[index++];
            if (!isBase64Char(aChar)) {
                return null;
            }

            bChar = data[index++];
            if (!isBase64Char(bChar)) {
                return null;
            }

            cChar = data[index++];
            if (!isBase64Char(cChar)) {
                return null;
            }

            dChar = data[index++];
            if (!isBase64Char(dChar)) {
                return null;
            }

            aByte = decodeTable[aChar];
            bByte = decodeTable[bChar];
            cByte = decodeTable[cChar];
            dByte = decodeTable[dChar];

            // Table values are 0..63 and never negative, so the right shifts cannot bring in sign
            // bits; casting to byte drops the bits shifted above bit 7.
            out[charIndex++] = (byte) ((aByte << 2) | (bByte >> 4));
            out[charIndex++] = (byte) (((bByte & 0xF) << 4) | ((cByte >> 2) & 0xF));
            out[charIndex++] = (byte) ((cByte << 6) | dByte);
        }

        // last block, may contain padding
        aChar = data[index++];
        if (!isBase64Char(aChar)) {
            return null;
        }

        bChar = data[index++];
        if (!isBase64Char(bChar)) {
            return null;
        }

        aByte = decodeTable[aChar];// 第一个字节
        bByte = decodeTable[bChar];// 第2个字节

        cChar = data[index++];
        dChar = data[index++];

        // After the loop, i equals blocks - 1 and charIndex equals i * 3, which the padded
        // branches use as the copy length and write position.
        if (isBase64Char(cChar) && isBase64Char(dChar)) {
            // 3字节数据
            cByte = decodeTable[cChar];
            dByte = decodeTable[dChar];
            out[charIndex++] = (byte) ((aByte << 2) | (bByte >> 4));
            out[charIndex++] = (byte) (((bByte & 0xF) << 4) | ((cByte >> 2) & 0xF));
            out[charIndex++] = (byte) ((cByte << 6) | dByte);
            return out;
        }

        // Two pads mean one byte: "QQ==" has a = b = 16, so (16 << 2) | (16 >> 4) = 65, 'A'.
        // Nonzero low bits in the second symbol would be data the encoder never writes, so they
        // are rejected.
        if (isPadChar(cChar) && isPadChar(dChar)) {
            if ((bByte & 0xF) != 0) {// last 4 bits should be zero
                return null;
            }

            result = new byte[i * 3 + 1];
            System.arraycopy(out, 0, result, 0, i * 3);
            // 单字节
            result[charIndex] = (byte) ((aByte << 2) | (bByte >> 4));
            return result;
        }

        // One pad means two bytes, and the low 2 bits of the third symbol must be zero for the
        // same reason.
        if (!isPadChar(cChar) && isPadChar(dChar)) {
            cByte = decodeTable[cChar];
            if ((cByte & 0x3) != 0) {// last 2 bits should be zero
                return null;
            }

            result = new byte[i * 3 + 2];
            System.arraycopy(out, 0, result, 0, i * 3);
            // 双字节
            result[charIndex] = (byte) ((aByte << 2) | (bByte >> 4));
            result[charIndex + 1] = (byte) (((bByte & 0xF) << 4) | ((cByte >> 2) & 0xF));
            return result;
        }

        // Any other ending, such as a pad followed by a data character, is treated as malformed.
        return null;
    }
}
