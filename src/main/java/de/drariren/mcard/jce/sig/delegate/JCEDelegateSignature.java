package de.drariren.mcard.jce.sig.delegate;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * misc algorithms delegated signatures: RSA, RSA ISO 9796-2 (DINSIG), X9.62
 * ECDSA and CVC ECDSA, each with MD5, SHA1, SHA224, SHA256, SHA384, SHA512,
 * RIPEMD160 and WHIRLPOOL digests.
 */
public abstract class JCEDelegateSignature extends JCEDelegateBaseSignature
{

  /** The Constant LOG. */
  private static final Logger LOG = LoggerFactory.getLogger(JCEDelegateSignature.class);

  /**
   * Base class for CVC ECDSA signatures.
   */
  protected static abstract class CVCECDSASignature extends JCEDelegateSignature
  {

    /**
     * Instantiates a new cVC ecdsa signature.
     *
     * @param hashAlgorithm the hash algorithm
     */
    protected CVCECDSASignature(String hashAlgorithm)
    {
      // Every subclass gets a name such as "SHA256withCVC-ECDSA".
      super(hashAlgorithm, "CVC-ECDSA");
    }

    /**
     * CVC ECDSA signature with MD5 digest.
     */
    public static class MD5 extends JCEDelegateSignature.CVCECDSASignature
    {

      /**
       * Constructor for MD5.
       */
      public MD5()
      {
        // Simple names such as MD5 and SHA1 recur in the RSA, X9.62 and CVC families, so refer to
        // nested classes by their qualified name. This one is CVCECDSASignature.MD5, not
        // JCEDelegateSignature.MD5.
        super("MD5");
      }

    }

    /**
     * CVC ECDSA signature with SHA-1 digest.
     */
    public static class SHA1 extends JCEDelegateSignature.CVCECDSASignature
    {

      /**
       * Constructor for SHA1.
       */
      public SHA1()
      {
        super("SHA1");
      }

    }

    /**
     * CVC ECDSA signature with SHA-256 output digest.
     */
    public static class SHA256 extends JCEDelegateSignature.CVCECDSASignature
    {

      /**
       * Constructor for SHA256.
       */
      public SHA256()
      {
        super("SHA256");
      }

    }

    /**
     * CVC ECDSA signature with SHA-224 output digest.
     */
    public static class SHA224 extends JCEDelegateSignature.CVCECDSASignature
    {

      /**
       * Constructor for SHA224.
       */
      public SHA224()
      {
        super("SHA224");
      }

    }

    /**
     * CVC ECDSA signature with SHA-384 output digest.
     */
    public static class SHA384 extends JCEDelegateSignature.CVCECDSASignature
    {

      /**
       * Constructor for SHA384.
       */
      public SHA384()
      {
        super("SHA384");
      }

    }

    /**
     * CVC ECDSA signature with SHA-512 output digest.
     */
    public static class SHA512 extends JCEDelegateSignature.CVCECDSASignature
    {

      /**
       * Constructor for SHA512.
       */
      public SHA512()
      {
        super("SHA512");
      }

    }

    /**
     * CVC ECDSA signature with RIPEMD160 digest.
     */
    public static class RIPEMD160 extends JCEDelegateSignature.CVCECDSASignature
    {

      /**
       * Constructor for RIPEMD160.
       */
      public RIPEMD160()
      {
        super("RIPEMD160");
      }

    }

    /**
     * CVC ECDSA signature with WHIRLPOOL digest.
     */
    public static class WHIRLPOOL extends JCEDelegateSignature.CVCECDSASignature
    {

      /**
       * Constructor for WHIRLPOOL.
       */
      public WHIRLPOOL()
      {
        super("WHIRLPOOL");
      }

    }

  }

  /**
   * RSA signature with MD5 digest.
   */
  public static class MD5 extends JCEDelegateSignature.RSA
  {

    /**
     * Constructor for MD5.
     */
    public MD5()
    {
      // Each leaf fixes only the hash name, spelled as given, for example "SHA1" rather than
      // "SHA-1". The combined algorithm name keeps that spelling.
      super("MD5");
    }
  }

  /**
   * RSA ISO 9796-2 signature with MD5 digest.
   */
  public static class MD5DINSIG extends JCEDelegateSignature.RSADINSIG
  {
    /**
     * Constructor for MD5DINSIG.
     */
    public MD5DINSIG()
    {
      // The ISO 9796-2 leaves add DINSIG to the class name but pass the same hash name as the
      // matching plain RSA leaf.
      super("MD5");
    }
  }

  /**
   * RSA signature with RIPEMD160 digest.
   */
  public static class RIPEMD160 extends JCEDelegateSignature.RSA
  {

