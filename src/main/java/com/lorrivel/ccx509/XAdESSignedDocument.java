package com.lorrivel.ccx509;

import java.util.Collection;

import org.w3c.dom.Document;

/**
 * Особистий підпис XAdES.
 */
public interface XAdESSignedDocument {

    /**
     * Ітератор підписів у документі
     *
     * @return список підписів
     */
    Collection<? extends XAdESSignature> getSignatures();

    /**
     * Отримання Document для збереження
     *
     * @return Document
     */
    Document getDocument();
}
