/*
 * Forwards every signature call to a java.security.Signature of the same algorithm name, fetched
 * anew on each init. The key picks the provider: "OCF" for OCFPrivateKey, "BC" for any other
 * private key and for all verification. The delegate field is the only shared state; it is null
 * until the first init, so update and sign need an earlier init.
 */
package de.drariren.mcard.jce.sig.delegate;

import de.bos_bremen.gov2.jca_provider.OCFPrivateKey;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signature SPI that hands all work to a signature of the same JCE algorithm name: the OCF
 * provider signs with OCF keys, Bouncy Castle signs with software keys and verifies.
 */
public abstract class JCEDelegateBaseSignature extends SignatureSpi
{

  private static final Logger LOG = LoggerFactory.getLogger(JCEDelegateBaseSignature.class);

  /** The JCE algorithm name, for example "SHA256withRSA". */
  private final String algorithm;

  /**
   * Replaced on every init, so parameters set before a re-init are lost.
   */
  private Signature signature;

  protected JCEDelegateBaseSignature(String algorithm)
  {
    this.algorithm = algorithm;
  }

  @Override
  protected Object engineGetParameter(String param) throws InvalidParameterException
  {
    // Before any init there is no delegate to ask, so null stands for no parameter.
    if (signature == null)
    {
      return null;
    }
    return signature.getParameter(param);
  }

  @Override
  protected AlgorithmParameters engineGetParameters()
  {
    if (signature == null)
    {
      return null;
    }
    return signature.getParameters();
  }

  @Override
  protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
  {
    initDelegate(privateKey).initSign(privateKey);
  }

  @Override
  protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException
  {
    initDelegate(privateKey).initSign(privateKey, random);
  }

  @Override
  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
  {
    // A null key fails the instanceof test, so verification always runs on Bouncy Castle.
    initDelegate(null).initVerify(publicKey);
  }

  @Override
  protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
  {
    // Before init there is no delegate and parameters are dropped, as in JCEDelegateRawRSASignature.
    if (signature != null)
    {
      signature.setParameter(params);
    }
  }

  @Override
  protected void engineSetParameter(String param, Object value) throws InvalidParameterException
  {
    if (signature != null)
    {
      signature.setParameter(param, value);
    }
  }

  @Override
  protected byte[] engineSign() throws SignatureException
  {
    // Works only after initSign; after initVerify the delegate is a Bouncy Castle verifier.
    return signature.sign();
  }

  @Override
  protected void engineUpdate(byte b) throws SignatureException
  {
    signature.update(b);
  }

  @Override
  protected void engineUpdate(byte[] b, int off, int len) throws SignatureException
  {
    signature.update(b, off, len);
  }

  @Override
  protected boolean engineVerify(byte[] sigBytes) throws SignatureException
  {
    if (signature == null)
    {
      // A verify before any init reports a mismatch instead of throwing.
      return false;
    }
    return signature.verify(sigBytes);
  }

  /**
   * Called by every init: a fresh delegate from the OCF provider for OCF keys, else from Bouncy
   * Castle.
   */
  private Signature initDelegate(PrivateKey privateKey) throws InvalidKeyException
  {
    // Example: an OCFPrivateKey gives "OCF", an RSA software key gives "BC".
    String provider = privateKey instanceof OCFPrivateKey ? "OCF" : "BC";
    LOG.debug("delegating {} to provider {}", algorithm, provider);
    try
    {
      signature = Signature.getInstance(algorithm, provider);
    }
    catch (NoSuchAlgorithmException | NoSuchProviderException e)
    {
      // Init may only throw InvalidKeyException, so a missing provider or algorithm is wrapped in
      // it.
      throw new InvalidKeyException(e);
    }
    // Returned so that the caller can init the new delegate in the same expression.
    return signature;
  }

}
