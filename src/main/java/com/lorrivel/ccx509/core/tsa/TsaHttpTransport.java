/*
 * Sends a DER timestamp request to a TSA by HTTP(S) POST and returns the raw response bytes.
 * transact builds a TspStreamProcessor and an HttpStream with the configured timeout. HttpStream
 * drives the processor through setup, sending the request, the content-type check and reading the
 * response. The static IGNORE_CONTENT_TYPE flag is read on every call and decides whether the
 * reply's content type is checked.
 */
package com.lorrivel.ccx509.core.tsa;

import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.HttpStream;
import com.lorrivel.ccx509.core.utils.HttpStreamProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of the TSA transport over http(s)
 *
 */
public class TsaHttpTransport implements TsaTransport {

	/**
	 * getSupportedSchemes returns this array itself rather than a copy.
	 */
	private static final String []supportedSchemes = { "http", "https" }; 

	/**
	 * When set, the content type of the TSA response is not checked
	 */
	public static boolean IGNORE_CONTENT_TYPE = true;
	
	static class TspStreamProcessor implements HttpStreamProcessor {

		/**
		 * Every processor refers to this one static set instead of copying it.
		 */
		private static HashSet<String> defaultAcceptableContentTypes = new HashSet<String>();
		static {
			defaultAcceptableContentTypes.add("application/timestamp-reply");
			defaultAcceptableContentTypes.add("application/tsp-response");
			defaultAcceptableContentTypes.add("application/octet-stream");
		}

		private final Set<String> acceptableContentTypes;
		private final byte[] requestBytes;
		private final boolean ignoreContentType;

		/**
		 * The ignore flag is fixed per processor, so changing IGNORE_CONTENT_TYPE later does not
		 * affect a processor that already exists.
		 */
		public TspStreamProcessor(byte[] requestBytes, boolean ignoreContentType) {
			this.requestBytes = requestBytes;
			acceptableContentTypes = defaultAcceptableContentTypes;
			this.ignoreContentType = ignoreContentType;
		}

		@Override
		public void setupConnection(HttpURLConnection connection) throws IOException {
			// Each timestamp request is unique, so cached responses are disabled.
			connection.setUseCaches(false);
		}

		@Override
		public void sendRequest(HttpURLConnection connection) throws IOException {
			connection.setRequestMethod("POST");
			// application/timestamp-query is the RFC 3161 media type for a timestamp request body.
			connection.setRequestProperty("Content-Type", "application/timestamp-query");
			connection.setRequestProperty("Content-Length", Integer.toString(requestBytes.length));
			connection.setDoInput(true);
			connection.setDoOutput(true);
			// Closing the output stream ends the request body before the response is read.
			OutputStream os = connection.getOutputStream();
			os.write(requestBytes);
			os.flush();
			os.close();
		}

		@Override
		public void validateResponseContentType(String contentType, String fileExtension) throws IOException {
			// The check is an exact match of the lowercased header against the three defaults and
			// runs only when the flag is false; with the default true, every type passes.
			if (!ignoreContentType && !acceptableContentTypes.contains(contentType.toLowerCase())) {
				throw new IOException(
						"Сервер TSA повернув дані непідтримуваного типу: "
								+ contentType);
			}
		}

		@Override
		public Object processResponse(HttpURLConnection connection, InputStream is) throws IOException {
			// The body is returned as an untyped Object; transact_server casts it back to byte[].
			byte[] responseBytes = HttpStream.readFully(connection);
			return responseBytes;
		}

	}


	protected final int timeout;

	/**
	 * Constructor for transport with given timeout
	 * 
	 * @param timeout connect and read timeout passed to the http stream
	 */
	public TsaHttpTransport(int timeout) {
		// A single value serves as both the connect timeout and the read timeout.
		this.timeout = timeout;
	}

	@Override
	public byte[] transact(String tsaUrl, byte[]tsaRequestBytes) throws CCX509TSAException {
		byte[] tsaResponseBytes = transact_server(tsaUrl, tsaRequestBytes);
		return tsaResponseBytes;
	}

	@Override
	public void close() {
	}

	private byte[] transact_server(String tsaUrl, byte[] requestBytes) throws CCX509TSAException {
		try {
			// The static flag is read per call, so a change to IGNORE_CONTENT_TYPE applies to the
			// next request.
			TspStreamProcessor tspStreamProcessor = new TspStreamProcessor(requestBytes, IGNORE_CONTENT_TYPE);
			HttpStream httpStream = new HttpStream(tsaUrl);
			httpStream.setConnectTimeout(timeout);
			httpStream.setReadTimeout(timeout);
			// The timing is measured only while debugging; startTime is set and read under the
			// same condition.
			long startTime = 0;
			if(DebugHelper.debugging()) {
				startTime = System.currentTimeMillis();
				DebugHelper.println(String.format("Requesting TSA %s: ", tsaUrl));
			}
			byte[] responseBytes = (byte[]) httpStream.transact(tspStreamProcessor);
			if(DebugHelper.debugging()) {
				long spentTime = System.currentTimeMillis() - startTime;
				DebugHelper.println(String.format("got TSA response in %d ms.", spentTime));
			}
			return responseBytes;
		} catch (MalformedURLException e) {
			throw new CCX509TSAException("Помилка у форматі адреси сервера позначок часу url=" + tsaUrl + ": "+ e.getLocalizedMessage(),e);
		} catch (IOException e) {
			throw new CCX509TSAException("Помилка взаємодії з сервером TSA url=" + tsaUrl + ": " +e.getLocalizedMessage(), e);
		}
		
	}

	@Override
	public String[] getSupportedSchemes() {
		return supportedSchemes;
	}
	
	@Override
	public boolean isSchemeSupported(String scheme) {
		String []schemes = getSupportedSchemes();
		// The comparison ignores case: "HTTPS" matches, "ftp" does not.
		for(int i=0; i < schemes.length; i++) {
			if (schemes[i].equalsIgnoreCase(scheme)) {
				return true;
			}
		}
		return false;
	}

}
