/*
 * Models a XAdES Cert element of CertIDTypeV2 form: a required CertDigest plus an optional
 * IssuerSerialV2 holding a base64 DER IssuerSerial. The same data is also kept as an ESSCertIDv2.
 * Instances come from a certificate under the default crypto policy, from a parsed DOM node, or
 * from an existing ESSCertIDv2. marshal builds the xades:Cert element with its CertDigest child
 * and, when an issuer serial is present, an IssuerSerialV2 child.
 */
package com.lorrivel.ccx509.core.xades;

import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.CryptoPolicy;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;

import java.io.IOException;
import java.util.Base64;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ess.ESSCertIDv2;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.IssuerSerial;

public class CertIDTypeV2 {

    /**
     * The checked unsupported-algorithm exception is wrapped in the unchecked
     * CCX509RuntimeException. The issuer serial comes from the computed ESSCertIDv2.
     */
    public static CertIDTypeV2 getInstance(CCX509Certificate cert) {
        try {
            CryptoConfig cryptoConfig = CryptoPolicy.getDefaultPolicy().getCryptoConfig();
            ESSCertIDv2 certId = cert.get_ESSCertIDv2(cryptoConfig);
            return new CertIDTypeV2(certId);
        } catch (CCX509UnsupportedAlgorithmException e) {
            throw new CCX509RuntimeException(e);
        }
    }

    /**
     * A missing CertDigest is a format error, while a missing IssuerSerialV2 leaves issuerSerial
     * null.
     */
    public static CertIDTypeV2 unmarshal(Element certNode) throws CCX509InvalidSignatureFormatException {
        CertDigest certDigest = CertDigest.unmarshal(certNode);
        if (null == certDigest) {
            throw new CCX509InvalidSignatureFormatException("Відсутній елемент CertDigest");
        }
        IssuerSerial issuerSerial = null;

        Node issuerSerialNode = MyXMLUtils.getChildWithLocalNameNSUri(certNode, "http://uri.etsi.org/01903/v1.3.2#", "IssuerSerialV2");
        if (null != issuerSerialNode) {
            String issuerSerialBase64 = issuerSerialNode.getTextContent();
            try {
                // Bad base64 raises IllegalArgumentException and bad DER raises IOException; both
                // become CCX509InvalidSignatureFormatException.
                byte[] issuerSerialBytes = Base64.getDecoder().decode(issuerSerialBase64);
                issuerSerial = IssuerSerial.getInstance(ASN1Sequence.fromByteArray(issuerSerialBytes));
            } catch (IllegalArgumentException | IOException e) {
                throw new CCX509InvalidSignatureFormatException("Помилка у форматі значення IssuerSerialV2: " + e.getLocalizedMessage(), e);
            }
        }

        return new CertIDTypeV2(certNode, certDigest, issuerSerial);
    }

    public CertIDTypeV2(Element thisNode, CertDigest certDigest, IssuerSerial issuerSerial) {
        this.thisNode = thisNode;
        this.certDigest = Objects.requireNonNull(certDigest);
        this.issuerSerial = issuerSerial;
        // The ESSCertIDv2 is rebuilt from the digest algorithm OID alone, with no parameters, plus
        // the hash value and the issuer serial. requireNonNull above fails first with a
        // NullPointerException if certDigest is null.
        AlgorithmIdentifier digestAlgId = new AlgorithmIdentifier(certDigest.getCertDigest().getAlg().getAlgDescriptor().getOid());
        this.essCertIDv2 = new ESSCertIDv2(digestAlgId, certDigest.getCertDigest().getValue(), issuerSerial);
    }

    /**
     * The issuerSerial argument is stored as given, separately from the one inside certId. The
     * CertDigest is derived from certId.
     */
    public CertIDTypeV2(Element thisNode, ESSCertIDv2 certId, IssuerSerial issuerSerial) {
        this.thisNode = thisNode;
        this.issuerSerial = issuerSerial;
        this.essCertIDv2 = certId;
        this.certDigest = new CertDigest(certId);
    }

    public CertIDTypeV2(ESSCertIDv2 certId) {
        this.thisNode = null;
        this.issuerSerial = certId.getIssuerSerial();
        this.essCertIDv2 = certId;
        this.certDigest = new CertDigest(certId);
    }

    /**
     * Without an issuer serial, the ESSCertIDv2 and the marshalled element carry only the digest.
     */
    public CertIDTypeV2(CertDigest certDigest) {
        this(null, certDigest, null);
    }

    /**
     * Возвращает ссылку на XML ноду
     * @return ссылка на XML ноду.
     */
    public Element getNode() {
        return this.thisNode;
    }

    public CertDigest getCertDigest() {
        return this.certDigest;
    }

    public IssuerSerial getIssuerSerial() {
        return this.issuerSerial;
    }

    public ESSCertIDv2 getESSCertIdV2() {
        return this.essCertIDv2;
    }

    /**
     * Returns false and does nothing when a node already exists, whether parsed or from an earlier
     * call.
     */
    public boolean marshal(Document doc) {
        boolean wasCreated = null == this.thisNode;
        if (wasCreated) {
            this.thisNode = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:Cert");
            // If the CertDigest was parsed from an existing node, its marshal does nothing and
            // getNode returns that node. appendChild then moves that node under the new Cert
            // element.
            this.certDigest.marshal(doc);
            Element el = this.certDigest.getNode();
            if (null != el) {
                this.thisNode.appendChild(el);
            }
            if (null != this.issuerSerial) {
                Element issuerSerialNode = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:IssuerSerialV2");
                // Base64 of the DER encoding, the reverse of the decoding done in unmarshal.
                String issuerSerialValue = Base64.getEncoder().encodeToString(issuerSerial.getDEREncoded());
                issuerSerialNode.setTextContent(issuerSerialValue);
                this.thisNode.appendChild(issuerSerialNode);
            }
        }
        return wasCreated;
    }

    final private CertDigest certDigest;
    final private IssuerSerial issuerSerial;
    final private ESSCertIDv2 essCertIDv2;
    private Element thisNode;
}