    /**
     * Constructor for RIPEMD160.
     */
    public RIPEMD160()
    {
      super("RIPEMD160");
    }
  }

  /**
   * RSA ISO 9796-2 signature with RIPEMD160 digest.
   */
  public static class RIPEMD160DINSIG extends JCEDelegateSignature.RSADINSIG
  {

    /**
     * Constructor for RIPEMD160DINSIG.
     */
    public RIPEMD160DINSIG()
    {
      super("RIPEMD160");
    }
  }

  /**
   * The Class RSA.
   */
  public static class RSA extends JCEDelegateSignature
  {

    /**
     * Constructor for RSA.
     *
     * @param hashAlgorithm the hash algorithm
     */
    public RSA(String hashAlgorithm)
    {
      // Names take the form "SHA512withRSA". Unlike the leaf classes, this class has no
      // constructor without arguments, so it only serves as a base.
      super(hashAlgorithm, "RSA");
    }
  }

  /**
   * The Class RSADINSIG.
   */
  public static class RSADINSIG extends JCEDelegateSignature
  {

    /**
     * Constructor for RSADINSIG.
     *
     * @param hashAlgorithm the hash algorithm
     */
    public RSADINSIG(String hashAlgorithm)
    {
      // Names take the form "SHA224withRSA/ISO9796-2rnd". The scheme string is appended after
      // "with" unchanged.
      super(hashAlgorithm, "RSA/ISO9796-2rnd");
    }
  }

  /**
   * RSA signature with SHA-1 output digest.
   */
  public static class SHA1 extends JCEDelegateSignature.RSA
  {

    /**
     * Constructor for SHA1.
     */
    public SHA1()
    {
      super("SHA1");
    }
  }

  /**
   * RSA ISO 9796-2 signature with SHA-1 digest.
   */
  public static class SHA1DINSIG extends JCEDelegateSignature.RSADINSIG
  {

    /**
     * Constructor for SHA1DINSIG.
     */
    public SHA1DINSIG()
    {
      super("SHA1");
    }
  }

  /**
   * RSA signature with SHA-224 output digest.
   */
  public static class SHA224 extends JCEDelegateSignature.RSA
  {

    /**
     * Constructor for SHA224.
     */
    public SHA224()
    {
      super("SHA224");
    }
  }

  /**
   * RSA ISO 9796-2 signature with SHA-224 digest.
   */
  public static class SHA224DINSIG extends JCEDelegateSignature.RSADINSIG
  {

    /**
     * Constructor for SHA224DINSIG.
     */
    public SHA224DINSIG()
    {
      super("SHA224");
    }
  }

  /**
   * RSA signature with SHA-256 output digest.
   */
  public static class SHA256 extends JCEDelegateSignature.RSA
  {

    /**
     * Constructor for SHA256.
     */
    public SHA256()
    {
      super("SHA256");
    }
  }

  /**
   * RSA ISO 9796-2 signature with SHA-256 digest.
   */
  public static class SHA256DINSIG extends JCEDelegateSignature.RSADINSIG
  {

    /**
     * Constructor for SHA256DINSIG.
     */
    public SHA256DINSIG()
    {
      super("SHA256");
    }
  }

  /**
   * RSA signature with SHA-384 output digest.
   */
  public static class SHA384 extends JCEDelegateSignature.RSA
  {

    /**
     * Constructor for SHA384.
     */
    public SHA384()
    {
      super("SHA384");
    }
  }

  /**
   * RSA ISO 9796-2 signature with SHA-384 digest.
   */
  public static class SHA384DINSIG extends JCEDelegateSignature.RSADINSIG
  {

    /**
     * Constructor for SHA384DINSIG.
     */
    public SHA384DINSIG()
    {
      super("SHA384");
    }
  }

  /**
   * RSA signature with SHA-512 output digest.
   */
  public static class SHA512 extends JCEDelegateSignature.RSA
  {

    /**
     * Constructor for SHA512.
     */
    public SHA512()
    {
      super("SHA512");
    }
  }

  /**
   * RSA ISO 9796-2 signature with SHA-512 digest.
   */
  public static class SHA512DINSIG extends JCEDelegateSignature.RSADINSIG
  {

    /**
     * Constructor for SHA512DINSIG.
     */
    public SHA512DINSIG()
    {
      super("SHA512");
    }
  }

  /**
   * Base class for X9.62 ECDSA signatures.
   */
  protected static abstract class X962ECDSASignature extends JCEDelegateSignature
  {

