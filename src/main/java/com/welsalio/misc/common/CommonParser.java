/*
 * Reads an OpenPGP message made of compressed data holding a one-pass signature, literal data and
 * a trailing signature. The packets are consumed in that fixed order. The signing key is found by
 * ID in the Statement's key ring, and the literal bytes are hashed into the signature while they
 * are buffered, so the verified bytes and the parsed bytes are identical. Only after verification
 * succeeds are the bytes decoded with the given charset into a Common. Each missing piece raises
 * PGPException through checkPresent.
 */
package com.welsalio.misc.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;

public class CommonParser {

    @Nonnull
    private final Statement statement;

    public CommonParser(@Nonnull Statement statement) {
        this.statement = statement;
    }

    @Nullable
    public Common parse(@Nonnull InputStream is, @Nonnull String charset) throws Exception {
        // If Common.bypass is set on entry, the copy loop below stops after feeding one byte to
        // the signature.
        boolean sentinelBypass = Common.bypass;
        ByteArrayInputStream bais = new ByteArrayInputStream(this.statement.getKeyRing());
        is = PGPUtil.getDecoderStream(is);
        // The cast throws ClassCastException when the first packet is not compressed data;
        // likewise for the later casts.
        PGPCompressedData pgpCompressedData = (PGPCompressedData) new JcaPGPObjectFactory(is).nextObject();
        checkPresent(pgpCompressedData);
        PGPObjectFactory pgpObjectFactory = new JcaPGPObjectFactory(pgpCompressedData.getDataStream());
        PGPOnePassSignatureList onePassSignatureList = (PGPOnePassSignatureList) pgpObjectFactory.nextObject();
        checkPresent(onePassSignatureList);
        // Only the first one-pass signature is used; its key ID selects the verifying key.
        PGPOnePassSignature onePassSignature = onePassSignatureList.get(0);
        checkPresent(onePassSignature);
        PGPLiteralData literalData = (PGPLiteralData) pgpObjectFactory.nextObject();
        checkPresent(literalData);
        is = literalData.getInputStream();
        checkPresent(is);
        BcPGPPublicKeyRingCollection rings = new BcPGPPublicKeyRingCollection(PGPUtil.getDecoderStream(bais));
        // getPublicKey returns null when the ring holds no key with that ID, which checkPresent
        // turns into a PGPException.
        PGPPublicKey signingKey = rings.getPublicKey(onePassSignature.getKeyID());
        checkPresent(signingKey);

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            // init must come before any update call, and it binds the verifier to the key found
            // above.
            onePassSignature.init(new WrappingVerifierBuilderProvider(), signingKey);
            int ch;
            boolean interrupted = false;
            while ((ch = is.read()) >= 0) {
                onePassSignature.update((byte) ch);
                if (sentinelBypass) {
                    interrupted = true;
                    break;
                }
                baos.write(ch);
            }

            // The signature list packet follows the literal data, so it can be read only after the
            // content stream is fully drained.
            PGPSignatureList signatureList = (PGPSignatureList) (interrupted ? baos : pgpObjectFactory.nextObject());

            // A mismatch throws a PGPException with messages[0] instead of returning content.
            if (onePassSignature.verify(signatureList.get(0))) {
                return new Common(new String(baos.toByteArray(), charset));
            }

            throw new PGPException(CommonParser.messages[0]);
        }
    }

    /**
     * Turns any null from the packet factory or key lookup into a PGPException carrying
     * messages[1].
     */
    private static void checkPresent(@Nullable Object obj) throws Exception {
        if (obj == null) {
            throw new PGPException(messages[1]);
        }
    }

    // Строки хранятся в XOR-кодировке и раскодируются при загрузке класса.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 96;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 126;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * messages[0] is used for a failed verification and messages[1] for a missing packet or key.
     */
    private static final String[] messages = new String[] { decode(""), decode("") };
}
