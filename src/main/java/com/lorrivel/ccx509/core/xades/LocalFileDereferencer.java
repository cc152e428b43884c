/*
 * Resolves a signature reference URI to file content by unescaping the URI and asking a
 * FileDataSource for a stream under that name, returned as octet-stream data. Any failure in
 * either step is rethrown as URIReferenceException carrying the original, still-escaped URI.
 */
package com.lorrivel.ccx509.core.xades;

import com.lorrivel.ccx509.core.utils.URIEncoder;
import com.lorrivel.ccx509.xades.FileDataSource;

import java.io.InputStream;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;

/**
 * Реализация локального "дереференсера" для документов. В текущей реализации
 * прочитывает документы из источника FileDataSource.
 */
public class LocalFileDereferencer implements LocalResourceDereferencer {
	private final FileDataSource fileDataSource;

	public LocalFileDereferencer(FileDataSource fileDataSource) {
		this.fileDataSource = fileDataSource;
	}
	
	@Override
	public Data dereference(URIReference uriReference, XMLCryptoContext context) throws URIReferenceException {
		String uri = uriReference.getURI();
		
		try {
			// FileDataSource receives the unescaped form, which is also recorded as the URI of the
			// returned data. The stream is handed over unread and unclosed, so whoever consumes
			// the Data owns it.
			String decodedUri = URIEncoder.unescapeUri(uri);
			InputStream is = this.fileDataSource.getStream(decodedUri);
			return new OctetStreamData(is, decodedUri, null);
		} catch(Exception e) {
			throw new URIReferenceException(String.format("Помилка доступу до файла за посиланням '%s'.", uri), e);
		}
	}
}
