/*
 * Derives a fixed-length restore token from an installation id, a product id and a purchase token,
 * after checking all three. The purchase token is hashed with SHA-256 and written as lowercase
 * hex. That hex goes into a JSON array after a version tag, the installation and the product. The
 * array's JSON text is hashed again, and the digest is packed six bits per character. The same
 * inputs always give the same token. Both digests go through the shared sha256 helper.
 */
package app.aurora;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;

public abstract class BillingTokens {
    /**
     * Only these product ids pass the check in encodeRestoreToken. Any other id is rejected before
     * hashing.
     */
    public static final HashSet<String> PRO_PRODUCT_IDS = new HashSet<String>(Arrays.asList("com.example.auroraalerts.all", "com.example.auroraalerts.ovation", "com.example.auroraalerts.kp", "com.example.auroraalerts.solar", "com.example.auroraalerts.unlock27", "aurora_pro"));
    public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    public static final char[] BASE64_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    /**
     * Hashes the UTF-8 bytes of the string. The checked lookup failure is rethrown as an unchecked
     * IllegalStateException, so callers need no try block.
     */
    public static byte[] sha256(final String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        }
        catch (final NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 unavailable");
        }
    }

    // Unpadded URL-safe base64 of the SHA-256 over a JSON array holding the installation, product and hashed purchase token.
    public static String encodeRestoreToken(final String installationId, final String productId, final String purchaseToken) {
        // The id must be lowercase hex in UUID layout, with version digit 4 and a variant digit of
        // 8, 9, a or b. Uppercase ids fail.
        if (!installationId.matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")) {
            throw new IllegalArgumentException("Invalid billing installation");
        }
        // The purchase token must hold 1 to 8192 characters.
        if (!BillingTokens.PRO_PRODUCT_IDS.contains(productId) || purchaseToken == null || purchaseToken.isEmpty() || purchaseToken.length() > 8192) {
            throw new IllegalArgumentException("Invalid purchase");
        }
        for (int i = 0; i < purchaseToken.length(); ++i) {
            final char ch = purchaseToken.charAt(i);
            // Only characters from '!' to '~' pass. Space, control characters, DEL and all
            // non-ASCII are rejected.
            if (ch <= ' ' || ch >= '\u007f') {
                throw new IllegalArgumentException("Invalid purchase");
            }
        }
        final JSONArray payload = new JSONArray().put("aurora-billing-restore-v1").put(installationId).put(productId);
        final byte[] purchaseDigest = sha256(purchaseToken);
        final StringBuilder sb = new StringBuilder(purchaseDigest.length * 2);
        for (final byte b : purchaseDigest) {
            // The mask stops sign extension. For example, byte -1 becomes 0xFF, which gives "f"
            // from this line and "f" from the next.
            sb.append(BillingTokens.HEX_DIGITS[(b & 0xFF) >>> 4]);
            sb.append(BillingTokens.HEX_DIGITS[b & 0xF]);
        }
        // The hex digest becomes the fourth array element. Changing the element order or the
        // version tag changes every token.
        final byte[] tokenDigest = sha256(payload.put(sb.toString()).toString());
        final StringBuilder sb2 = new StringBuilder((tokenDigest.length * 8 + 5) / 6);
        int n = 0;
        int n2 = 0;
        for (final byte b2 : tokenDigest) {
            // Bits collect in n and old bits shift off the int. Only the lowest n2 bits are read,
            // and n2 stays below 14, so the lost bits never matter.
            n = ((n << 8) | (b2 & 0xFF));
            n2 += 8;
            while (n2 >= 6) {
                n2 -= 6;
                sb2.append(BillingTokens.BASE64_ALPHABET[n >>> n2 & 0x3F]);
            }
        }
        // A 32-byte digest gives 256 bits, which is 42 full characters plus 4 bits. Those 4 bits
        // are shifted left by 2 and zero-filled into a 43rd character, with no '=' padding.
        if (n2 > 0) {
            sb2.append(BillingTokens.BASE64_ALPHABET[n << 6 - n2 & 0x3F]);
        }
        return sb2.toString();
    }
}
