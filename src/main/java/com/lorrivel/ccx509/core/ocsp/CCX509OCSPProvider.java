package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.proxy.CCX509Proxy;
import com.lorrivel.ccx509.core.proxy.CCX509ProxyRequest;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.SocketConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;

/**
 * Предоставляет доступ к серверу OCSP
 */
class CCX509OCSPProvider {
    /// X509 manager handle.
    private X509Manager x509Mgr;
    /// proxy to be used for all transactions, if applicable.
    private final CCX509Proxy proxy;

    /**
     * Creates an embedded OCSP provider instance which will maintain its own set of OCSP connections and use standard networking mechanisms to deal with transactions.
     * @param ocsp_addr Идентификатор точки доступа.
     * @param x509mgr An x509 manager handle.
     * @param timeout Таймаут операции.
     * @throws CCX509ConfigException Адрес сервера OCSP не задан или недопустим.
     */
	public CCX509OCSPProvider (String ocsp_addr, X509Manager x509mgr, int timeout)
        throws CCX509ConfigException {
        // The manager handle is stored before the address check, so it is set even on the path
        // that throws.
        x509Mgr = x509mgr;
        proxy = new CCX509Proxy();
        // A null or empty address fails at once, before any socket is created.
        if (null == ocsp_addr || ocsp_addr.length() == 0) {
            throw new CCX509ConfigException("Не вказано адресу сервера OCSP.");
        }

        try {
            // Timeout rule: a negative value becomes 30000 ms; a value below 1000 is read as
            // seconds, so 5 becomes 5000 ms and 0 stays 0; 1000 and above is taken as milliseconds
            // already.
            if (timeout < 0)
                timeout = 30 * 1000;	// 30 seconds
            else if (timeout < 1000)
                timeout *= 1000;        // секунды в миллисекунды
            DebugHelper.print("init OCSP connection...");
            // Any CCX509RuntimeException from opening the connection is rethrown as a config error
            // with the cause kept, so callers see one exception type for a bad address.
            connection = new SocketConnection(ocsp_addr, 0, false, timeout);
            DebugHelper.println("done.");
        } catch (CCX509RuntimeException ce) {
            String cerrmsg = "Неприпустима адреса сервера OCSP: " + ce.getMessage();
            throw new CCX509ConfigException(cerrmsg, ce);
        }

        // This buffer is reused by every read in recv_reply. Only this constructor allocates it,
        // so the socket path depends on it.
        recv_reply_buffer = new byte [ 16 * 1024 ];	// 16k read buffer
    }

    /**
     * Creates tunneled OCSP provider - will use proxy to dispatch all requests.
     * @param ccproxy A proxy instance to be used for all transactions.
     * @param x509mgr An x509 manager handle.
     */
    public CCX509OCSPProvider (CCX509Proxy ccproxy, X509Manager x509mgr) {
        x509Mgr = x509mgr;
        proxy = ccproxy;
        // In tunnelled mode there is no socket, and close() skips the null connection.
        connection = null;
    }

    SocketConnection connection;

    byte[] recv_reply_buffer;

    /**
     * Ограничение на размер ответа от сервера OCSP
     */
    public static final int OCSP_RESPONSE_LENGTH_LIMIT = 64*1024;

	/***************************************************************************************
	 * recv_reply - receive OCSP reply.
	 * ARGS: is: a handle to an input stream to receive data from.
	 * RETS: A byte buffer containing received info.
     * @throws CCX509OCSPException
     * @throws IOException
	**************************************************************************************/
    protected byte[] recv_reply (InputStream is)
        throws CCX509OCSPException, IOException {

		// Reply frame: a 4-byte little-endian length, then that many body bytes. The header may
		// arrive split across reads, so hdr_remains tracks how much of it is still missing.
		byte[] hdr = new byte [4];
		int hdr_remains = hdr.length;
		byte[] reply = null;
		int reply_remains = 0;

		for (;;) {
			int buffer_index = 0;
			int recv_length = is.read(recv_reply_buffer);
			// End of stream is raised as IOException, so transact counts it as a failed attempt
			// and may retry.
			if (recv_length == -1) {
				throw new IOException("З'єднання було завершено сервером OCSP.");
			}
	
			// First, parse the header if it has not been parsed yet.
			if (hdr_remains > 0) {
				int bytes_to_copy = (recv_length > hdr_remains ? hdr_remains : recv_length);
				System.arraycopy(recv_reply_buffer, buffer_index,
								hdr, hdr.length - hdr_remains, bytes_to_copy);
				hdr_remains -= bytes_to_copy;
				buffer_index += bytes_to_copy;
				recv_length -= bytes_to_copy;
				if (hdr_remains == 0) {
					// Little-endian decode, for example the header bytes 10 02 00 00 give 0x0210 =
					// 528 body bytes.
					reply_remains = ((hdr[0] & 0xff) | ((hdr[1] & 0xff) << 8) | ((hdr[2] & 0xff) << 16)| ((hdr[3] & 0xff) << 24));
					// The limit is checked before allocation, so a declared size over 64 KiB never
					// allocates a buffer.
					if (reply_remains > OCSP_RESPONSE_LENGTH_LIMIT) {
						throw new IOException("Розмір відповіді серверу OCSP (" + reply_remains +
											") перевищує ліміт у " + OCSP_RESPONSE_LENGTH_LIMIT + " байт.");
					}
					reply = new byte [ reply_remains ];
				}
			}
	
			// Bytes left in this chunk after the header go straight into the body, and at most
			// reply_remains of them are copied.
			if (recv_length > 0) {
				int bytes_to_copy = (recv_length > reply_remains ? reply_remains : recv_length);
				System.arraycopy(recv_reply_buffer, buffer_index,
								reply, reply.length - reply_remains, bytes_to_copy);
				reply_remains -= bytes_to_copy;
				if (reply_remains == 0) {
					break;
				}
			}
		}

		return reply;
	}

