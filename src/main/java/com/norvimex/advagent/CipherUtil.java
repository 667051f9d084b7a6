/*
 * Reads one line of text, encrypts it with DES in ECB mode under an 8-byte key parsed from a hex
 * string, and Base64-encodes the ciphertext. main prints the result and writes it to a file;
 * encryptTDes gets its key through getBytesKey and parseHexaStringToHexa.
 */
package com.norvimex.advagent;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtil {

    public static void main(String[] args) {

        String outFileName = "encrypted.txt";

        System.out.println("Enter text to encrypt, then press enter");
        // System.console() returns null when input is redirected, so a Scanner on standard input
        // reads the line instead.
        String enteredPassw = System.console() != null ? System.console().readLine()
                : new java.util.Scanner(System.in).nextLine();

        String result = "";
        try {

            result = new CipherUtil().encryptTDes(enteredPassw);

            // Replaces any existing file; writeBytes keeps only the low byte of each char, which
            // loses nothing since Base64 output is ASCII.
            DataOutputStream out = new DataOutputStream(new FileOutputStream(outFileName));
            out.writeBytes(result + "\n");
            out.close();

            System.out.println("encrypted text: " + result);
            System.out.println("saved encrypted text into file '" + outFileName + "' ");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public byte[] getBytesKey() throws Exception {
        String value = "00 00 00 00 00 00 00 00";// placeholder: 8 key bytes as hex pairs
        return parseHexaStringToHexa(value.toUpperCase());
    }

    public byte[] parseHexaStringToHexa(String hexaString) throws Exception {
        if (hexaString == null) {
            return new byte[0];
        }

        // Whitespace is removed before the length check, so "0A 1b" becomes "0A1b" and yields two
        // bytes.
        hexaString = hexaString.replaceAll("\\s", "");

        // Check For Invalid Hexas Formats
        if (hexaString.length() % 2 != 0) {
            throw new Exception(
                    "Hexa string has invalid format. Invalid lenght, it is not even");
        }

        final int len = hexaString.length();
        final byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // The first digit is the high nibble: for "1B", 1 shifted left by 4 is 16, plus 11
            // gives 27 (0x1B).
            int i1 = Character.digit(hexaString.charAt(i), 16) << 4;
            int i2 = Character.digit(hexaString.charAt(i + 1), 16);
            data[i / 2] = (byte) (i1 + i2);
        }
        return data;
    }

    public String encryptTDes(String strToEncript) throws Exception {

        SecretKey myDesKey = new SecretKeySpec(getBytesKey(), "DES");

        Cipher desCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        desCipher.init(Cipher.ENCRYPT_MODE, myDesKey);

        // getBytes uses the platform default charset, so the bytes for non-ASCII input depend on
        // the JVM's settings.
        byte[] text = strToEncript.getBytes();

        // PKCS5 padding always adds 1 to 8 bytes to reach a multiple of 8: 5 input bytes give 8
        // bytes of ciphertext, and 8 give 16.
        byte[] textEncrypted = desCipher.doFinal(text);

        byte[] encryptedValue = Base64.getEncoder().encode(textEncrypted);

        return new String(encryptedValue);
    }
}
