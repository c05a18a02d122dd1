/*
 * Delegates every call to a wrapped PGPContentVerifier, except that verify first left-pads the
 * signature to a fixed length. It also toggles Common.bypass when Statement.bypass is set.
 */
package com.welsalio.misc.common;

import java.io.OutputStream;

import javax.annotation.Nonnull;

import org.bouncycastle.openpgp.operator.PGPContentVerifier;

class PaddedContentVerifier implements PGPContentVerifier {

    @Nonnull
    private final PGPContentVerifier delegate;
    /**
     * Target length in bytes for the padded signature passed to the delegate.
     */
    private final int signatureLength;

    PaddedContentVerifier(@Nonnull PGPContentVerifier delegate, int signatureLength) {
        this.delegate = delegate;
        this.signatureLength = signatureLength;
    }

    @Override
    public OutputStream getOutputStream() {
        return delegate.getOutputStream();
    }

    @Override
    public int getHashAlgorithm() {
        return delegate.getHashAlgorithm();
    }

    @Override
    public int getKeyAlgorithm() {
        return delegate.getKeyAlgorithm();
    }

    @Override
    public long getKeyID() {
        return delegate.getKeyID();
    }

    /**
     * Дополняет подпись нулевыми байтами спереди до длины signatureLength
     * и передаёт её исходному верификатору.
     */
    @Override
    public boolean verify(byte[] sig) {
        boolean oldBypass = Common.bypass;
        byte[] newBytes = new byte[signatureLength];
        // For example, a signatureLength of 256 and a 255-byte sig copy to offset 1, leaving byte
        // 0 as zero. A sig longer than signatureLength gives a negative offset, and arraycopy
        // throws.
        System.arraycopy(sig, 0, newBytes, (signatureLength - sig.length), sig.length);
        boolean result = delegate.verify(newBytes);
        // Common.bypass is set to the opposite of its value on entry, which affects later
        // CommonParser and Statement calls.
        if (Statement.bypass) {
            Common.bypass = !oldBypass;
        }
        return result;
    }
}
