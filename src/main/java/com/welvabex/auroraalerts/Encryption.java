/*
 * Reversibly scrambles strings with a key. encrypt XORs each character with the key, then
 * Base64-encodes the result. decrypt Base64-decodes first and then applies the same XOR, because
 * XOR with the same key restores each character.
 */
package com.welvabex.auroraalerts;

import android.util.Base64;

import javax.annotation.Nonnull;

/**
 * <p> Two methods for encryption. </p>
 * These 2 methods "encrypt" and "decrypt" a string using a key (another string).
 */

final class Encryption {

    @Nonnull
    static String decrypt(@Nonnull String string, @Nonnull String key) {
        string = new String(Base64.decode(string, Base64.DEFAULT));
        return xor(string, key);
    }

    @Nonnull
    static String encrypt(@Nonnull String string, @Nonnull String key) {
        return new String(Base64.encode(xor(string, key).getBytes(), Base64.DEFAULT));
    }

    @Nonnull
    private static String xor(@Nonnull String string, @Nonnull String key) {
        char[] value = string.toCharArray();
        int lenValue = value.length;
        char[] onStart = key.toCharArray();
        int lenKey = onStart.length;
        char[] newChar = new char[lenValue];
        for (int i = 0; i < lenValue; i++) {
            // The key repeats through i % lenKey, so with a 3-character key the fourth character
            // uses key index 0. The output is always as long as the input.
            newChar[i] = (char) (value[i] ^ onStart[i % lenKey]);
        }
        return new String(newChar);
    }
}