    /**
     * Instantiates a new x962 ecdsa signature.
     *
     * @param hashAlgorithm the hash algorithm
     */
    protected X962ECDSASignature(String hashAlgorithm)
    {
      // Names take the form "SHA384withECDSA". The X9.62 and CVC families differ only in this
      // scheme string.
      super(hashAlgorithm, "ECDSA");
    }

    /**
     * X9.62 ECDSA signature with MD5 digest.
     */
    public static class MD5 extends JCEDelegateSignature.X962ECDSASignature
    {

      /**
       * Constructor for MD5.
       *
       * @throws NoSuchAlgorithmException         the no such algorithm exception
       * @throws NoSuchProviderException          the no such provider exception
       */
      public MD5() throws NoSuchAlgorithmException, NoSuchProviderException
      {
        super("MD5");
      }

    }

    /**
     * X9.62 ECDSA signature with SHA-1 digest.
     */
    public static class SHA1 extends JCEDelegateSignature.X962ECDSASignature
    {

      /**
       * Constructor for SHA1.
       */
      public SHA1()
      {
        super("SHA1");
      }

    }

    /**
     * X9.62 ECDSA signature with SHA-256 digest.
     */
    public static class SHA256 extends JCEDelegateSignature.X962ECDSASignature
    {

      /**
       * Constructor for SHA256.
       */
      public SHA256()
      {
        super("SHA256");
      }

    }

    /**
     * X9.62 ECDSA signature with SHA-224 digest.
     */
    public static class SHA224 extends JCEDelegateSignature.X962ECDSASignature
    {

      /**
       * Constructor for SHA224.
       */
      public SHA224()
      {
        super("SHA224");
      }

    }

    /**
     * X9.62 ECDSA signature with SHA-384 digest.
     */
    public static class SHA384 extends JCEDelegateSignature.X962ECDSASignature
    {

      /**
       * Constructor for SHA384.
       */
      public SHA384()
      {
        super("SHA384");
      }

    }

    /**
     * X9.62 ECDSA signature with SHA-512 digest.
     */
    public static class SHA512 extends JCEDelegateSignature.X962ECDSASignature
    {

      /**
       * Constructor for SHA512.
       */
      public SHA512()
      {
        super("SHA512");
      }

    }

    /**
     * X9.62 ECDSA signature with RIPEMD160 digest.
     */
    public static class RIPEMD160 extends JCEDelegateSignature.X962ECDSASignature
    {

      /**
       * Constructor for RIPEMD160.
       */
      public RIPEMD160()
      {
        super("RIPEMD160");
      }

    }

    /**
     * X9.62 ECDSA signature with WHIRLPOOL digest.
     */
    public static class WHIRLPOOL extends JCEDelegateSignature.X962ECDSASignature
    {

      /**
       * Constructor for WHIRLPOOL.
       */
      public WHIRLPOOL()
      {
        super("WHIRLPOOL");
      }

    }

  }

  /**
   * RSA ISO 9796-2 signature with WHIRLPOOL digest.
   */
  public static class WHIRLPOOLDINSIG extends JCEDelegateSignature.RSADINSIG
  {

    /**
     * Constructor for WHIRLPOOLDINSIG.
     */
    public WHIRLPOOLDINSIG()
    {
      // These two WHIRLPOOL classes sit beside the X9.62 block. JCEDelegateSignature.WHIRLPOOL is
      // RSA, while X962ECDSASignature.WHIRLPOOL and CVCECDSASignature.WHIRLPOOL are ECDSA.
      super("WHIRLPOOL");
    }
  }

  /**
   * RSA signature with WHIRLPOOL digest.
   */
  public static class WHIRLPOOL extends JCEDelegateSignature.RSA
  {

    /**
     * Constructor for WHIRLPOOL.
     */
    public WHIRLPOOL()
    {
      super("WHIRLPOOL");
    }
  }

  /**
   * Constructor for JCEDelegateSignature.
   *
   * @param hashAlgorithm            the hash algorithm
   * @param algorithm the algorithm
   */
  protected JCEDelegateSignature(String hashAlgorithm, String algorithm)
  {
    // The full name is the hash, then "with", then the scheme. For example, "SHA256" and "RSA"
    // give "SHA256withRSA", and "SHA1" with "RSA/ISO9796-2rnd" gives "SHA1withRSA/ISO9796-2rnd".
    super(hashAlgorithm + "with" + algorithm);

    // This is logged at info level for every instance. getClass() names the concrete nested
    // subclass, such as JCEDelegateSignature$SHA256, not this abstract class.
    LOG.info("creating {} with {} - full algorithm: {}", getClass().getName(), hashAlgorithm, algorithm);
  }

}
