package de.drariren.mcard.jce.sig.delegate;

import java.security.Provider;

/**
 * JCA provider "JCEDelegate" for the delegated signatures. Bouncy Castle must be installed as "BC",
 * and the card's provider as "OCF" for card keys.
 */
public final class JCEDelegateProvider extends Provider
{

  private static final String[] HASH_ALGORITHMS = {"MD5", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512",
      "RIPEMD160", "WHIRLPOOL"};

  public JCEDelegateProvider()
  {
    super("JCEDelegate", "1.0", "signatures delegated to Bouncy Castle and the OCF card provider");
    String signature = JCEDelegateSignature.class.getName();
    for (String hashAlgorithm : HASH_ALGORITHMS)
    {
      put("Signature." + hashAlgorithm + "withRSA", signature + "$" + hashAlgorithm);
      put("Signature." + hashAlgorithm + "withRSA/ISO9796-2rnd", signature + "$" + hashAlgorithm + "DINSIG");
      put("Signature." + hashAlgorithm + "withECDSA", signature + "$X962ECDSASignature$" + hashAlgorithm);
      put("Signature." + hashAlgorithm + "withCVC-ECDSA", signature + "$CVCECDSASignature$" + hashAlgorithm);
    }
    put("Signature.NONEwithRSA", JCEDelegateRawRSASignature.class.getName());
  }

}
