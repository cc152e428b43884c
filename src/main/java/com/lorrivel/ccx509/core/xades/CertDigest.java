/*
 * Models a XAdES CertDigest element, the digest algorithm and digest value of a certificate, both
 * held in a DigestMethodAndValue. An instance is either parsed from an existing DOM node or built
 * from an ESSCertIDv2 or a certificate. marshal creates the DOM element only for instances that
 * have no node yet.
 */
package com.lorrivel.ccx509.core.xades;

import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ply.bouncycastle.asn1.ess.ESSCertIDv2;

public class CertDigest {
    /**
     * Returns null when the parent has no CertDigest child. An unsupported algorithm or a
     * malformed algorithm or value is rethrown as CCX509InvalidSignatureFormatException, keeping
     * the cause.
     */
    public static CertDigest unmarshal(Element parentNode) throws CCX509InvalidSignatureFormatException {

        // Находим ноду <CertDigest>
        Element thisNode = MyXMLUtils.getChildWithLocalNameNSUri(parentNode, "http://uri.etsi.org/01903/v1.3.2#", "CertDigest");
        if (null == thisNode) {
            return null;
        }

        DigestMethodAndValue digestAlgAndValue;
        try {
            digestAlgAndValue = DigestMethodAndValue.unmarshal(thisNode);
        } catch (CCX509UnsupportedAlgorithmException e) {
            throw new CCX509InvalidSignatureFormatException("Непідтримуваний алгоритм гешування в CertDigest: " + e.getLocalizedMessage(), e);
        } catch (MarshalException e) {
            throw new CCX509InvalidSignatureFormatException("Помилка у форматі алгоритму гешування або його значенні у структурі CertDigest: " + e.getLocalizedMessage(), e);
        }

        return new CertDigest(thisNode, digestAlgAndValue);
    }

    private CertDigest(Element thisNode, DigestMethodAndValue digestAlgAndValue) {
        this.thisNode = thisNode;
        this.digestAlgAndValue = digestAlgAndValue;
    }

    /**
     * Takes only the hash algorithm and hash from the ESSCertIDv2. With no node set, marshal will
     * build one.
     */
    public CertDigest(ESSCertIDv2 certId) {
        this.thisNode = null;
        this.digestAlgAndValue = new DigestMethodAndValue(certId.getHashAlgorithm(), certId.getCertHash());
    }

    public CertDigest(CryptoConfig cryptoConfig, CCX509Certificate cert) throws CCX509UnsupportedAlgorithmException, CCX509SignatureException {
        this.thisNode = null;
        // The ESSCertIDv2 is computed from the certificate under the given crypto configuration,
        // and only its hash algorithm and value are kept.
        ESSCertIDv2 certId = cert.get_ESSCertIDv2(cryptoConfig);
        this.digestAlgAndValue = new DigestMethodAndValue(certId.getHashAlgorithm(), certId.getCertHash());
    }

    /**
     * Возвращает XML DOM ноду - <CertDigest>
     * @return
     */
    public Element getNode() {
        return this.thisNode;
    }

    /**
     * Возвращает значение поля <CertDigest>
     * @return значение поля <CertDigest>
     */
    public DigestMethodAndValue getCertDigest() {
        return this.digestAlgAndValue;
    }

    /**
     * Создает структуру <CertDigest> при ее отсутствии.
     * @param doc - XML DOM.
     * @return истина, если структура <CertDigest> была создана. В случае, когда объект был
     * создан из существующей ноды, тоже возвращается ложь.
     */
    public boolean marshal(Document doc) {
        // The created element is not attached to any parent; callers append getNode() themselves.
        // A parsed instance, or one already marshalled, returns false and leaves the DOM
        // untouched.
        boolean wasCreated = null == this.thisNode;
        if (wasCreated) {
            this.thisNode = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:CertDigest");
            digestAlgAndValue.marshal(doc, this.thisNode);
        }
        return wasCreated;
    }

    final private DigestMethodAndValue digestAlgAndValue;
    private Element thisNode;
}
