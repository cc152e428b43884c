/*
 * Fetches certificates from a server with an HTTP(S) POST. Each public entry point normalizes the
 * URL with preprocessUrl and encodes a request, by key id batches, by issuer hash and serial, or
 * by a single key id. All of them funnel into loadCertificates(String, byte[]), which runs an
 * IITCMPResponseProcessor through HttpStream.transact. The processor posts the bytes, reads the
 * whole body and parses it into an IITCMPCertListResponse, and a failed response becomes an empty
 * set.
 */
package com.lorrivel.ccx509.core.pkix.cmp;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.HttpStream;
import com.lorrivel.ccx509.core.utils.HttpStreamProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class IITCMPCertRequestor {
	/**
	 * The class has only static methods, so it is never instantiated.
	 */
	private IITCMPCertRequestor() { }

	// Maps the iitcmp/iitcmps schemes to http/https; adds http:// when no scheme is given.
	private static final String preprocessUrl(String url) {
		String serverUrl;
		int scheme_end_index = url.indexOf("://");
	
		if (scheme_end_index > 0) {
			String scheme = url.substring(0, scheme_end_index)
					.toLowerCase();
			if (scheme.equalsIgnoreCase("iitcmp")) {
				scheme = "http";
			} else if (scheme.equalsIgnoreCase("iitcmps")) {
				scheme = "https";
			}

			serverUrl = scheme + url.substring(scheme_end_index);
		} else {
			serverUrl = "http://" + url;
		}
	
		return serverUrl;
	}



	public static Set<? extends CCX509Certificate> loadCertificates(String url,
			Set<? extends KeyIdentifier> keyIdList) throws IOException {

		return loadCertificatesFromKeyIdList(url, keyIdList);
	}


	public static Set<? extends CCX509Certificate> loadCertificatesFromKeyIdList(String url,
			Collection<? extends KeyIdentifier> keyIdList) throws IOException {

		String serverUrl = preprocessUrl(url);
	
	
		Set<CCX509Certificate> certificates = new HashSet<CCX509Certificate>();
	
		Set<KeyIdentifier> reqKeyIds = new HashSet<KeyIdentifier>();
	
		// Key ids are sent in batches of at most DEFAULT_MAX_CERTS_IN_REQUEST.
		Iterator<? extends KeyIdentifier> it = keyIdList.iterator();
		while (it.hasNext()) {
			reqKeyIds.add(it.next());
	
			// A batch is sent when it reaches the limit or when the input runs out. If the limit
			// were 3, seven distinct ids would go out as batches of 3, 3 and 1. An empty input
			// sends nothing and returns an empty set.
			if (reqKeyIds.size() >= CertRequestWithKeyId.DEFAULT_MAX_CERTS_IN_REQUEST ||
				!it.hasNext()) {
	
				CertRequestWithKeyId request = new CertRequestWithKeyId(reqKeyIds);
				request.setRequestCertChain(true);
	
				byte[] requestBytes = request.getDEREncoded();
	
				Set<? extends CCX509Certificate> foundCerts = loadCertificates(serverUrl, requestBytes);
				certificates.addAll(foundCerts);
	
				// The request was already encoded above, so clearing the set for the next batch
				// does not change the bytes that were sent.
				reqKeyIds.clear();
			}
		}
	
		return certificates;
	}

	public static Set<? extends CCX509Certificate> loadCertificates(String url, IssuerHashAndSerial issuerHashAndSerial)
			throws IOException {

		String serverUrl = preprocessUrl(url);
	
	
		CertRequestWithIssuerHashSerial request = new CertRequestWithIssuerHashSerial(issuerHashAndSerial);
	
		byte[] requestBytes = CertRequestFactory.getEncoded(request);
	
		return loadCertificates(serverUrl, requestBytes);
	}

	public static Set<? extends CCX509Certificate> loadCertificates(String url, KeyIdentifier keyId)
			throws IOException {

		String serverUrl = preprocessUrl(url);
	
	
		CertRequestWithKeyId request = new CertRequestWithKeyId(keyId);
	
		byte[] requestBytes = request.getDEREncoded();
	
		return loadCertificates(serverUrl, requestBytes);
	}

	/**
	 * This overload does not call preprocessUrl, so url must already use an http or https scheme;
	 * the other overloads normalize the URL before calling here.
	 */
	public static Set<? extends CCX509Certificate> loadCertificates(String url, byte[] requestBytes)
			throws IOException {

		if (DebugHelper.debugging())
			DebugHelper.println(String.format("Loading certificates via CMP-server. url=%s.", url));

		IITCMPResponseProcessor respHandler = new IITCMPResponseProcessor(requestBytes);

		HttpStream http = new HttpStream(url);

		IITCMPCertListResponse response = (IITCMPCertListResponse) http.transact(respHandler);

		// A failed response yields an empty, immutable set rather than an exception.
		if (response.failed()) {
			DebugHelper.println("CMP-server returned failure.");
			return Collections.emptySet();
		} else
			return response.getCertificates();

	}

	private static class IITCMPResponseProcessor implements HttpStreamProcessor {
		private byte[] requestBytes;

		public IITCMPResponseProcessor(byte[] requestBytes) {
			this.requestBytes = requestBytes;
		}

		@Override
		public void setupConnection(HttpURLConnection connection) throws IOException {
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);
		}

		@Override
		public void sendRequest(HttpURLConnection connection)
				throws IOException {
			byte[] encoded = this.requestBytes;

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/cmp-request");
			connection.setRequestProperty("Content-Length", Integer.toString(encoded.length));

			connection.setDoInput(true);
			connection.setDoOutput(true);

			OutputStream os = connection.getOutputStream();
			os.write(encoded);
			os.flush();
			os.close();
		}

		/**
		 * The body is left empty, so no content type is rejected; the parse in processResponse
		 * decides.
		 */
		@Override
		public void validateResponseContentType(String contentType,
				String fileExtension) throws IOException {
		}

		@Override
		public Object processResponse(HttpURLConnection connection,
				InputStream is) throws IOException {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			byte[] bytes = new byte[8192*2];
			int bytesRead = 0;
			// Reads the whole body into memory in 16 KiB chunks until read returns -1.
			while ((bytesRead = is.read(bytes)) > 0) {
				bos.write(bytes, 0, bytesRead);
			}
			is.close();

			byte[] responseBytes = bos.toByteArray();

			DebugHelper.println(String.format("CMP-server response(%d):", responseBytes.length));

			ByteArrayInputStream bis = new ByteArrayInputStream(responseBytes);
			try {
				IITCMPCertListResponse response = new IITCMPCertListResponse(bis);
				return response;
			} catch (IllegalArgumentException iae) {
				throw new IOException(iae.getMessage(), iae);
			}
		}

	}
}
