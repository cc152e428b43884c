/*
 * Builds the owner section of a certificate view by parsing the subject distinguished name string
 * into a key-to-value map and reading named attributes out of it. Each attribute becomes a
 * labelled value whose label comes from ResourceHelper. Attributes missing from the subject become
 * empty strings rather than null. The full name prefers CN and falls back to given name plus
 * surname. Quoted values are unwrapped and stripped of backslashes before use.
 */
package com.lorrivel.x509.rest.common.certinfo;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.security.Principal;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Values for primitive fields are same as in {@link com.lorrivel.ccx509.CCX509CertificateInfo} object
 */

public class OwnerCertificateInfo implements IJsonComposite {
    private final CertificateInfoPrimitive ownerSurname;
    private final CertificateInfoPrimitive ownerGivenname;
    private final CertificateInfoPrimitive ownerFullName;
    private final CertificateInfoPrimitive ownerCountry;
    private final CertificateInfoPrimitive ownerRegion;
    private final CertificateInfoPrimitive ownerCity;
    private final CertificateInfoPrimitive ownerAddress;
    private final CertificateInfoPrimitive ownerSerialNumber;
    private final CertificateInfoPrimitive ownerPosition;
    private final CertificateInfoPrimitive ownerOrganization;
    private final CertificateInfoPrimitive ownerOrganizationUnit;
    private final CertificateInfoPrimitive ownerOrganizationIdentifier;
    private CertificateInfoPrimitive ownerPspOrganizationIdentifier;

    public OwnerCertificateInfo(CCX509CertificateInfo aCi) {
        Principal subjectPrincipal = aCi.getSubjectX500Principal();
        // The string is split only at a comma and whitespace followed by a key of letters or an
        // OID-style name and an equals sign. So a comma inside a value, as in O="X, Y", does not
        // start a new part, because what follows it is not a key and an equals sign.
        Stream<String> stringStream = Arrays.stream(subjectPrincipal.toString()
                .split(",\\s(?=([a-zA-Z]+|OID[\\.0-9]+)=)"));

        // This is a single-element array so the lambda below can increment a counter it could not
        // otherwise reassign.
        int[] tmpIndex = {0};
        // When the subject repeats a key, such as two OU entries, the merge function keeps the
        // first value and drops the later ones.
        Map<String, String> principalParts = stringStream
                .map(s -> {
                    String[] parts = s.split("=");
                    // A part without exactly one equals sign, for example a value that itself
                    // contains "=", is stored under a numeric placeholder key like "0" or "1" with
                    // an empty value. None of the attribute lookups below ever matches such a key.
                    if (parts.length != 2) {
                        return new String[]{String.format("%1$d", tmpIndex[0]++), ""};
                    }
                    return parts;
                })
                .collect(Collectors.toMap(
                        s -> s[0].trim(),
                        s -> s[1].trim(),
                        (first, second) -> first));

        ownerSurname = new CertificateInfoPrimitive(principalParts.getOrDefault("SURNAME", ""),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "surname")
        );
        ownerGivenname = new CertificateInfoPrimitive(principalParts.getOrDefault("GIVENNAME", ""),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "givenname")
        );
        if (principalParts.containsKey("CN")) {
            // Backslash escapes are removed first, then one pair of enclosing double quotes, so
            // "X, Y" in quotes becomes X, Y.
            ownerFullName = new CertificateInfoPrimitive(
                    principalParts.get("CN").replace("\\", "")
                            .replaceAll("^\"(.*)\"$", "$1"),
                    ResourceHelper.getInstance().getLocalizedString(getClass(), "fullName")
            );
        } else {
            // Without CN, the given name and surname are concatenated with no separator, so
            // GIVENNAME=A and SURNAME=B give "AB". With neither present, the result is an empty
            // string.
            ownerFullName = new CertificateInfoPrimitive(
                    principalParts.getOrDefault("GIVENNAME", "") + principalParts.getOrDefault("SURNAME", ""),
                    ResourceHelper.getInstance().getLocalizedString(getClass(), "fullName")
            );
        }
        ownerPosition = new CertificateInfoPrimitive(principalParts.getOrDefault("T", "")
                .replace("\\", "")
                .replaceAll("^\"(.*)\"$", "$1"),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "position")
        );
        ownerOrganization = new CertificateInfoPrimitive(principalParts.getOrDefault("O", "")
                .replace("\\", "")
                .replaceAll("^\"(.*)\"$", "$1"),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "organization")
        );
        ownerOrganizationUnit = new CertificateInfoPrimitive(principalParts.getOrDefault("OU", "")
                .replace("\\", "")
                .replaceAll("^\"(.*)\"$", "$1"),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "organizationUnit")
        );
        ownerCountry = new CertificateInfoPrimitive(principalParts.getOrDefault("C", ""),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "country")
        );
        ownerRegion = new CertificateInfoPrimitive(principalParts.getOrDefault("ST", ""),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "region")
        );
        ownerCity = new CertificateInfoPrimitive(principalParts.getOrDefault("L", ""),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "city")
        );
        ownerAddress = new CertificateInfoPrimitive(principalParts.getOrDefault("OID.2.5.4.16", ""),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "address")
        );
        ownerSerialNumber = new CertificateInfoPrimitive(principalParts.getOrDefault("SERIALNUMBER", ""),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "ownerSerialNumber")
        );
        ownerOrganizationIdentifier = new CertificateInfoPrimitive(principalParts.getOrDefault("OID.2.5.4.97", ""),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "organizationIdentifier")
        );
    }

    @Override
    public String getDescription() {
        return ResourceHelper.getInstance().getLocalizedString(getClass(),"owner");
    }
}
