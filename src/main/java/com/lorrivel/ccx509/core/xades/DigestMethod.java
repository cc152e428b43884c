package com.lorrivel.ccx509.core.xades;

import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig;
import com.lorrivel.ccx509.core.crypto.CryptoOids;

import java.util.HashMap;
import java.util.Map;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Клас для інкапсулювання зведень про підтримувані алгоритми хешування та про формат відповідного елемента XAdES/XMLDSig 
 */
public class DigestMethod {
    private Element thisNode; //!< Ця нода, або null, якщо об'єкт не представляє жоден реальний елемент
    
    private final String algorithmURI; //URI алгоритму хешування
    private final CryptoAlgsConfig.DigestAlgDescriptor digestAlgDesc;//Дескриптор алгоритму гешування
    
    private static final Map<ASN1ObjectIdentifier, DigestMethod> digestMethodTable;//Таблиця відповідності OID алгоритму та методу хешування
    
    private static final Map<String, CryptoAlgsConfig.DigestAlgDescriptor> digestNameToAlgDesc;
    
    //Заповнення таблиць підтримуваних алгоритмів
    static {
        // Both tables are filled once when the class loads and are only read afterwards. Any
        // failure while building them makes the class unusable through CCX509RuntimeException.
        digestMethodTable = new HashMap<ASN1ObjectIdentifier, DigestMethod>();
        digestNameToAlgDesc = new HashMap<String, CryptoAlgsConfig.DigestAlgDescriptor>();
        
        try {
            CryptoAlgsConfig.DigestAlgDescriptor digestAlgDesc;
            String xadesDigestName;
                
            // Each algorithm is registered twice: by OID, for building from ASN.1, and by the name
            // after '#', for reading from XML. Both entries must be kept in step.
            digestAlgDesc = CryptoAlgsConfig.getDigestDescriptor(CryptoOids.id_gost34311);
            xadesDigestName = "gost34311";
            digestMethodTable.put(CryptoOids.id_gost34311, new DigestMethod("http://www.w3.org/2001/04/xmlenc#" + xadesDigestName, digestAlgDesc));
            digestNameToAlgDesc.put(xadesDigestName, digestAlgDesc);
                
            digestAlgDesc = CryptoAlgsConfig.getDigestDescriptor(CryptoOids.id_Kupyna256);
            xadesDigestName = "dstu7564-256";
            digestMethodTable.put(CryptoOids.id_Kupyna256, new DigestMethod("http://www.w3.org/2001/04/xmlenc#" + xadesDigestName, digestAlgDesc));
            digestNameToAlgDesc.put(xadesDigestName, digestAlgDesc);

            digestAlgDesc = CryptoAlgsConfig.getDigestDescriptor(CryptoOids.id_Kupyna384);
            xadesDigestName = "dstu7564-384";
            digestMethodTable.put(CryptoOids.id_Kupyna384, new DigestMethod("http://www.w3.org/2001/04/xmlenc#" + xadesDigestName, digestAlgDesc));
            digestNameToAlgDesc.put(xadesDigestName, digestAlgDesc);

            digestAlgDesc = CryptoAlgsConfig.getDigestDescriptor(CryptoOids.id_Kupyna512);
            xadesDigestName = "dstu7564-512";
            digestMethodTable.put(CryptoOids.id_Kupyna512, new DigestMethod("http://www.w3.org/2001/04/xmlenc#" + xadesDigestName, digestAlgDesc));
            digestNameToAlgDesc.put(xadesDigestName, digestAlgDesc);

            digestAlgDesc = CryptoAlgsConfig.getDigestDescriptor(CryptoOids.id_sha256);
            xadesDigestName = "sha256";
            digestMethodTable.put(CryptoOids.id_sha256, new DigestMethod("http://www.w3.org/2001/04/xmlenc#" + xadesDigestName, digestAlgDesc));
            digestNameToAlgDesc.put(xadesDigestName, digestAlgDesc);

            digestAlgDesc = CryptoAlgsConfig.getDigestDescriptor(CryptoOids.id_sha384);
            xadesDigestName = "sha384";
            // SHA-384 alone uses the xmldsig-more namespace. Reading matches only the text after
            // '#', so the namespace part of the URI is not checked on input.
            digestMethodTable.put(CryptoOids.id_sha384, new DigestMethod("http://www.w3.org/2001/04/xmldsig-more#" + xadesDigestName, digestAlgDesc));
            digestNameToAlgDesc.put(xadesDigestName, digestAlgDesc);

            digestAlgDesc = CryptoAlgsConfig.getDigestDescriptor(CryptoOids.id_sha512);
            xadesDigestName = "sha512";
            digestMethodTable.put(CryptoOids.id_sha512, new DigestMethod("http://www.w3.org/2001/04/xmlenc#" + xadesDigestName, digestAlgDesc));
            digestNameToAlgDesc.put(xadesDigestName, digestAlgDesc);
                
        }
        catch (Exception e) {
            throw new CCX509RuntimeException("Помилка ініціалізації таблиці алгоритмів гешування: " + e.getLocalizedMessage(), e);
        }
    }
    
    
    // === Фабрикувалки ===
    
