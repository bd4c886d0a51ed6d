/*
 * Registers both providers, makes a 2048-bit RSA pair, and runs one signer and a separate verifier
 * over the same UTF-8 bytes of the joined arguments. Bouncy Castle is added before JCEDelegate
 * because JCEDelegateProvider needs it installed as "BC" to sign with and verify for software
 * keys.
 */
package de.drariren.mcard.jce.sig.delegate;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.util.Base64;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Signs the text given as argument with a new RSA key as SHA256withRSA through JCEDelegateProvider,
 * verifies it, and prints the signature and whether it verified.
 */
public final class Example
{

  public static void main(String[] args) throws Exception
  {
    Security.addProvider(new BouncyCastleProvider());
    Security.addProvider(new JCEDelegateProvider());

    // With no arguments the text is empty, and a signature over zero bytes is still made and
    // verified.
    byte[] text = String.join(" ", args).getBytes(StandardCharsets.UTF_8);
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keyPair = generator.generateKeyPair();

    Signature signer = Signature.getInstance("SHA256withRSA", "JCEDelegate");
    signer.initSign(keyPair.getPrivate());
    signer.update(text);
    byte[] signature = signer.sign();

    Signature verifier = Signature.getInstance("SHA256withRSA", "JCEDelegate");
    verifier.initVerify(keyPair.getPublic());
    verifier.update(text);
    System.out.println("signature: " + Base64.getEncoder().encodeToString(signature));
    System.out.println("verified: " + verifier.verify(signature));
  }

}
