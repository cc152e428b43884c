/*
 * Read side of an encrypted message: it reports the content type and whether the encrypted content
 * is embedded, walks the originator and recipient entries, finds certificates by identifier, and
 * decrypts either to a byte array or from one stream into another.
 */
package com.lorrivel.ccx509;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

public interface EncryptedDocument {

	public String getEncryptedContentType();
	
	public boolean isEncryptedContentEmbedded();
	
	public Iterator<OriginatorAndRecipientInfo> getOriginatorAndRecipientInfos();
	
	public CCX509CertificateInfo findCertificate(CertificateIdentifierInfo certIdInfo) throws CCX509CertificateLoadException;
	
	public byte[] decrypt() throws CCX509CipherException, CCX509InvalidFormatException, 
		CCX509CertificateNotValidException, 
		CCX509Exception;
	
	public void decrypt(InputStream in, OutputStream out) throws CCX509CipherException, CCX509InvalidFormatException, 
			CCX509CertificateNotValidException, 
			CCX509Exception, IOException;
}
