/*
 * Checks the named signatures of JCEDelegateProvider. Software RSA and EC keys sign through it and
 * verify under Bouncy Castle and JCEDelegate. An OCFPrivateKey signs through the OCF provider,
 * with results that Bouncy Castle's verifiers accept.
 */
package de.drariren.mcard.jce.sig.delegate;

import static de.drariren.mcard.jce.sig.delegate.TestKeys.PROVIDER;
import static de.drariren.mcard.jce.sig.delegate.TestKeys.sign;
import static de.drariren.mcard.jce.sig.delegate.TestKeys.verify;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bos_bremen.gov2.jca_provider.OCFPrivateKey;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class JCEDelegateSignatureTest
{

  private static final byte[] MESSAGE = "message".getBytes(StandardCharsets.UTF_8);

  @Test
  void namedSignaturesWithSoftwareKeys() throws Exception
  {
    KeyPair rsa = TestKeys.rsaKeyPair();
    byte[] signature = sign("SHA256withRSA", rsa.getPrivate(), MESSAGE);
    assertTrue(verify(Signature.getInstance("SHA256withRSA", "BC"), rsa.getPublic(), MESSAGE, signature));
    assertTrue(verify(Signature.getInstance("SHA256withRSA", PROVIDER), rsa.getPublic(), MESSAGE, signature));
    // A different message against the same signature must give false, not an exception.
    assertFalse(verify(Signature.getInstance("SHA256withRSA", PROVIDER), rsa.getPublic(), new byte[1], signature));

    KeyPair ec = KeyPairGenerator.getInstance("EC").generateKeyPair();
    for (String algorithm : new String[] {"SHA256withECDSA", "SHA256withCVC-ECDSA"})
    {
      byte[] ecSignature = sign(algorithm, ec.getPrivate(), MESSAGE);
      // Both EC names are signed and verified through JCEDelegate only, so this proves a round
      // trip within the provider, not agreement with another provider's format.
      assertTrue(verify(Signature.getInstance(algorithm, PROVIDER), ec.getPublic(), MESSAGE, ecSignature), algorithm);
    }

    Signature whirlpool = Signature.getInstance("WHIRLPOOLwithRSA", PROVIDER);
    // The name is registered, yet initSign with a software RSA key must end in
    // InvalidKeyException, the type JCEDelegateBaseSignature turns a failed delegate lookup into.
    assertThrows(InvalidKeyException.class, () -> whirlpool.initSign(rsa.getPrivate()));
  }

  @Test
  void namedSignaturesWithCardKey() throws Exception
  {
    KeyPair rsa = TestKeys.rsaKeyPair();
    X509Certificate certificate = TestKeys.certificate(rsa, "card");
    OCFPrivateKey cardKey = new OCFPrivateKey(rsa.getPrivate(), certificate);

    byte[] signature = sign("SHA256withRSA", cardKey, MESSAGE);
    assertTrue(verify(Signature.getInstance("SHA256withRSA", PROVIDER), certificate.getPublicKey(), MESSAGE, signature));

    byte[] iso = sign("SHA256withRSA/ISO9796-2rnd", cardKey, MESSAGE);
    // OCF signs ISO9796-2rnd with Bouncy Castle's SHA256withRSA/ISO9796-2, so BC's verifier under
    // that name must accept it.
    assertTrue(verify(Signature.getInstance("SHA256withRSA/ISO9796-2", "BC"), certificate.getPublicKey(), MESSAGE, iso));
  }

}