    /**
     * Формує об'єкт з описом параметрів алгоритму хешування, <em>НЕ</em> пов'язаний ні з яким елементом.
     * @param digestAlg  ідентифікатор алгоритму хешування
     * @return опис алгоритму хешування
     * @throws IllegalArgumentException  якщо алгоритм хешування не підтримується
     */
    public static DigestMethod getInstance(AlgorithmIdentifier digestAlg) {
        // The entry taken from the table is never handed out. A new instance with no node is
        // returned instead, because marshal sets thisNode and would otherwise change the shared
        // table entry.
        DigestMethod digestMethod = digestMethodTable.get(digestAlg.getAlgorithm());
        if (null == digestMethod)
            throw new IllegalArgumentException(String.format("Непідтримуваний алгоритм гешування: %s.", digestAlg.getAlgorithm()));
        return new DigestMethod(null, digestMethod.getAlgorithmURI(), digestMethod.getAlgDescriptor());
    }

    /**
     * Створює об'єкт опису алгоритму хешування з XML документу із заданого елемента.
     * @param digestMethodNode  вузол з елементом
     * @return  створений об'єкт
     * @throws com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException  якщо алгоритм хешування не підтримується
     * @throws javax.xml.crypto.MarshalException  якщо виникла помилка в даних
     */
    public static DigestMethod unmarshal(Element digestMethodNode) throws CCX509UnsupportedAlgorithmException, MarshalException {

        // отримання значення атрибута із ідентифікатором алгоритма
        NamedNodeMap attrsNodes = digestMethodNode.getAttributes();
        if (null == attrsNodes)
            throw new MarshalException("Відсутній алгоритм дайджесту у DigestMethod.");
        
        Node algNode = attrsNodes.getNamedItem("Algorithm");
        if (null == algNode)
            throw new MarshalException("Відсутній атрибут з алгоритмом дайджеста у DigestMethod.");
        String algorithmURI = algNode.getNodeValue();
        
        // пошук назви алгоритму
        int index = algorithmURI.lastIndexOf((byte)'#');
        if (index < 0)
            throw new MarshalException("Помилка у форматі значення атрибута з алгоритмом дайджеста у DigestMethod.");
        String digestAlgName = algorithmURI.substring(index+1);
        
        // ідентифікація алгоритма за назвою
        CryptoAlgsConfig.DigestAlgDescriptor digestAlgDesc = digestNameToAlgDesc.get(digestAlgName);
        // An unknown name raises the unsupported-algorithm exception rather than MarshalException,
        // so callers can tell a well-formed but unsupported algorithm apart from a malformed
        // element.
        if (null == digestAlgDesc)
            throw new CCX509UnsupportedAlgorithmException(String.format("Непідтримуваний алгоритм дайджесту у DigestMethod: %s.", digestAlgName));
        
        // The object keeps the source element, so a later marshal returns false and adds no new
        // node.
        return new DigestMethod(digestMethodNode, algorithmURI, digestAlgDesc);
    }
    
    
    // === Конструктори ===
    
    /**
     * Конструктор з зазначенням вузла з елементом та URI згідно XMLDSig і опису алгоритма.
     * @param thisNode  вузол, що фактично представляє елемент
     * @param digestAlgorithmURI  URI згідно XMLDSig
     * @param digestAlg  параметри алгоритму хешування
     */
    private DigestMethod(Element thisNode, String digestAlgorithmURI, CryptoAlgsConfig.DigestAlgDescriptor digestAlg) {
        this.thisNode = thisNode;
        algorithmURI = digestAlgorithmURI;
        digestAlgDesc = digestAlg;
    }
    
    /**
     * Конструктор з зазначенням URI згідно XMLDSig і опису алгоритма.
     * @param digestAlgorithmURI  URI згідно XMLDSig
     * @param digestAlg  параметри алгоритму хешування
     */
    private DigestMethod(String digestAlgorithmURI, CryptoAlgsConfig.DigestAlgDescriptor digestAlg) {
        this(null, digestAlgorithmURI, digestAlg);
    }
        
    
    // === Методи доступу ===
    
    /**
     * Повертає URI згідно XMLDSig.
     * @return  URI згідно XMLDSig
     */
    public String getAlgorithmURI() {
        return algorithmURI;
    }
    
    /**
     * Повертає дескриптор алгоритма хешування.
     * @return дескриптор алгоритму хешування
     */
    public CryptoAlgsConfig.DigestAlgDescriptor getAlgDescriptor() {
        return digestAlgDesc;
    }
    
    /**
     * Повертає ноду з елементом, або {@code null}, якщо елемент відсутній.
     * @return нода з елементом
     */
    public Element getNode() {
        return thisNode;
    }
    

    /**
     * Створює відповідні елементи XAdES/XML з об'єктів поданих в цій структурі.
     * @param doc   XML документ
     * @return  {@code true}, якщо елемент було таки створено (він не існував раніше), {@code false} - якщо елемент вже існував
     */
    public boolean marshal(Document doc) {
        boolean wasCreated = null == thisNode;
        if (wasCreated) {
            // Algorithm is the only content. It is written from the stored URI exactly as it was
            // given or read.
            thisNode = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:DigestMethod");
            thisNode.setAttribute("Algorithm", algorithmURI);
        }
        return wasCreated;
    }

}
