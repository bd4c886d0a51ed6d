// Stand-in for the smart card's JCA provider (OCF): holds the certificate read from the card.
package de.bos_bremen.gov2.jca_provider;

import java.security.cert.X509Certificate;

public class CertificateBag
{

  private final X509Certificate certificate;

  public CertificateBag(X509Certificate certificate)
  {
    this.certificate = certificate;
  }

  public X509Certificate getCertificate()
  {
    return certificate;
  }

}
