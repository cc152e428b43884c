package com.lorrivel.ccx509.core.xades;

import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig;
import com.lorrivel.ccx509.core.crypto.JCEHelper;

import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Инкапсуляция алгоритма электронной подписи.
 */
public class SignatureMethod {

    private Element thisNode; // То бишь &lt;ds:SignatureMethod &gt;

    /**
     * Внутренний (выделенный из thisNode) идентификатор алгоритма
     * (значение атрибута Algorithm).
     */
    private final String algorithmURI;

    /*
     * Кэш - то бишь, внутренние значения, парсимые внутри.
     */

    /**
     * То бишь, описание алгоритма цифровой подписи из
     * конфигурации {@link com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig}.
     */
    private CryptoAlgsConfig.SigAlgDescriptor sigAlgDesc;

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    /**
     * Деинициализировать метод подписи из ноды.
     *
     * @param sigMethodNode XML: SignatureMethod
     * @return Деинициализированный XAdES-BES:SignatureMethod
     * @throws com.lorrivel.ccx509.CCX509InvalidSignatureFormatException
     *         Ошибка формата подписи.
     * @throws com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException
     *         НЕподдерживаемый алгоритм цифровой подписи.
     */
    public static SignatureMethod getInstance(Element sigMethodNode)
            throws CCX509InvalidSignatureFormatException,
            CCX509UnsupportedAlgorithmException {
        // Деинициализация атрибутов ноды
        NamedNodeMap attrsNodes = sigMethodNode.getAttributes();
        // A missing attribute map is reported as a format error rather than left to fail later as
        // a null dereference.
        if (null == attrsNodes) {
            throw new CCX509InvalidSignatureFormatException(
                    "Відсутній алгоритм електронного підпису у SignatureMethod.");
        }
        Node algNode = attrsNodes.getNamedItem("Algorithm");
        if (null == algNode) {
            throw new CCX509InvalidSignatureFormatException(
                    "Відсутній атрибут з алгоритмом електронного підпису у SignatureMethod.");
        }
        // An empty or hash-less value fails the '#' check below, so only values of the form
        // "...#sig-digest" get through.
        final String algorithmURI = algNode.getNodeValue();

        // Парсим собственно алгоритм
        int index = algorithmURI.lastIndexOf('#');
        if (index < 0) {
            throw new CCX509InvalidSignatureFormatException(
                    "Помилка у форматі значення атрибута з алгоритмом електронного підпису у SignatureMethod.");
        }
        String algPart = algorithmURI.substring(index + 1);
        // Получаем собственные компоненты
        index = algPart.indexOf('-');
        if (index < 0) {
            throw new CCX509InvalidSignatureFormatException(
                    String.format("Помилка у форматі значення атрибута з алгоритмом електронного підпису у SignatureMethod: %s.",
                            algPart));
        }
        String sigAlgName = algPart.substring(0, index);
        String digestAlgName = algPart.substring(index + 1);

        // The unsafe lookup returns null for unknown names; that null becomes the typed
        // unsupported-algorithm exception here.
        String completeSigAlgName = JCEHelper.createSigAlgName(sigAlgName, digestAlgName);
        CryptoAlgsConfig.SigAlgDescriptor sigAlgDesc = CryptoAlgsConfig.getSigAlgDescriptorUnsafe(completeSigAlgName);
        if (null == sigAlgDesc) {
            throw new CCX509UnsupportedAlgorithmException(
                    String.format("Непідтримуваний алгоритм електронного підпису у SignatureMethod: %s.",
                            algPart));
        }

        // The parsed node is kept, so marshal will not build a second element for this object.
        return new SignatureMethod(sigMethodNode, algorithmURI, sigAlgDesc);
    }

    /**
     * Собственно, конструирующий код SignatureMethod.
     * @param thisNode Эта нода.
     * @param algorithmURI Идентификатор алгоритма подписи.
     * @param sigAlgDesc Описание алгоритма подписи.
     */
    private SignatureMethod(Element thisNode,
                            String algorithmURI,
                            CryptoAlgsConfig.SigAlgDescriptor sigAlgDesc) {
        this.thisNode = thisNode;
        // The URI is stored as read, original case included; only the OID constructor lowercases.
        this.algorithmURI = Objects.requireNonNull(algorithmURI);
        this.sigAlgDesc = sigAlgDesc;
    }

    /**
     * Инициализировать метод подписи из X509.
     * @param sigAlgId По сути, идентификатор алгоритма подписи.
     * @throws com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException
     * НЕподдерживаемый алгоритм цифрового подписи.
     */
    public SignatureMethod(AlgorithmIdentifier sigAlgId)
            throws CCX509UnsupportedAlgorithmException {
        this(sigAlgId.getAlgorithm());
    }

    /**
     * Инициализировать метод подписи из X509.
     * @param sigAlgOid OID собственно алгоритма подписи из der.
     * @throws com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException
     * НЕподдерживаемый алгоритм цифрового подписи.
     */
    public SignatureMethod(ASN1ObjectIdentifier sigAlgOid)
            throws CCX509UnsupportedAlgorithmException {
        // This lookup is not null-checked, so it must throw for an unsupported OID rather than
        // return null.
        sigAlgDesc = CryptoAlgsConfig.getSigAlgDescriptor(sigAlgOid);
        // Тада, строим алгоиртм подписи.
        String algName = sigAlgDesc.getSigAlgFamilyName() + "-"
                + sigAlgDesc.getDigestAlgDesc().getSigAlgName();
        // Family and digest names are lowercased before forming the fragment, e.g. "X" and "Y"
        // give "#x-y".
        algName = algName.toLowerCase();
        // thisNode stays null here, so the first marshal call creates the element.
        this.algorithmURI = "http://www.w3.org/2001/04/xmldsig-more#" + algName;
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    /*
     * Аксессоры.
     */

    public Element getNode() {
        return thisNode;
    }

    public String getAlgorithmURI() {
        return algorithmURI;
    }

    public CryptoAlgsConfig.SigAlgDescriptor getSigAlgDesc() {
        return sigAlgDesc;
    }
    /*
     * Маршалинг.
     */

    /**
     * Забетонить парсер (то бишь, создать все от объектной модели до XML).
     *
     * @param doc Документ, к которому мы привязаны.
     * @return true - если нода была создана.
     */
    public boolean marshal(Document doc) {
        // Idempotent: a node that was parsed or already created is never rewritten, and the call
        // then returns false.
        boolean wasCreated = (null == thisNode);
        if (wasCreated) {
            // Создаем XML.
            thisNode = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:SignatureMethod");
            // Algorithm is set as an attribute with no namespace, matching how getInstance reads
            // it by plain name.
            thisNode.setAttribute("Algorithm", algorithmURI);
        }
        return wasCreated;
    }
}
