/*
 * Extracts the issuer's distinguished-name attributes into localized primitives. The issuer
 * principal's string form is split into name=value pieces and collected into a map, and each
 * attribute is then looked up by its key; a missing key gives an empty string that serializes as
 * JSON null. Serialization uses the reflective IJsonComposite default, keyed by these field names.
 */
package com.lorrivel.x509.rest.common.certinfo;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.security.Principal;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class IssuerCertificateInfo implements IJsonComposite {
  //издатель
  private final CertificateInfoPrimitive issuerOrganization;
  private final CertificateInfoPrimitive issuerDepartment;
  private final CertificateInfoPrimitive issuerFullName;
  private final CertificateInfoPrimitive issuerCountry;
  private final CertificateInfoPrimitive issuerRegion;
  private final CertificateInfoPrimitive issuerCity;
  private final CertificateInfoPrimitive issuerAddress;
  private final CertificateInfoPrimitive issuerSerialNumber;
  private final CertificateInfoPrimitive issuerOrganizationIdentifier;

  public IssuerCertificateInfo(CCX509CertificateInfo aCi) {
    Principal subjectPrincipal = aCi.getIssuerX500Principal();
    // Splits only at a comma plus whitespace that is followed by a letters-only name or an
    // OID-prefixed name and "=", so a comma inside a value such as "Foo, Bar" stays in place.
    Stream<String> stringStream =
        Arrays.stream(subjectPrincipal.toString().split(",\\s(?=([a-zA-Z]+)=|(OID[\\.0-9]+)=)"));
    // Repeated attribute names are joined with ", ", e.g. OU=X and OU=Y give "X, Y".
    Map<String, String> principalParts = stringStream
        .map(s -> {
          // Each piece is split at every "=" and only the first two parts are kept, so a value
          // containing "=" is cut there, and a piece such as "CN=" with nothing after the sign
          // throws ArrayIndexOutOfBoundsException.
          String[] parts = s.split("=");
          return parts;
        })
        .collect(Collectors.toMap(s -> s[0].trim(), s -> s[1].trim(), (a, b) -> a + ", " + b));

    // Organization, department and name also drop every backslash and then one pair of enclosing
    // double quotes.
    issuerOrganization = new CertificateInfoPrimitive(principalParts.getOrDefault("O", "")
        .replace("\\", "")
        .replaceAll("^\"(.*)\"$", "$1"),
        ResourceHelper.getInstance().getLocalizedString(this.getClass(), "organization"));
    issuerDepartment = new CertificateInfoPrimitive(principalParts.getOrDefault("OU", "")
        .replace("\\", "")
        .replaceAll("^\"(.*)\"$", "$1"),
        ResourceHelper.getInstance().getLocalizedString(this.getClass(), "department"));
    issuerFullName = new CertificateInfoPrimitive(principalParts.getOrDefault("CN", "")
        .replace("\\", "")
        .replaceAll("^\"(.*)\"$", "$1"),
        ResourceHelper.getInstance().getLocalizedString(this.getClass(), "fullName"));
    issuerCountry = new CertificateInfoPrimitive(principalParts.getOrDefault("C", ""),
        ResourceHelper.getInstance().getLocalizedString(this.getClass(), "country"));
    issuerRegion = new CertificateInfoPrimitive(principalParts.getOrDefault("ST", ""),
        ResourceHelper.getInstance().getLocalizedString(this.getClass(), "region"));
    issuerCity = new CertificateInfoPrimitive(principalParts.getOrDefault("L", ""),
        ResourceHelper.getInstance().getLocalizedString(this.getClass(), "city"));
    issuerAddress = new CertificateInfoPrimitive(principalParts.getOrDefault("OID.2.5.4.16", ""),
        ResourceHelper.getInstance().getLocalizedString(this.getClass(), "address"));
    issuerSerialNumber = new CertificateInfoPrimitive(principalParts.getOrDefault("SERIALNUMBER", ""),
        ResourceHelper.getInstance().getLocalizedString(this.getClass(), "issuerSerialNumber"));
    issuerOrganizationIdentifier =
        new CertificateInfoPrimitive(principalParts.getOrDefault("OID.2.5.4.97", ""),
            ResourceHelper.getInstance().getLocalizedString(this.getClass(), "organizationIdentifier"));
  }

  @Override
  public String getDescription() {
    return ResourceHelper.getInstance().getLocalizedString(this.getClass(), "issuer");
  }
}
