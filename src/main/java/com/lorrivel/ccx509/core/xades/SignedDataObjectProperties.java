package com.lorrivel.ccx509.core.xades;

import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Описание подписанного списка информации.
 */
public class SignedDataObjectProperties {

    private Element thisNode; // То бишь, <xades:SignedDataObjectProperties>

    /**
     * Список DataObjectFormat, описывающих подписанные данные.
     */
    private final List<DataObjectFormat> dofList;

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    /**
     * Парсить список подписанных данных из XML.
     *
     * @param parentNode Нода - предок <xades:SignedDataObjectProperties>.
     * @return SignedDataObjectProperties или null, если ноды нет.
     * @throws com.lorrivel.ccx509.CCX509InvalidSignatureFormatException
     *                                                                       Ошибка формата подписи.
     */
    public static SignedDataObjectProperties unmarshal(Element parentNode)
            throws CCX509InvalidSignatureFormatException {
        // Проверяем ноду
        Element signedDataObjectPropertiesNode =
                MyXMLUtils.getChildWithLocalNameNSUri(parentNode,
                        "http://uri.etsi.org/01903/v1.3.2#",
                        "SignedDataObjectProperties");
        // The element is optional, so its absence yields null rather than an exception.
        if (null == signedDataObjectPropertiesNode) {
            return null;
        }

        // Деинициализируем ноды DataObjectFormat
        ArrayList<DataObjectFormat> dofList = new ArrayList<>();
        // Children are parsed in document order, and that order is kept in dofList.
        List<Element> dofNodeList = MyXMLUtils.getChildsWithLocalNameNSUri(signedDataObjectPropertiesNode,
                "http://uri.etsi.org/01903/v1.3.2#",
                "DataObjectFormat");
        for (Element dataObjectFormatNode : dofNodeList) {
            try {
                // The first malformed DataObjectFormat aborts the whole parse; none of the parsed
                // entries are returned.
                DataObjectFormat dataObjectFormat = DataObjectFormat.unmarshal(dataObjectFormatNode);
                dofList.add(dataObjectFormat);
            } catch (MarshalException e) {
                // MarshalException is rewrapped so callers see a single signature-format exception
                // type, with the cause kept.
                throw new CCX509InvalidSignatureFormatException(
                        "Помилка у форматі елемента 'DataObjectFormat': " + e.getLocalizedMessage(), e);
            }
        }

        return new SignedDataObjectProperties(signedDataObjectPropertiesNode, dofList);
    }

    /**
     * Собственно, конструирующий код SignedDataObjectProperties.
     *
     * @param thisNode Эта нода.
     * @param dofList    Список DataObjectFormat, описывающий тип подписанных данных.
     */
    private SignedDataObjectProperties(Element thisNode,
                                      Collection<? extends DataObjectFormat> dofList) {
        this.thisNode = thisNode;
        // The caller's collection is copied, so later changes to it do not reach this object.
        this.dofList = new ArrayList<DataObjectFormat>(dofList);
    }

    /**
     * Проинициализировать SignedDataObjectProperties.
     *
     * @param dofList Список DataObjectFormat, описывающий тип подписанных данных.
     */
    public SignedDataObjectProperties(Collection<? extends DataObjectFormat> dofList) {
        this(null, dofList);
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    /*
     * Аксессоры.
     */

    public Element getNode() {
        return thisNode;
    }

    public Collection<? extends DataObjectFormat> getDataObjectFormat() {
        // The internal list itself is returned, so changes made through it show up in a later
        // marshal.
        return dofList;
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
        boolean wasCreated = (null == thisNode);
        if (wasCreated) {
            // With no entries no element is built and thisNode stays null, so a later call can
            // still create it.
            if (dofList.isEmpty()) {
                return false;
            }

            // Создаем XML.
            thisNode = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:SignedDataObjectProperties");
            for (DataObjectFormat dataObjectFormat : dofList) {
                dataObjectFormat.marshal(doc);
                // Entries whose marshal produced no node are skipped rather than appended as null.
                if (dataObjectFormat.getNode() != null) {
                    thisNode.appendChild(dataObjectFormat.getNode());
                }
            }

            // If no child was appended the result is false, but thisNode stays assigned, so later
            // calls also return false without rebuilding.
            if (null == thisNode.getFirstChild()) {
                return false;
            } // Если ни одного дочернего нет
        }
        return wasCreated;
    }
}
