/*
 * Returns the MD5 of a string's bytes in the platform charset as uppercase hex pairs joined by
 * dashes, or null when MD5 is unavailable.
 */
package app.core;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    public static String md5Dashed(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] messageDigest = digest.digest(s.getBytes());

            BigInteger number = new BigInteger(1, messageDigest);
            String md5 = number.toString(16);

            // BigInteger drops leading zeros, so the digits are padded back to 32.
            while (md5.length() < 32)
                md5 = "0" + md5;
            md5 = md5.toUpperCase();
            StringBuilder builder = new StringBuilder(md5);
            // Inserting from the right keeps earlier positions valid: 32 digits get dashes at 30,
            // 28 down to 2, giving 16 pairs and 47 characters.
            for (int i = md5.length() - 2; i > 0; i -= 2) {
                builder.insert(i, '-');
            }
            return builder.toString();

        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
