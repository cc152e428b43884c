/*
 * Builds the top-level JSON view of one certificate: the owner, issuer, public-key and extensions
 * sections are each built from the same CCX509CertificateInfo, and the serial number and validity
 * dates become primitives with localized descriptions. All parts are computed once in the
 * constructor and held in final fields. Serialization goes through the reflective
 * IJsonComposite.getJsonValue, so each field name here becomes a JSON key.
 */
package com.lorrivel.x509.rest.common.certinfo;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;

import jakarta.json.JsonObject;

public class CertificateInfo implements IJsonComposite {
    private final OwnerCertificateInfo ownerCertificateInfo;
    private final IssuerCertificateInfo issuerCertificateInfo;
    private final PublicKeyCertificateInfo publicKeyCertificateInfo;
    private final CertificateInfoPrimitive certificateSerialNumber;
    private final CertificateInfoPrimitive notBefore;
    private final CertificateInfoPrimitive notAfter;
    private final ExtensionsCertificateInfo extensionsCertificateInfo;

    public CertificateInfo(CCX509CertificateInfo aCi) {
        ownerCertificateInfo = new OwnerCertificateInfo(aCi);
        issuerCertificateInfo = new IssuerCertificateInfo(aCi);
        publicKeyCertificateInfo = new PublicKeyCertificateInfo(aCi);
        extensionsCertificateInfo = new ExtensionsCertificateInfo(aCi);
        // The serial number is rendered in radix 16 and upper-cased, e.g. 255 becomes FF.
        certificateSerialNumber =
                new CertificateInfoPrimitive(aCi.get_subject_serial_number().toString(16).toUpperCase(),
                        ResourceHelper.getInstance().getLocalizedString(this.getClass(), "certificateSerialNumber"));

        notBefore = new CertificateInfoPrimitive(Util.getIso8601Date(aCi.getNotBefore()),
                ResourceHelper.getInstance().getLocalizedString(this.getClass(), "notBefore"));
        notAfter = new CertificateInfoPrimitive(Util.getIso8601Date(aCi.getNotAfter()),
                ResourceHelper.getInstance().getLocalizedString(this.getClass(), "notAfter"));
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public JsonObject getJsonObject() {
        // The inherited getJsonValue builds a JsonObject, so the cast holds; returning it directly
        // leaves the root without the description/value wrapper of IJsonPrimitive.getJsonObject,
        // so the empty description above is not emitted here.
        return (JsonObject) getJsonValue();
    }

    public OwnerCertificateInfo getOwnerCertificateInfo() {
        return ownerCertificateInfo;
    }

    public IssuerCertificateInfo getIssuerCertificateInfo() {
        return issuerCertificateInfo;
    }

    public PublicKeyCertificateInfo getPublicKeyCertificateInfo() {
        return publicKeyCertificateInfo;
    }

    public CertificateInfoPrimitive getCertificateSerialNumber() {
        return certificateSerialNumber;
    }

    public CertificateInfoPrimitive getNotBefore() {
        return notBefore;
    }

    public CertificateInfoPrimitive getNotAfter() {
        return notAfter;
    }

    public ExtensionsCertificateInfo getExtensionsCertificateInfo() {
        return extensionsCertificateInfo;
    }
}
