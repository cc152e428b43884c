/*
 * Downloads a certificate list over HTTP and parses it into certificates. load builds an
 * HttpStream for the URL and hands it a new CertificateListStreamProcessor, and the stream's
 * transact drives that processor. validateResponseContentType picks the list format from the
 * Content-Type header or, failing that, from the content disposition. processResponse then parses
 * the body in that format. The chosen format is kept in the processor's listType field between
 * those two calls, and each load creates its own processor, so loads do not share that state.
 */
package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.CertificateListType;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.HttpStream;
import com.lorrivel.ccx509.core.utils.HttpStreamProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.cert.CertificateParsingException;
import java.util.Collection;
import java.util.HashMap;

public class HttpCertificateListLoader {

	/**
	 * Private, so the class is used only through the static load.
	 */
	private HttpCertificateListLoader() { 
	}

	static class CertificateListStreamProcessor implements HttpStreamProcessor {

		/**
		 * Maps whole Content-Type values to list formats; several media types map to PKCS7c or to
		 * CER.
		 */
		private static HashMap<String, CertificateListType> contentTypeToListType
			= new HashMap<>();
		static {
			contentTypeToListType.put("application/pkcs7-mime",
					CertificateListType.PKCS7c);
			contentTypeToListType.put("application/x-pkcs7-certificates",
					CertificateListType.PKCS7c );
			contentTypeToListType.put("application/pkix-pkipath",
					CertificateListType.PkiCertPath );
			contentTypeToListType.put("application/pkix-cert",
					CertificateListType.CER );
			contentTypeToListType.put("application/x-x509-ca-cert",
					CertificateListType.CER );
			contentTypeToListType.put("application/x-x509-user-cert",
					CertificateListType.CER );

		}
		
		/**
		 * Set by validateResponseContentType and read by processResponse; it stays UNKNOWN unless
		 * the header or the disposition gives a known format.
		 */
		private CertificateListType listType = CertificateListType.UNKNOWN;

		public CertificateListStreamProcessor() { 
		}
		
		public void setupConnection(HttpURLConnection connection) throws IOException { 
		}

		public void sendRequest(HttpURLConnection outWriter) throws IOException {
		}

		public void validateResponseContentType(String contentType, String contentDisposition) throws IOException {

			// Reset first so that a format from an earlier response cannot carry over. Lookup uses
			// the whole header string, so 'application/pkix-cert; charset=x' finds no key and
			// falls back to UNKNOWN.
			listType = CertificateListType.UNKNOWN;

			/*
			 the Content-Type header should be an exact match for the expected content type, not just startsWith. 
			 */
			if (null != contentType) {
				listType = contentTypeToListType.get(contentType);
				if (null == listType) {
					listType = CertificateListType.UNKNOWN;
				}
			}

			// The disposition is checked only when the header gave no known format, and a null
			// guess is turned back into UNKNOWN.
			if ((listType == CertificateListType.UNKNOWN) && (null != contentDisposition )) {
				listType = CertificateListFactory.guessTypeFromFileExtension(contentDisposition);
				if (null == listType) {
					listType = CertificateListType.UNKNOWN;
				}
			}

			if ((listType == CertificateListType.UNKNOWN) && DebugHelper.debugging()) {
				DebugHelper.println("HttpCertificateListLoader: cannot guess certificate list type from "
						+ "Content-Type and disposition. Defaulting to PKCS7c: "
						+ "Content-Type: " + contentType
						+ ", file extension: " + contentDisposition);
			}

		}
				
		public Object processResponse(HttpURLConnection rspDesc, InputStream rstream) throws IOException {

			Collection<? extends CCX509Certificate> certList;

			try {
				// Parses in whatever format validateResponseContentType left, and wraps parse
				// errors in an IOException that keeps the original as its cause.
				certList = CertificateListFactory.getInstance(rstream, listType);

			} catch (CertificateParsingException e) {
				throw new IOException("Помилка у форматі сертифіката: " + 
					e.getLocalizedMessage(), e);
			}

			return certList;
		}
	
	}

	public static Collection<? extends CCX509Certificate> load(String url) throws IOException {

		HttpStream http = new HttpStream(url);
		CertificateListStreamProcessor processor = new CertificateListStreamProcessor();
		// The cast holds because processResponse returns the parsed certificate collection.
		@SuppressWarnings("unchecked")
		Collection<? extends CCX509Certificate> certList = (Collection<? extends CCX509Certificate>)http.transact(processor);
		return certList;
	}

}
