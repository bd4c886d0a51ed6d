/*
 * Shared setup for the tests: the static block registers the providers once, on first use of the
 * class, and the helpers make RSA pairs, certificates, and single-call sign and verify. PROVIDER
 * names JCEDelegateProvider, so every sign here goes through it.
 */
package de.drariren.mcard.jce.sig.delegate;

import de.bos_bremen.gov2.jca_provider.OCFProvider;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Keys, certificates and the providers as a caller installs them: Bouncy Castle as "BC", the card's
 * provider (the stand-in under stubs/) as "OCF", and JCEDelegateProvider.
 */
final class TestKeys
{

  static final String PROVIDER = "JCEDelegate";

  private static final long DAY = 24L * 60 * 60 * 1000;

  /**
   * The delegates ask for "BC" and "OCF" by name, so order matters only for lookups without a
   * provider; addProvider does nothing when a provider of that name is already installed.
   */
  static
  {
    Security.addProvider(new BouncyCastleProvider());
    Security.addProvider(new OCFProvider());
    Security.addProvider(new JCEDelegateProvider());
  }

  private TestKeys()
  {
  }

  static KeyPair rsaKeyPair() throws Exception
  {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    return generator.generateKeyPair();
  }

  /** A self-signed certificate, valid from yesterday to tomorrow. */
  static X509Certificate certificate(KeyPair keyPair, String name) throws Exception
  {
    // The current time in milliseconds serves as serial number and as the centre of a validity
    // window of one day either side.
    long now = System.currentTimeMillis();
    X500Name subject = new X500Name("CN=" + name);
    return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
        BigInteger.valueOf(now), new Date(now - DAY), new Date(now + DAY), subject, keyPair.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
  }

  /** Signs through JCEDelegateProvider. */
  static byte[] sign(String algorithm, PrivateKey key, byte[] data) throws Exception
  {
    Signature signature = Signature.getInstance(algorithm, PROVIDER);
    signature.initSign(key);
    signature.update(data);
    return signature.sign();
  }

  /**
   * Takes a ready Signature so callers choose the provider, BC or JCEDelegate, and can reuse one
   * object.
   */
  static boolean verify(Signature signature, PublicKey key, byte[] data, byte[] signatureValue) throws Exception
  {
    signature.initVerify(key);
    signature.update(data);
    return signature.verify(signatureValue);
  }

}
