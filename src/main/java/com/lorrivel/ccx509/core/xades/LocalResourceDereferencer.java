/*
 * Declares a single callback that turns a URIReference met during signature processing into Data,
 * failing with URIReferenceException; LocalFileDereferencer implements it over a FileDataSource.
 */
package com.lorrivel.ccx509.core.xades;

import javax.xml.crypto.Data;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;

/**
 * Обертка для "дереференсера" локальных (относительно подписанного документа)
 * ресурсов.
 */
public interface LocalResourceDereferencer {
	public Data dereference(URIReference uriReference, XMLCryptoContext context) throws URIReferenceException;
}
