// Stand-in for the smart card's JCA provider (OCF): no card here, so the provider signs with the
// software key of an OCFPrivateKey, handing the work on to Bouncy Castle.
package de.bos_bremen.gov2.jca_provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

/**
 * The card's provider, named "OCF": signatures with card keys only.
 * <ul>
 * <li>"SHA256hashedWithRSA" and the like take an already computed digest and give the PKCS#1 v1.5
 * signature of its DigestInfo with NULL parameters.</li>
 * <li>"SHA256withRSA" and "SHA256withRSA/ISO9796-2rnd" and the like hash and sign the data.</li>
 * </ul>
 */
public class OCFProvider extends Provider
{

  private static final Provider BC = new BouncyCastleProvider();

  public OCFProvider()
  {
    super("OCF", "1.0", "stand-in for the smart card's JCA provider");
    for (String hashAlgorithm : new String[] {"SHA224", "SHA256", "SHA384", "SHA512"})
    {
      putSignature(hashAlgorithm + "hashedWithRSA", "NONEwithRSA", hashAlgorithm);
    }
    for (String hashAlgorithm : new String[] {"MD5", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512", "RIPEMD160",
        "WHIRLPOOL"})
    {
      putSignature(hashAlgorithm + "withRSA", hashAlgorithm + "withRSA", null);
      putSignature(hashAlgorithm + "withRSA/ISO9796-2rnd", hashAlgorithm + "withRSA/ISO9796-2", null);
    }
  }

  private void putSignature(String name, String algorithm, String hashedAlgorithm)
  {
    putService(new Service(this, "Signature", name, CardSignature.class.getName(), null, null)
    {
      @Override
      public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException
      {
        return new CardSignature(Signature.getInstance(algorithm, BC), hashedAlgorithm);
      }
    });
  }

  /**
   * Signs with the card key's software key through a Bouncy Castle signature.
   */
  private static final class CardSignature extends SignatureSpi
  {

    private final Signature delegate;

    /** The digest algorithm of the hash that update gets, or null when the data is hashed here. */
    private final String hashedAlgorithm;

    private final ByteArrayOutputStream hash = new ByteArrayOutputStream();

    CardSignature(Signature delegate, String hashedAlgorithm)
    {
      this.delegate = delegate;
      this.hashedAlgorithm = hashedAlgorithm;
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
    {
      if (!(privateKey instanceof OCFPrivateKey))
      {
        throw new InvalidKeyException("the card signs with card keys only: " + privateKey);
      }
      hash.reset();
      delegate.initSign(((OCFPrivateKey) privateKey).getSoftwareKey());
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
    {
      throw new InvalidKeyException("the card only signs");
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException
    {
      engineUpdate(new byte[] {b}, 0, 1);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException
    {
      if (hashedAlgorithm == null)
      {
        delegate.update(b, off, len);
      }
      else
      {
        hash.write(b, off, len);
      }
    }

    @Override
    protected byte[] engineSign() throws SignatureException
    {
      if (hashedAlgorithm != null)
      {
        AlgorithmIdentifier algorithmId = new AlgorithmIdentifier(new DefaultDigestAlgorithmIdentifierFinder()
            .find(hashedAlgorithm).getAlgorithm(), DERNull.INSTANCE);
        try
        {
          delegate.update(new DigestInfo(algorithmId, hash.toByteArray()).getEncoded(ASN1Encoding.DER));
        }
        catch (IOException e)
        {
          throw new SignatureException(e);
        }
        hash.reset();
      }
      return delegate.sign();
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException
    {
      throw new SignatureException("the card only signs");
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException
    {
      delegate.setParameter(param, value);
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) throws InvalidParameterException
    {
      return delegate.getParameter(param);
    }

  }

}
