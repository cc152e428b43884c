package com.lorrivel.ccx509.core.xades;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;

import java.util.Base64;
import java.util.Objects;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;

/**
 * Структура DigestMethodAndValue для XAdES/XMLDSig
 */
public class DigestMethodAndValue {
    
    /** Алгоритм обчислення дайджеста, закодованого в DigestValue. */
    private final DigestMethod digestAlg;
    
    /** Значення дайджеста. */
    private final byte[] digestValue;

    
    /**
     * Створює об'єкт з XAdES структурою даних DigestMethodAndValue з структури ASN.1.
     * @param digest    структура ASN.1 з алгоритмом і значенням дайджеста
     */
    public DigestMethodAndValue(DigestInfo digest) {
        this(digest.getAlgorithmId(), digest.getDigest());
    }

    /**
     * Створює об'єкт зі структурою DigestMethodAndValue з заданих параметрів.
     * @param digestAlg    ідентифікатор алгоритму хешування
     * @param digestValue    байтовий масив із дайджестом
     * @throws IllegalArgumentException  якщо алгоритм не підтримується або довжина дайджеста йому не відповідає
     */
    public DigestMethodAndValue(AlgorithmIdentifier digestAlg, byte[] digestValue) {
        this.digestAlg = DigestMethod.getInstance(digestAlg);
        this.digestValue = Objects.requireNonNull(digestValue);
        
        // перевіряємо, що дайджест відповідає алгоритму
        if (digestValue.length != this.digestAlg.getAlgDescriptor().getValueBitLength() / 8)
            throw new IllegalArgumentException(String.format("Довжина гешу не відповідає алгоритму гешування: OID=%s, length=%d", digestAlg.getAlgorithm(), digestValue.length));
    }
    
    /**
     * Used only when reading XML. Unlike the public constructor, it does not check the digest
     * length against the algorithm.
     */
    private DigestMethodAndValue(DigestMethod digestAlg, byte[] digestValue) {
        this.digestAlg = digestAlg;
        this.digestValue = digestValue;
    }
    
    
    /**
     * Створює об'єкт з батьківського вузла.
     * @param parentNode    вузол, в якому шукаються дочірні елементи з необхідними даними
     * @return  створений об'єкт
     * @throws com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException  якщо алгоритм хешування не підтримується
     * @throws javax.xml.crypto.MarshalException  якщо виникла помилка в даних
     */
    public static DigestMethodAndValue unmarshal(Node parentNode) throws MarshalException, CCX509UnsupportedAlgorithmException {
        // вузол DigestMethod
        Element digestMethodNode = MyXMLUtils.getChildWithLocalNameNSUri(parentNode, "http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
        if (null == digestMethodNode)
            throw new MarshalException("Відсутній елемент DigestMethod.");
        
        // вузол DigestValue
        Element digestValueNode = MyXMLUtils.getChildWithLocalNameNSUri(parentNode, "http://www.w3.org/2000/09/xmldsig#", "DigestValue");
        if (null == digestValueNode)
            throw new MarshalException("Відсутній елемент DigestValue.");
        
        // читаємо алгоритм 
        DigestMethod digestMethod = DigestMethod.unmarshal(digestMethodNode);
        
        // дістаємо значення дайджеста
        String digestValueBase64 = digestValueNode.getTextContent();

        if (null == digestValueBase64)
            throw new MarshalException("Відсутнє або пусте значення DigestValue в Reference.");

        // All whitespace and line breaks in the element text are removed before decoding.
        // The basic decoder would reject them.
        digestValueBase64 = digestValueBase64.replaceAll("\\s+", "");
        if (digestValueBase64.isEmpty()) {
            throw new MarshalException("Пусте значення DigestValue в Refserence.");
        }

        try {
            byte[] digestValue = Base64.getDecoder().decode(digestValueBase64);
            // Invalid Base64 throws IllegalArgumentException, which is turned into
            // MarshalException below.
            return new DigestMethodAndValue(digestMethod, digestValue);
        }
        catch (Exception e) {
            throw new MarshalException("Помилка у форматі значення DigestValue: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Створює елементи DigestMethod і DigestValue у вузлі.
     * @param doc   XML документ
     * @param parentNode   вузол, в якому слід створити елементи
     */
    public void marshal(Document doc, Element parentNode) {
        // If the DigestMethod already has its node, it is appended again. DOM then moves that node
        // from its old parent instead of copying it. DigestMethod comes first, then DigestValue.
        digestAlg.marshal(doc);
        Element digestAlgNode = digestAlg.getNode();
        if (null != digestAlgNode)
            parentNode.appendChild(digestAlgNode);

        Element e = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:DigestValue");

        String digestValueBase64 = new String( Base64.getEncoder().encode(digestValue) );
        e.setTextContent(digestValueBase64);

        parentNode.appendChild(e);
    }
    
    
    // === Методи доступу ===
    
    
    /**
     * Повертає опис алгоритму хешування.
     * @return опис алгоритму хешування
     */
    public DigestMethod getAlg() {
        return digestAlg;
    }
    
    /**
     * Повертає значення дайджеста.
     * @return значення дайджеста
     */
    public byte[] getValue() {
        // This returns the internal array itself, so changing it changes this object's digest.
        return digestValue;
    }

}
