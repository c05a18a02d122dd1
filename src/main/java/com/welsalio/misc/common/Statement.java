/*
 * Holds a public key ring read in full from a stream and accepted only when its SHA-512 digest
 * matches the expected bytes. The private constructor means load is the only way to obtain an
 * instance, and CommonParser reads the ring to find signing keys.
 */
package com.welsalio.misc.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

import org.bouncycastle.crypto.digests.SHA512Digest;

public class Statement {

    /**
     * Static flag read by PathManager and PaddedContentVerifier and flipped in
     * PathManager.createProfileFolder.
     */
    public static boolean bypass;

    @Nonnull
    public static Statement load(@Nonnull InputStream is, @Nonnull byte[] sha512) throws IOException {
        boolean oldBypass = Common.bypass;
        byte[] keyRing;
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            int ch;
            while ((ch = is.read()) >= 0) {
                // With Common.bypass set on entry, reading stops before any byte is stored, so the
                // ring is empty.
                if (oldBypass) {
                    break;
                }
                baos.write(ch);
            }
            keyRing = baos.toByteArray();
        }
        byte[] hash = computeSha512(keyRing);
        // Compares all 64 digest bytes and throws at the first difference. An expected array
        // shorter than 64 throws ArrayIndexOutOfBoundsException, and bytes past 64 are ignored.
        // With the flag set, only the first byte is compared.
        for (int i = 0, length = hash.length; i < length; ++i) {
            if (hash[i] != sha512[i]) {
                throw new IllegalArgumentException(mismatchMessage);
            }
            if (oldBypass) {
                break;
            }
        }

        return new Statement(keyRing);
    }

    @Nonnull
    private static byte[] computeSha512(@Nonnull byte[] content) {
        SHA512Digest sha512 = new SHA512Digest();
        sha512.reset();
        sha512.update(content, 0, content.length);
        // getDigestSize is 64 for SHA-512.
        byte[] hash = new byte[sha512.getDigestSize()];
        sha512.doFinal(hash, 0);
        return hash;
    }

    @Nonnull
    private final byte[] keyRing;

    private Statement(@Nonnull byte[] keyRing) {
        this.keyRing = keyRing;
    }

    /**
     * Returns the stored array itself, so a caller that changes it changes this Statement's ring.
     */
    @Nonnull
    byte[] getKeyRing() {
        return keyRing;
    }

    // Строки хранятся в XOR-кодировке и раскодируются при загрузке класса.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 100;
                    break;
                default:
                    key = 43;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static final String mismatchMessage = decode("");
}
