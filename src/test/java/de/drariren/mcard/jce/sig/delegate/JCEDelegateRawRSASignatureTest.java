/*
 * Checks NONEwithRSA from JCEDelegateProvider. Signing a bare SHA-256 digest or its DigestInfo
 * must give the same bytes as SHA256withRSA over the message, and card keys must sign under the
 * same name. One Signature object must also carry no data across sign calls or into verify.
 */
package de.drariren.mcard.jce.sig.delegate;

import static de.drariren.mcard.jce.sig.delegate.TestKeys.PROVIDER;
import static de.drariren.mcard.jce.sig.delegate.TestKeys.sign;
import static de.drariren.mcard.jce.sig.delegate.TestKeys.verify;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bos_bremen.gov2.jca_provider.OCFPrivateKey;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.junit.jupiter.api.Test;

class JCEDelegateRawRSASignatureTest
{

  private static final byte[] MESSAGE = "message".getBytes(StandardCharsets.UTF_8);

  private static byte[] sha256(byte[] data) throws Exception
  {
    return MessageDigest.getInstance("SHA-256").digest(data);
  }

  /**
   * Gives the DER DigestInfo with the SHA-256 identifier; withNull chooses between explicit NULL
   * parameters and no parameters, the two forms the verify checks compare.
   */
  private static byte[] digestInfo(byte[] digest, boolean withNull) throws Exception
  {
    AlgorithmIdentifier algorithmId = withNull ? new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256,
        DERNull.INSTANCE) : new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
    return new DigestInfo(algorithmId, digest).getEncoded();
  }

  @Test
  void rawSignatureWithSoftwareKey() throws Exception
  {
    KeyPair rsa = TestKeys.rsaKeyPair();
    byte[] digest = sha256(MESSAGE);
    byte[] expected = sign("SHA256withRSA", rsa.getPrivate(), MESSAGE);

    // Both the bare 32-byte digest and the full DigestInfo must yield exactly the signature
    // SHA256withRSA makes over MESSAGE.
    assertArrayEquals(expected, sign("NONEwithRSA", rsa.getPrivate(), digest));
    assertArrayEquals(expected, sign("NONEwithRSA", rsa.getPrivate(), digestInfo(digest, true)));

    Signature raw = Signature.getInstance("NONEwithRSA", PROVIDER);
    assertTrue(verify(raw, rsa.getPublic(), digestInfo(digest, true), expected));
    // without NULL parameters only the fallback accepts it
    assertTrue(verify(raw, rsa.getPublic(), digestInfo(digest, false), expected));

    // A 33-byte input, one byte longer than a SHA-256 digest, must be rejected with
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> sign("NONEwithRSA", rsa.getPrivate(), new byte[33]));
  }

  @Test
  void rawSignatureWithCardKey() throws Exception
  {
    KeyPair rsa = TestKeys.rsaKeyPair();
    X509Certificate certificate = TestKeys.certificate(rsa, "card");
    byte[] digest = sha256(MESSAGE);

    // The OCFPrivateKey wraps the software key, so the result is checked against the certificate's
    // public key.
    byte[] signature = sign("NONEwithRSA", new OCFPrivateKey(rsa.getPrivate(), certificate), digest);
    assertTrue(verify(Signature.getInstance("NONEwithRSA", PROVIDER), certificate.getPublicKey(),
        digestInfo(digest, true), signature));
  }

  @Test
  void reusedObjectAndByteBufferSignAndVerifyOnlyTheNewData() throws Exception
  {
    KeyPair rsa = TestKeys.rsaKeyPair();
    byte[] first = sha256(MESSAGE);
    byte[] second = sha256(first);

    Signature reused = Signature.getInstance("NONEwithRSA", PROVIDER);
    reused.initSign(rsa.getPrivate());
    reused.update(first);
    byte[] firstSignature = reused.sign();
    // sign resets the object, so this signature covers only the second digest, not the first
    // followed by the second.
    reused.update(second);
    assertArrayEquals(sign("NONEwithRSA", rsa.getPrivate(), second), reused.sign());
    assertArrayEquals(sign("NONEwithRSA", rsa.getPrivate(), first), firstSignature);

    // flip limits the buffer to the 32 written bytes; a direct buffer takes the ByteBuffer path of
    // update, which must give the same result as the array.
    ByteBuffer direct = ByteBuffer.allocateDirect(first.length).put(first).flip();
    reused.update(direct);
    assertArrayEquals(firstSignature, reused.sign());

    reused.initVerify(rsa.getPublic());
    reused.update(digestInfo(first, true));
    assertTrue(reused.verify(firstSignature));
    // verify also resets, so feeding the same DigestInfo again must verify again.
    reused.update(digestInfo(first, true));
    assertTrue(reused.verify(firstSignature));
  }

}
