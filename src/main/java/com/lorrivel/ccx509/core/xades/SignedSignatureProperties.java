/*
 * Holds the XAdES SignedSignatureProperties: the signing time and the SigningCertificateV2 part.
 * unmarshal requires both the SignedSignatureProperties element and SigningCertificateV2 but
 * treats SigningTime as optional, parsing it as an ISO instant. marshal builds the element, with
 * SigningTime first and then the certificate part, only when no element exists yet.
 */
package com.lorrivel.ccx509.core.xades;

import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SignedSignatureProperties {

    private Element thisNode;

    /**
     * Null after unmarshal when the SigningTime element is absent.
     */
    private final Instant signingTime;

    private final SigningCertificateV2 signingCertificateV2;

    /**
     * Takes the parent SignedProperties element and finds the SignedSignatureProperties child
     * inside it.
     */
    public static SignedSignatureProperties unmarshal(final Element signedPropertiesNode) throws CCX509InvalidSignatureFormatException {
        Instant signingTime = null;
        final Element signedSignaturePropertiesNode = MyXMLUtils.getChildWithLocalNameNSUri(
                signedPropertiesNode,
                "http://uri.etsi.org/01903/v1.3.2#", "SignedSignatureProperties"
        );
        if (null == signedSignaturePropertiesNode) {
            throw new CCX509InvalidSignatureFormatException("У структурі цифрового підпису відсутні підписані атрибути SignedSignatureProperties.");
        }
        final SigningCertificateV2 signingCertificateV2 = SigningCertificateV2.unmarshal(signedSignaturePropertiesNode);
        if (null == signingCertificateV2) {
            throw new CCX509InvalidSignatureFormatException("В підписаних атрибутах відсутній параметр SigningCertificateV2.");
        }
        final Node signingTimeNode = MyXMLUtils.getChildWithLocalNameNSUri(
                signedSignaturePropertiesNode,
                "http://uri.etsi.org/01903/v1.3.2#", "SigningTime"
        );
        if (null != signingTimeNode) {
            final String signingTimeStr = signingTimeNode.getTextContent();
            try {
                // ISO_INSTANT parsing errors, such as the unchecked DateTimeParseException, are
                // caught by the broad catch and rethrown as an invalid-format exception.
                TemporalAccessor ta = DateTimeFormatter.ISO_INSTANT.parse(signingTimeStr);
                signingTime = Instant.from(ta);
            } catch (Exception e) {
                throw new CCX509InvalidSignatureFormatException("Помилка у форматі SigningTime: " + e.getLocalizedMessage(), e);
            }
        }
        return new SignedSignatureProperties(signedSignaturePropertiesNode, signingTime, signingCertificateV2);
    }

    private SignedSignatureProperties(
            final Element signedSignaturePropertiesNode, final Instant signingTime,
            final SigningCertificateV2 signingCertificateV2
    ) {
        this.thisNode = signedSignaturePropertiesNode;
        this.signingTime = signingTime;
        this.signingCertificateV2 = signingCertificateV2;
    }

    /**
     * Builds an instance without an element; signingTime must be non-null before marshal, because
     * marshal truncates it without a null check.
     */
    @SuppressWarnings("unused")
    public SignedSignatureProperties(final Instant signingTime, final SigningCertificateV2 signingCertificateV2) {
        this.thisNode = null;
        this.signingTime = signingTime;
        this.signingCertificateV2 = signingCertificateV2;
    }

    @SuppressWarnings("unused")
    public Instant getSigningTime() {
        return signingTime;
    }

    public SigningCertificateV2 getSigningCertificateV2() {
        return signingCertificateV2;
    }

    @SuppressWarnings("unused")
    public Element getNode() {
        return thisNode;
    }

    public boolean marshal(final Document doc) {
        final boolean wasCreated = null == thisNode;
        if (wasCreated) {
            thisNode = doc.createElementNS(
                    "http://uri.etsi.org/01903/v1.3.2#",
                    "xades:SignedSignatureProperties"
            );
            final Element signingTimeNode = doc.createElementNS(
                    "http://uri.etsi.org/01903/v1.3.2#",
                    "xades:SigningTime"
            );
            // Fractional seconds are dropped before formatting, so an instant at 12:00:05.750 UTC
            // is written as 12:00:05Z.
            Instant signingTimeValue = signingTime.truncatedTo(ChronoUnit.SECONDS);
            String timeStr = DateTimeFormatter.ISO_INSTANT.format(signingTimeValue);
            signingTimeNode.setTextContent(timeStr);
            thisNode.appendChild(signingTimeNode);
            // The certificate part is optional here, unlike unmarshal, which rejects its absence.
            if (null != signingCertificateV2) {
                signingCertificateV2.marshal(doc);
                if (signingCertificateV2.getNode() != null) {
                    thisNode.appendChild(signingCertificateV2.getNode());
                }
            }
        }
        // True only when this call created the element; the element is not attached, so the caller
        // appends it to its parent.
        return wasCreated;
    }

}