    /**
     *  Виконує транзакцію OCSP - відправляє OCSPRequest і отримати OCSPResponse.
     * 
     * @param ocsp_request Запит OCSP.
     * @return Відповідь сервера OCSP.
     * @throws CCX509OCSPException Помилка.
     */
	public CCX509OCSPResponse transact (CCX509OCSPRequest ocsp_request)
			throws CCX509OCSPException {

        DebugHelper.println("CCX509OCSPProvider: ");
        
		byte[] ocsp_req_bytes = null;
		try {
			ocsp_req_bytes = ocsp_request.getEncoded();
		} catch (IOException e) {
			throw new CCX509OCSPException("Помилка кодування запиту до серверу OCSP:" + e, e);
		}

		byte[] resp_bytes = null;

		try {
            if (!proxy.ocspProxyEnabled()) {
               // The retry budget comes from the connection. Every failed send or receive uses one
               // attempt and closes the connection.
               int retry_count = connection.get_max_retry_count();

	           for (;;)	{
					// The request uses the same framing as the reply: a 4-byte little-endian
					// length, then the DER bytes. For example, 300 bytes gives the prefix 2C 01 00
					// 00.
					int message_size = ocsp_req_bytes.length;
	                ByteArrayOutputStream bos = new ByteArrayOutputStream();
	                bos.write((byte) (message_size & 0xff));
	                bos.write((byte) ((message_size >>> 8) & 0xff));
	                bos.write((byte) ((message_size >>> 16) & 0xff));
	                bos.write((byte) ((message_size >>> 24) & 0xff));
	                bos.write(ocsp_req_bytes);

	        		byte[] ts_query_bytes = bos.toByteArray();

		            try {
		            	DebugHelper.print("OCSP: Sending request (" + ts_query_bytes.length + " bytes)...");
		            	connection.getOutputStream().write(ts_query_bytes);
		            	DebugHelper.println("done.");
		            	DebugHelper.print("OCSP: Reading response...");
		            	resp_bytes = recv_reply(connection.getInputStream());
		            	DebugHelper.println(" got " + resp_bytes.length + " bytes.");
		            	// Leaving the loop only on full success means a partial write or read
		            	// always counts against the retry budget.
		            	break;	// that's it, don't reconnect.
		            } catch (IOException e) {
		            	DebugHelper.println("OCSP: got an exception during transaction");
		            	DebugHelper.println(e);
		                retry_count--;
		            	connection.close();
		            	if (retry_count <= 0)
		            		throw e;	// out of attempts, give up
		            	DebugHelper.println("OCSP: " + retry_count + " connection attempts remaining.");
		            }

                }
            } else {
                // Tunnel through the proxy.

                // Encapsulate this into a request we're gonna send to the proxy.
                OcspProxyRequest tpr = new OcspProxyRequest(ocsp_req_bytes);
                // The proxy takes the OCSP request wrapped in a proxy request, DER-encoded.
                CCX509ProxyRequest parmist = new CCX509ProxyRequest(tpr);
                byte[] parmist_bytes = parmist.getDEREncoded();
    
                // Send the wrapped request thru the proxy.
                DebugHelper.print("OCSP: dispatching request through the tunnel...");
                byte[] prx_bytes = proxy.dispatch_request(parmist_bytes);
                DebugHelper.print("done.");
    
                // A null result from the proxy is treated as a malformed reply, not as an empty
                // response.
                if (null == prx_bytes) {
                    throw new CCX509OCSPException("Проксі повернув відповідь сервера OCSP у неприпустимому форматі.");
                }
    
                // Parse the available data into proxy response.
                OcspProxyResponse prx_response = OcspProxyResponse.getInstance(prx_bytes);

                // Errors reported by the proxy become an OCSPException carrying the proxy's
                // message.
                if (!prx_response.succeeded()) {
                    throw new CCX509OCSPException("Помилка отримання відповіді від серверу OCSP: " +
                            prx_response.get_error_msg());
                }
    
                // Get the wrapped response.
                byte[] ocsp_resp_bytes = prx_response.get_response_bytes();

                // The OCSP response is parsed below.
                resp_bytes = ocsp_resp_bytes;
            }

	        try {
	            // Both transport paths end here, and a body that does not parse surfaces as a
	            // format error.
	            CCX509OCSPResponse ocsp_response = CCX509OCSPResponse.getInstance(resp_bytes);
	            return ocsp_response;
	        } catch (IllegalArgumentException e) {
	        	throw new CCX509OCSPException("Неприпустимий формат відповіді сервера OCSP.", e);
	        }

		} catch (UnknownHostException e) {
			throw new CCX509OCSPException("Помилка з'єднання з сервером OCSP: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new CCX509OCSPException("Помилка з'єднання з сервером OCSP: " + e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			throw new CCX509OCSPException("Помилка з'єднання з сервером OCSP: " + e.getMessage(), e);
		}

	}

	/***************************************************************************************
	 * close - closes all connections, if any.
	**************************************************************************************/
	public void close () {
		// close() can be called more than once. After the first call the connection is null and
		// nothing else happens.
		if (this.connection != null) {
			connection.close();
			connection = null;
		}
	}
}
