/*
 * Builds OpenPGP material in memory with Bouncy Castle and checks that CommonParser reads a signed
 * properties document only when its signature matches. keyRing encodes a public key ring, and its
 * SHA-512 digest is the pin that Statement.load checks. sign writes a compressed, one-pass-signed
 * literal packet, armoured or binary. parse joins the two. The tests cover RSA and DSA keys,
 * armoured and binary output, a document changed after signing, and a pin that does not match.
 */
package com.welsalio.misc.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Date;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.junit.jupiter.api.Test;

class CommonParserTest {

    /**
     * The parser should map key "name" to "value" from this single line.
     */
    private static final byte[] DOCUMENT = "name=value\n".getBytes(StandardCharsets.UTF_8);

    /** A 2047-bit RSA key: its signatures are 256 bytes long, one more than 2047 / 8. */
    @Test
    void rsaSignedArmouredDocumentIsRead() throws Exception {
        PGPKeyPair keyPair = keyPair("RSA", 2047, PublicKeyAlgorithmTags.RSA_GENERAL);
        Common common = parse(keyPair, sign(keyPair, DOCUMENT, DOCUMENT, true));
        assertEquals("value", common.getValue("name"));
    }

    @Test
    void dsaSignedBinaryDocumentIsRead() throws Exception {
        PGPKeyPair keyPair = keyPair("DSA", 2048, PublicKeyAlgorithmTags.DSA);
        // Unlike the RSA test, this one writes raw packets without ASCII armour.
        Common common = parse(keyPair, sign(keyPair, DOCUMENT, DOCUMENT, false));
        assertEquals("value", common.getValue("name"));
    }

    @Test
    void documentChangedAfterSigningIsRefused() throws Exception {
        PGPKeyPair keyPair = keyPair("RSA", 2048, PublicKeyAlgorithmTags.RSA_GENERAL);
        byte[] changed = "name=other\n".getBytes(StandardCharsets.UTF_8);
        // The signature covers DOCUMENT, but the literal packet carries the changed bytes, so
        // verification must fail with PGPException.
        byte[] document = sign(keyPair, DOCUMENT, changed, false);
        assertThrows(PGPException.class, () -> parse(keyPair, document));
    }

    @Test
    void keyRingWithWrongPinIsRefused() throws Exception {
        byte[] keyRing = keyRing(keyPair("DSA", 2048, PublicKeyAlgorithmTags.DSA));
        byte[] pin = MessageDigest.getInstance("SHA-512").digest(keyRing);
        // Adding one to the first byte makes the pin differ from the ring's real digest, so load
        // must refuse it with IllegalArgumentException.
        pin[0]++;
        assertThrows(IllegalArgumentException.class,
                () -> Statement.load(new ByteArrayInputStream(keyRing), pin));
    }

    private static Common parse(PGPKeyPair keyPair, byte[] document) throws Exception {
        byte[] keyRing = keyRing(keyPair);
        // The pin is the 64-byte SHA-512 digest of exactly the encoded ring bytes that are passed
        // to load.
        byte[] pin = MessageDigest.getInstance("SHA-512").digest(keyRing);
        Statement statement = Statement.load(new ByteArrayInputStream(keyRing), pin);
        return new CommonParser(statement).parse(new ByteArrayInputStream(document), "UTF-8");
    }

    private static PGPKeyPair keyPair(String algorithm, int bits, int tag) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        generator.initialize(bits);
        // The key is wrapped with the given algorithm tag and the current time as its creation
        // time.
        return new JcaPGPKeyPair(tag, generator.generateKeyPair(), new Date());
    }

    private static byte[] keyRing(PGPKeyPair keyPair) throws Exception {
        // Self-certifies the key under user ID "test" with a SHA-256 signature. Only the public
        // ring is encoded, so the private part and its null encryptor stay inside this method.
        PGPKeyRingGenerator generator = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, keyPair,
                "test", new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1), null, null,
                new JcaPGPContentSignerBuilder(keyPair.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256), null);
        return generator.generatePublicKeyRing().getEncoded();
    }

    /** Signs {@code signed} but writes {@code written} as the literal data, as a signing tool lays them out. */
    private static byte[] sign(PGPKeyPair keyPair, byte[] signed, byte[] written, boolean armoured) throws Exception {
        PGPSignatureGenerator signer = new PGPSignatureGenerator(new JcaPGPContentSignerBuilder(
                keyPair.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256), keyPair.getPublicKey());
        // BINARY_DOCUMENT signatures hash the bytes as they are, without line-ending changes, so a
        // single differing byte breaks verification.
        signer.init(PGPSignature.BINARY_DOCUMENT, keyPair.getPrivateKey());
        signer.update(signed);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // When armoured, every packet passes through the armour stream, which therefore has to be
        // closed last.
        OutputStream out = armoured ? new ArmoredOutputStream(bytes) : bytes;
        PGPCompressedDataGenerator compressor = new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZIP);
        BCPGOutputStream packets = new BCPGOutputStream(compressor.open(out));
        // The one-pass packet goes before the literal data and the full signature after it, so a
        // reader can hash the data while streaming it.
        signer.generateOnePassVersion(false).encode(packets);
        PGPLiteralDataGenerator literal = new PGPLiteralDataGenerator();
        // The length is declared up front, so exactly written.length bytes follow. Closing the
        // stream ends the literal packet before the signature is appended.
        try (OutputStream data = literal.open(packets, PGPLiteralData.BINARY, "common.properties", written.length,
                new Date())) {
            data.write(written);
        }
        signer.generate().encode(packets);
        // Closing the compressor finishes the compressed packet. Closing out afterwards writes the
        // armour footer, while the byte array stream needs no closing.
        compressor.close();
        out.close();
        return bytes.toByteArray();
    }
}
