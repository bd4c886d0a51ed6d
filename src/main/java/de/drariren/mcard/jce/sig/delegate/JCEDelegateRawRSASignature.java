/*
 * Signs and verifies PKCS#1 v1.5 RSA signatures over a caller-supplied digest or DER DigestInfo,
 * rather than over the message itself, as a JCA SignatureSpi. Update calls only collect bytes in a
 * buffer. engineSign turns the buffer into a DigestInfo and signs it either with a Bouncy Castle
 * NONEwithRSA delegate or, for an OCFPrivateKey, with a signature from the provider named OCF.
 * Verification feeds the buffer to the delegate and, if that fails, retries with a raw RSA check
 * that compares the DigestInfo by algorithm OID and digest only. Each initSign or initVerify call
 * resets all state through initDelegate.
 */
package de.drariren.mcard.jce.sig.delegate;

import de.bos_bremen.gov2.jca_provider.OCFPrivateKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.pqc.legacy.math.linearalgebra.ByteUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JCEDelegateRawRSASignature extends SignatureSpi
{

  private static final Logger LOG = LoggerFactory.getLogger(JCEDelegateRawRSASignature.class);

  private static final String KEY_ALGORITHM_RSA = "RSA";

  /**
   * Maps the dotted OIDs of SHA-224/256/384/512 to the name prefixes used to build the OCF
   * algorithm name in engineSign; any other OID is rejected.
   */
  private static final Map<String, String> MAP_OID_TO_JCE_NAME;

  /**
   * Maps a raw digest length in bytes to its SHA-2 name: 28, 32, 48 and 64 bytes give SHA224,
   * SHA256, SHA384 and SHA512. It is used when signing input that is not a DigestInfo.
   */
  private static final Map<Integer, String> MAP_DIGEST_LENGTH_TO_JCE_NAME;

  /**
   * Collects every update between init and sign or verify. It stays null until the first init, so
   * the update methods ignore input given before then.
   */
  private ByteArrayOutputStream baos;

  /**
   * Returns a DigestInfo for the buffered input. When signing, input that fails to parse is
   * treated as a bare digest and wrapped with the SHA-2 identifier chosen by its length;
   * verification accepts only a parseable DigestInfo.
   */
  private static DigestInfo createDigestInfo(byte[] input, boolean signature)
  {
    try
    {
      DigestInfo result = DigestInfo.getInstance(input);
      // A DigestInfo whose AlgorithmIdentifier omits parameters is rebuilt with an explicit NULL,
      // so both encodings of the same digest produce the same DER.
      if (result.getAlgorithmId().getParameters() == null)
      {
        result = new DigestInfo(new AlgorithmIdentifier(result.getAlgorithmId().getAlgorithm(), DERNull.INSTANCE),
            result.getDigest());
      }
      return result;
    }
    catch (Exception e)
    {
      if (signature)
      {
        // Example: a 48-byte input maps to SHA384, whose identifier with NULL parameters then
        // wraps the 48 bytes unchanged; a 20-byte input throws because no length entry matches.
        String digestName = getJCEDigestAlgorithmName(input.length);
        return new DigestInfo(new AlgorithmIdentifier(new DefaultDigestAlgorithmIdentifierFinder().find(digestName)
            .getAlgorithm(), DERNull.INSTANCE), input);
      }
      // Reached only for verification input; the fallback check catches this and reports the
      // signature as invalid.
      throw new IllegalArgumentException("verification input as DigestInfo supported only", e);
    }
  }

  private static String getJCEDigestAlgorithmName(int length)
  {
    String jceDigestAlgorithmName = MAP_DIGEST_LENGTH_TO_JCE_NAME.get(length);
    if (jceDigestAlgorithmName == null)
    {
      throw new IllegalArgumentException("invalid digest length"
          + ", no matching SHA-2 jce digest algorithm found: " + length);
    }
    return jceDigestAlgorithmName;
  }

  static
  {
    Map<String, String> oidToJceName = new LinkedHashMap<>();
    oidToJceName.put(NISTObjectIdentifiers.id_sha256.getId(), "SHA256");
    oidToJceName.put(NISTObjectIdentifiers.id_sha512.getId(), "SHA512");
    oidToJceName.put(NISTObjectIdentifiers.id_sha384.getId(), "SHA384");
    oidToJceName.put(NISTObjectIdentifiers.id_sha224.getId(), "SHA224");
    MAP_OID_TO_JCE_NAME = Collections.unmodifiableMap(oidToJceName);

    Map<Integer, String> digestLengthToJceName = new LinkedHashMap<>();
    digestLengthToJceName.put(256 / 8, "SHA256");
    digestLengthToJceName.put(512 / 8, "SHA512");
    digestLengthToJceName.put(384 / 8, "SHA384");
    digestLengthToJceName.put(224 / 8, "SHA224");
    MAP_DIGEST_LENGTH_TO_JCE_NAME = Collections.unmodifiableMap(digestLengthToJceName);
  }

  /**
   * Names and spec classes passed to engineSetParameter. They are kept only for the debug output
   * of engineSign and cleared by every init.
   */
  private final List<String> params = new ArrayList<>();
  private final List<Class<?>> paramSpecClasses = new ArrayList<>();
  /**
   * Decides the signing branch in engineSign; set only by engineInitSign and cleared by every
   * init.
   */
  private PrivateKey privateKey;
  /**
   * Read only by the fallback verification; set after the delegate has accepted the key in
   * engineInitVerify.
   */
  private PublicKey publicKey;

  /**
   * Bouncy Castle NONEwithRSA delegate, created anew by each init. Before the first init it is
   * null, and the parameter methods then return null or do nothing.
   */
  private Signature signature;

  /**
   * Creates no delegate; everything is set up by the first init call.
   */
  public JCEDelegateRawRSASignature()
  {

  }

  @Override
  protected Object engineGetParameter(String param) throws InvalidParameterException
  {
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
    engineInitSign(privateKey, null);
  }

  @Override
  protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException
  {
    if (privateKey == null)
    {
      throw new InvalidKeyException("private key can not be null");
    }
    if (!KEY_ALGORITHM_RSA.equals(privateKey.getAlgorithm()))
    {
      throw new InvalidKeyException("private key must be a RSA key: " + privateKey.getAlgorithm());
    }

    // Must run before the key is stored, because initDelegate clears privateKey and publicKey.
    initDelegate();

    this.privateKey = privateKey;

    if (this.privateKey instanceof OCFPrivateKey)
    {
      /*
       * the delegate is initialized with a substitute private key of the same
       * modulus length as the certificate key; the signature itself is created
       * by the OCF provider in engineSign
       */
      if (!(((OCFPrivateKey) this.privateKey).getOCFCertificatInfo().getCertificateBag().getCertificate().getPublicKey() instanceof RSAPublicKey))
      {
        throw new InvalidKeyException(
            "OCF private key must represent a RSA private key (checked by related certificate with public key is a RSA public key)");
      }

      // The substitute key needs the same modulus length as the certificate key; e.g. a 3072-bit
      // certificate modulus yields a freshly generated 3072-bit key pair on every init.
      int keySize = ((RSAPublicKey) ((OCFPrivateKey) this.privateKey).getOCFCertificatInfo().getCertificateBag()
          .getCertificate().getPublicKey()).getModulus().bitLength();

      KeyPairGenerator kpg;
      try
      {
        kpg = KeyPairGenerator.getInstance(KEY_ALGORITHM_RSA);
      }
      catch (NoSuchAlgorithmException e)
      {
        throw new InvalidKeyException("substitute RSA private key can not be generated", e);
      }
      kpg.initialize(keySize);

      signature.initSign(kpg.generateKeyPair().getPrivate(), new SecureRandom());
    }
    else if (this.privateKey instanceof RSAPrivateKey)
    {
      signature.initSign(this.privateKey, random);
    }
    else
    {
      throw new InvalidKeyException("RSA private key is expected: " + this.privateKey);
    }
  }

  @Override
  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
  {
    // The algorithm name is checked before the interface type, so a key reporting another
    // algorithm fails with that name in the message.
    if (!KEY_ALGORITHM_RSA.equals(publicKey.getAlgorithm()))
    {
      throw new InvalidKeyException("public key must be a RSA key: " + publicKey.getAlgorithm());
    }
    if (!(publicKey instanceof RSAPublicKey))
    {
      throw new InvalidKeyException("public key must be a RSAPublicKey");
    }
    initDelegate();
    // publicKey is assigned only after the delegate accepted the key, so a rejected key leaves it
    // null from initDelegate.
    signature.initVerify(publicKey);
    this.publicKey = publicKey;
  }

  @Override
  protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
  {
    if (signature == null)
    {
      return;
    }
    if (LOG.isDebugEnabled())
    {
      LOG.debug("set parameter: {}", params);
    }
    // The class is recorded only for logging; the parameter itself is applied to the delegate.
    paramSpecClasses.add(params.getClass());
    signature.setParameter(params);
  }

  @Override
  protected void engineSetParameter(String param, Object value) throws InvalidParameterException
  {
    if (signature == null)
    {
      return;
    }
    if (LOG.isDebugEnabled())
    {
      LOG.debug("set parameter: {} = {}", param, value);
    }
    params.add(param);
    signature.setParameter(param, value);
  }

  @Override
  protected byte[] engineSign() throws SignatureException
  {

    LOG.debug("parameters used: {}", params);
    LOG.debug("algorithm parameter specs used: {}", paramSpecClasses);
    LOG.debug("parameters: {}", signature.getParameters());
    LOG.debug("message length to sign (digest length): {}", baos.toByteArray().length);

    // The buffer is read and cleared before parsing, so the data is consumed even if building the
    // DigestInfo or signing fails.
    byte[] data = baos.toByteArray();
    // After sign the object is back in its initialized state: the next signature covers new data.
    baos.reset();
    DigestInfo di = createDigestInfo(data, true);

    // Signing with an OCFPrivateKey bypasses the delegate; the card key is reached only through
    // the OCF provider.
    if (privateKey instanceof OCFPrivateKey)
    {
      try
      {
        // Only the four SHA-2 OIDs map; e.g. id_sha256 gives SHA256 and the name
        // SHA256hashedWithRSA. Other OIDs throw IllegalArgumentException, which the catch below
        // does not take, so it leaves engineSign unchecked.
        String digestName = getJCEDigestAlgorithmName(di.getAlgorithmId());
        Signature s = Signature.getInstance(digestName + "hashedWithRSA", "OCF");
        s.initSign(privateKey);
        // The OCF signature receives only the digest value, not the DigestInfo encoding.
        s.update(di.getDigest());
        return s.sign();
      }
      catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeyException e)
      {
        throw new SignatureException(e);
      }
    }
    else
    {
      try
      {
        // NONEwithRSA does not hash again, so the encoded DigestInfo itself is what the delegate
        // signs.
        signature.update(di.getEncoded());
      }
      catch (IOException e)
      {
        throw new SignatureException(e);
      }
      return signature.sign();
    }
  }

  @Override
  protected int engineSign(byte[] outbuf, int offset, int len) throws SignatureException
  {
    // Checks run in order: offset within outbuf, positive len, the window fitting outbuf, then the
    // signature length. Example: a 300-byte buffer with offset 44 and len 256 receives a 256-byte
    // signature at positions 44 to 299 and returns 256. With len 255 the call fails only after
    // signing, when the buffered data is already consumed.
    if (offset >= 0 && offset <= outbuf.length)
    {
      if (len > 0)
      {
        if (len + offset <= outbuf.length)
        {
          byte[] signatureValue = engineSign();
          if (signatureValue != null && signatureValue.length != 0)
          {
            if (signatureValue.length <= len)
            {
              System.arraycopy(signatureValue, 0, outbuf, offset, Math.min(signatureValue.length, len));

              return signatureValue.length;
            }
            throw new SignatureException("invalid signature value, signature value has more bytes than expected");
          }
          throw new SignatureException("invalid signature value created");
        }
        throw new SignatureException("invalid signature, offset and length does not match signature value");
      }
      throw new SignatureException("invalid signature length");
    }
    throw new SignatureException("invalid offset");
  }

  @Override
  protected void engineUpdate(byte b) throws SignatureException
  {
    if (baos != null)
    {
      baos.write(b);
    }
  }

  @Override
  protected void engineUpdate(byte[] b, int off, int len) throws SignatureException
  {
    if (baos != null)
    {
      baos.write(b, off, len);
    }
  }

  @Override
  protected void engineUpdate(ByteBuffer input)
  {
    if (baos != null)
    {
      // consume the remaining bytes of the buffer, direct or read-only too
      byte[] remaining = new byte[input.remaining()];
      // Advances the buffer's position to its limit, so the caller sees it fully consumed.
      input.get(remaining);
      baos.writeBytes(remaining);
    }
  }

  @Override
  protected boolean engineVerify(byte[] sigBytes) throws SignatureException
  {
    if (signature == null)
    {
      return false;
    }
    if (sigBytes == null)
    {
      throw new SignatureException("invalid signature value");
    }

    return engineVerify(sigBytes, 0, sigBytes.length);
  }

  @Override
  protected boolean engineVerify(byte[] sigBytes, int offset, int length) throws SignatureException
  {
    if (signature == null)
    {
      return false;
    }
    if (sigBytes == null)
    {
      throw new SignatureException("invalid signature value");
    }

    // Same range checks as in engineSign; offset 0 with the full array length passes for any
    // non-empty array.
    if (offset >= 0 && offset <= sigBytes.length)
    {
      if (length > 0)
      {
        if (length + offset <= sigBytes.length)
        {
          // The delegate checks the buffered bytes exactly as given; a false result gets a second
          // chance through the fallback, which ignores the parameters field of the algorithm
          // identifier.
          signature.update(baos.toByteArray());
          boolean result = signature.verify(sigBytes, offset, length);
          if (!result)
          {
            // The fallback reads baos, so it must run before the reset below.
            result = fallbackValidationForBCDigestAlgorithmDERNullFault(sigBytes, offset, length);
          }
          // Clears the buffer so the next verify starts from new updates; it is not reached when
          // verify throws.
          baos.reset();
          return result;
        }
        throw new SignatureException("invalid signature, offset and length does not match signature value");
      }
      throw new SignatureException("invalid signature length");
    }
    throw new SignatureException("invalid offset");
  }


  /**
   * Fallback verification for DigestInfo values whose algorithm identifier
   * differs in the <code>NULL</code> parameter: the signature value is opened
   * with a raw RSA public key operation, the PKCS#1 v1.5 block type 1 padding
   * (0x00 0x01 0xFF...0xFF 0x00) is checked and stripped, the enclosed
   * DigestInfo must fill the rest of the block in DER encoding and is compared
   * by algorithm OID and digest value with the expected DigestInfo.
   *
   * <pre>
     DigestInfo ::= SEQUENCE {
        AlgorithmIdentifier      algorithmId,
        digest                   OCTET STRING
     }
   * </pre>
   */
  private boolean fallbackValidationForBCDigestAlgorithmDERNullFault(byte[] signature, int offset, int length)
  {
    // Any failure in the steps below, including a buffer that is not a DigestInfo, ends in the
    // catch and returns false.
    try
    {
      Cipher c = Cipher.getInstance("RSA/ECB/NoPadding", "BC");
      // Encrypting with the public key computes s^e mod n, which recovers the padded block without
      // removing the padding.
      c.init(Cipher.ENCRYPT_MODE, publicKey);
      byte[] decryptedSignature = c.doFinal(signature, offset, length);
      // 11 bytes is the shortest block that can hold the two header bytes, eight padding bytes and
      // the separator.
      if (decryptedSignature.length < 11 || decryptedSignature[0] != 0 || decryptedSignature[1] != 1)
      {
        // first byte must be 0, block type must be 1
        return false;
      }
      int idxSeparator = -1;
      for (int i = 2; i < decryptedSignature.length; i++)
      {
        if (decryptedSignature[i] == 0)
        {
          idxSeparator = i;
          break;
        }
        if (decryptedSignature[i] != (byte)0xFF)
        {
          // padding bytes must be 0xFF
          return false;
        }
      }
      // Padding occupies indices 2 up to the separator, so index 10 means exactly 8 bytes of 0xFF.
      // Example for a 2048-bit key and SHA-256: a 256-byte block with 202 bytes of 0xFF, the
      // separator at 204 and a 51-byte DigestInfo filling the rest.
      if (idxSeparator < 10)
      {
        // missing separator or padding shorter than 8 bytes
        return false;
      }
      decryptedSignature = ByteUtils.subArray(decryptedSignature, idxSeparator + 1);

      DigestInfo digestInfo = DigestInfo.getInstance(decryptedSignature);
      // Re-encoding and comparing also rejects encodings that parse but are not DER.
      if (!Arrays.equals(digestInfo.getEncoded(ASN1Encoding.DER), decryptedSignature))
      {
        // DigestInfo must occupy the remaining bytes exactly
        return false;
      }
      // Passing false makes a buffer that is not a DigestInfo throw, which the catch turns into
      // false.
      DigestInfo expectedDigestInfo = createDigestInfo(baos.toByteArray(), false);

      // Comparing only OID and digest accepts the recovered and expected DigestInfo whether or not
      // each carries NULL parameters.
      return digestInfo.getAlgorithmId().getAlgorithm().getId()
          .equals(expectedDigestInfo.getAlgorithmId().getAlgorithm().getId())
          && Arrays.equals(digestInfo.getDigest(), expectedDigestInfo.getDigest());
    }
    catch (Exception e)
    {
      // fallback failed, overall signature verification failed
      return false;
    }
  }

  /**
   * returns a JCE digest algorithm name for the algorithm OID used in the
   * digest info algorithm OID
   *
   * @param algorithmId the algorithm identifier from digest info
   * @return the jce name
   */
  private String getJCEDigestAlgorithmName(AlgorithmIdentifier algorithmId)
  {
    if (algorithmId == null)
    {
      throw new IllegalArgumentException("invalid algorithm id null");
    }

    ASN1ObjectIdentifier algorithm = algorithmId.getAlgorithm();
    if (algorithm == null)
    {
      throw new IllegalArgumentException("invalid algorithm null");
    }

    String algorithmOID = algorithm.getId();
    if (algorithmOID == null)
    {
      throw new IllegalArgumentException("invalid algorithm OID null");
    }

    // Only id_sha224, id_sha256, id_sha384 and id_sha512 pass; SHA-1 or any other OID ends in the
    // exception below.
    if (MAP_OID_TO_JCE_NAME.containsKey(algorithmOID))
    {
      return MAP_OID_TO_JCE_NAME.get(algorithmOID);
    }
    throw new IllegalArgumentException("algorithm OID failed to be mapped to a JCE name: " + algorithmOID);
  }

  private void initDelegate() throws InvalidKeyException
  {
    // A new buffer drops any data from an earlier, unfinished operation.
    baos = new ByteArrayOutputStream();
    params.clear();
    paramSpecClasses.clear();
    privateKey = null;
    publicKey = null;
    try
    {
      // A new delegate per init discards parameters set on the previous one, which is why the
      // logging lists are cleared along with it.
      signature = Signature.getInstance("NONEwithRSA", "BC");
    }
    catch (NoSuchAlgorithmException | NoSuchProviderException e)
    {
      // Wrapped as InvalidKeyException because that is the checked exception the init methods are
      // declared to throw.
      throw new InvalidKeyException(e);
    }
  }

}
