/*
 * Supplies Bouncy Castle content verifier builders that use the JCA provider's builders but, for
 * RSA keys, wrap the built verifier in a PaddedContentVerifier. The choice is made per key when a
 * verifier is built, not when the builder is requested.
 */
package com.welsalio.misc.common;

import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.operator.PGPContentVerifier;
import org.bouncycastle.openpgp.operator.PGPContentVerifierBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;

class WrappingVerifierBuilderProvider
        extends JcaPGPContentVerifierBuilderProvider {

    @Override
    public PGPContentVerifierBuilder get(int signer, int type) throws PGPException {
        var inner = super.get(signer, type);
        // The inner builder is fetched once for this signer and hash type; every key later passed
        // to the returned builder reuses it.
        return key -> createVerifier(inner, key);
    }

    private boolean isRsaAlgorithm(int algo) {
        // Only these two tags count, so an RSA_ENCRYPT key gets the plain verifier.
        return algo == PublicKeyAlgorithmTags.RSA_GENERAL
               || algo == PublicKeyAlgorithmTags.RSA_SIGN;
    }

    // RSA verifiers are wrapped and given the key size in bytes
    private PGPContentVerifier createVerifier(PGPContentVerifierBuilder inner, PGPPublicKey key) throws PGPException {
        try {
            if (isRsaAlgorithm(key.getAlgorithm())) {
                // Rounded up to whole bytes: 2048 bits gives 256 bytes, and so does 2047.
                int keySize = (key.getBitStrength() + 7) / 8;
                return new PaddedContentVerifier(inner.build(key), keySize);
            }
        } catch (PGPException e) {
            throw e;
        }
        // Keys that are not RSA, such as DSA or ECDSA, get the inner verifier unchanged.
        return inner.build(key);
    }
}
