// Stand-in for the smart card's JCA provider (OCF): no card here, so a card key is a software RSA
// private key together with the card's certificate.
package de.bos_bremen.gov2.jca_provider;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A private key held by the card; only the card, here the provider "OCF", signs with it.
 */
public class OCFPrivateKey implements PrivateKey
{

  private final PrivateKey softwareKey;

  private final OCFCertificatInfo certificatInfo;

  /**
   * Makes a stand-in card key.
   *
   * @param softwareKey the RSA private key that stands for the card's key
   * @param certificate the card's certificate for that key
   */
  public OCFPrivateKey(PrivateKey softwareKey, X509Certificate certificate)
  {
    this.softwareKey = softwareKey;
    this.certificatInfo = new OCFCertificatInfo(new CertificateBag(certificate));
  }

  public OCFCertificatInfo getOCFCertificatInfo()
  {
    return certificatInfo;
  }

  PrivateKey getSoftwareKey()
  {
    return softwareKey;
  }

  @Override
  public String getAlgorithm()
  {
    return "RSA";
  }

  /** A card key can not be exported. */
  @Override
  public String getFormat()
  {
    return null;
  }

  /** A card key can not be exported. */
  @Override
  public byte[] getEncoded()
  {
    return null;
  }

}
