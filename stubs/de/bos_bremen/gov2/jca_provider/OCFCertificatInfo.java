// Stand-in for the smart card's JCA provider (OCF): what the card tells of a key's certificate.
package de.bos_bremen.gov2.jca_provider;

public class OCFCertificatInfo
{

  private final CertificateBag certificateBag;

  public OCFCertificatInfo(CertificateBag certificateBag)
  {
    this.certificateBag = certificateBag;
  }

  public CertificateBag getCertificateBag()
  {
    return certificateBag;
  }

}
