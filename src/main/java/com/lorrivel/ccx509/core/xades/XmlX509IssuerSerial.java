package com.lorrivel.ccx509.core.xades;

import java.math.BigInteger;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Структура IssuerSerial в блоке CertID профильных свойств формата XAdES.
 */
public class XmlX509IssuerSerial {
    /**
     * Разбор структуры IssuerSerial.
     * @param parentNode <b>CertID</b> ЭП в формате XAdES.
     * @return Разобранная структура <b>IssuerSerial</b>.
     * @throws MarshalException В случае ошибки разбора.
     */
    public static XmlX509IssuerSerial unmarshal(Element parentNode) throws MarshalException {
        // Only the first IssuerSerial child in the XML Signature namespace is read; any others are
        // ignored.
        Element thisNode = MyXMLUtils.getChildWithLocalNameNSUri(parentNode, XMLSignature.XMLNS, "IssuerSerial");
        if(null == thisNode) throw new MarshalException("Відсутня структура IssuerSerial.");

        X500Principal issuerName = null;
        Node issuerNode = MyXMLUtils.getChildWithLocalNameNSUri(thisNode, XMLSignature.XMLNS, "X509IssuerName");
        if(null == issuerNode) throw new MarshalException("Відсутній елемент X509IssuerName у структурі IssuerSerial.");
        try {
            // getTextContent joins all descendant text, so surrounding whitespace or nested markup
            // reaches the X500Principal parser unchanged.
            String issuerNameStr = issuerNode.getTextContent();
            issuerName = new X500Principal(issuerNameStr);
        }
        catch(Exception e) {
            // Any parse failure, including the IllegalArgumentException that X500Principal throws
            // for a malformed name, is rethrown as MarshalException with the cause kept.
            throw new MarshalException("Помилка у форматі значення елемента X509IssuerName у структурі IssuerSerial: "+ e.getLocalizedMessage(), e);
        }

        BigInteger serial = null;
        Node serialNode = MyXMLUtils.getChildWithLocalNameNSUri(thisNode, XMLSignature.XMLNS, "X509SerialNumber");
        if(null == serialNode) throw new MarshalException("Відсутній елемент X509SerialNumber у структурі IssuerSerial.");
        try {
            String serialStr = serialNode.getTextContent();
            // BigInteger accepts only an optional sign and decimal digits; whitespace around the
            // number makes parsing fail, e.g. " 12" is rejected while "12" gives 12.
            serial = new BigInteger(serialStr);
        }
        catch(Exception e) {
            throw new MarshalException("Помилка у форматі значення елемента X509SerialNumber у структурі IssuerSerial: "+e.getLocalizedMessage(), e);
        }

        // The element is kept alongside the parsed values so callers can reach the DOM node it
        // came from.
        return new XmlX509IssuerSerial(thisNode, issuerName, serial);
    }

    private Element thisNode;
    private final X500Principal issuer;
    private final BigInteger serial;

    private XmlX509IssuerSerial(Element thisNode, X500Principal issuer, BigInteger serial) {
        this.thisNode = thisNode;
        this.issuer = issuer;
        this.serial = serial;
    }

    /**
     * Вернуть DOM представление текущей структуры. Объект DOM привязан к тому XML документу,
     * из которого структура была разобрана методом <code>unmarshal(Element parentNode)</code> .
     * @return DOM представление.
     */
    public Element getNode() {
        return thisNode;
    }

    /**
     * Вернуть имя издателя (issuer) сертификата подписчика.
     * @return Имя издателя.
     */
    public X500Principal getIssuer() {
        return issuer;
    }

    /**
     * Вернуть серийный номер сертификата подписчика.
     * @return Серийный номер.
     */
    public BigInteger getSerial() {
        return serial;
    }

    /**
     * Хеш текущего обхекта.
     * @return Хеш.
     */
    @Override
    public int hashCode() {
        // Built from issuer and serial only, both non-null after unmarshal; the DOM node does not
        // affect the hash. Example: issuer hash 2, serial 5 gives 31*2+5 = 67.
        return 31*issuer.hashCode()+serial.hashCode();
    }

    /**
     * Внутренное представление текущего объекта в виде строки.
     * @return Внутренное представление. 
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("issuer=");
        sb.append(issuer.toString());
        sb.append(",\nserial=");
        sb.append(serial.toString());

        return sb.toString();


    }
}
