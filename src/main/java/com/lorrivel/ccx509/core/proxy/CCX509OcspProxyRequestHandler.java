/*
 * Forwards a client's OCSP proxy request to one configured OCSP server over a plain TCP socket and
 * returns the server's reply wrapped as a proxy response. The constructor reads the server's
 * "host:port" and the read timeout from the properties. process_request unwraps the inner OCSP
 * request and sends it behind a 4-byte little-endian length header. It then reads a length header
 * and body back in the same framing. Malformed requests, connection failures and framing errors
 * come back as an encoded error response instead of being thrown.
 */
package com.lorrivel.ccx509.core.proxy;

import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.core.ocsp.OcspProxyRequest;
import com.lorrivel.ccx509.core.ocsp.OcspProxyResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * Обробка запиту до OCSP проксі.<br />
 */
public class CCX509OcspProxyRequestHandler {
	private String server_address;
	private int    server_port;
	private int    ocsp_timeout;
	
	public CCX509OcspProxyRequestHandler(Properties cfg) throws CCX509ConfigException {
		String ocsp_str = cfg.getProperty("OCSP");
		if((null == ocsp_str) || (0 == ocsp_str.length())) {
			throw new CCX509ConfigException("У конфігурації відсутня адреса серверу OCSP");
		}
		// The value is split at the first colon, so "host:2560" gives the address "host" and port
		// 2560.
		int oe = ocsp_str.indexOf(':');
		if(oe < 0) {
			throw new CCX509ConfigException("У адресі сервера OCSP відсутній номер порта.");
		}
		server_address = ocsp_str.substring(0, oe);
		String s = ocsp_str.substring(oe + 1);
		try {
			server_port = Integer.parseInt(s);
		} catch(NumberFormatException nfe) {
			throw new CCX509ConfigException("Неприпустимий формат номера порта сервера OCSP: '" + s + "'");
		}
		String timeout_string = cfg.getProperty("OcspReadTimeout");
		// A missing or blank value falls back to 30000 ms.
		if((null == timeout_string) || (0 == timeout_string.trim().length())) {
			ocsp_timeout = 30 * 1000;
		} else {
			try {
				int timeout = Integer.parseInt(timeout_string);
				// A negative value also falls back to 30000 ms.
				if(timeout < 0) {
					timeout = 30 * 1000;
				} else if(timeout < 1000) {
					timeout = timeout * 1000;
				}
				ocsp_timeout = timeout;
			} catch(NumberFormatException nfe) {
				throw new CCX509ConfigException("Неприпустимий формат значення таймату OCSP: " + nfe);
			}
		}
	}
	
	public byte[] process_request(byte[] proxy_request_bytes) {
		byte[] request_bytes;
		try {
			// A request that fails to parse becomes an error response instead of an exception.
			OcspProxyRequest proxy_request = OcspProxyRequest.getInstance(proxy_request_bytes);
			request_bytes = proxy_request.get_request_bytes();
		} catch(IllegalArgumentException iae) {
			OcspProxyResponse response = new OcspProxyResponse("Помилка у форматі запросу до OCSP проксі: " + iae.getMessage());
			return(response.getDEREncoded());
		}
		Socket sock = null;
		try {
			byte[] response_bytes = null;
			// A new connection is opened for each request.
			sock = new Socket(server_address, server_port);
			try {
				sock.setSoTimeout(ocsp_timeout);
				OutputStream os = sock.getOutputStream();
				int message_size = request_bytes.length;
				// The length is written least significant byte first: a 300-byte request gives the
				// bytes 0x2C, 0x01, 0x00, 0x00.
				byte[] header = new byte[4];
				header[0] = (byte)(message_size & 0xff);
				header[1] = (byte)((message_size >>> 8) & 0xff);
				header[2] = (byte)((message_size >>> 16) & 0xff);
				header[3] = (byte)((message_size >>> 24) & 0xff);
				os.write(header);
				os.write(request_bytes);
				InputStream is = sock.getInputStream();
				// The header array is reused for the reply. A single read must return all four
				// bytes, or the reply is rejected.
				if(header.length != is.read(header)) {
					throw new CCX509OCSPException("Помилка отримання заголовка відповіді сервера OCSP.");
				}
				message_size = (
						(header[0] & 0xff) |
						((header[1] & 0xff) << 8) |
						((header[2] & 0xff) << 16) |
						((header[3] & 0xff) << 24)
					);
				// Replies longer than 64 KiB are refused before any buffer is allocated.
				if(message_size > 65536) {
					throw new CCX509OCSPException("Довжина відповіді сервера OCSP (" + message_size + ") перевищує ліміт у " + 65536 + " байт.");
				}
				response_bytes = new byte[message_size];
				// the response may arrive in several parts
				int response_length = 0;
				// read may return fewer bytes than asked for, so the loop runs until the full
				// length arrives or the stream ends.
				while(response_length < message_size) {
					int n = is.read(response_bytes, response_length, message_size - response_length);
					if(n < 0) {
						break;
					}
					response_length += n;
				}
				// A stream that ended early leaves response_length short, and this is reported as
				// an error.
				if(message_size != response_length) {
					throw new CCX509OCSPException("Неприпустима довжина відповіді сервера OCSP: " + response_length + " замість " + message_size);
				}
				is.close();
				os.close();
			} finally {
				try {
					sock.close();
					// Setting sock to null stops the outer finally from closing it a second time.
					sock = null;
				} catch(IOException ioe) {
				}
			}
			OcspProxyResponse response = new OcspProxyResponse(response_bytes);
			return(response.getDEREncoded());
		} catch(UnknownHostException uhe) {
			OcspProxyResponse response = new OcspProxyResponse("Помилка підключення до сервера OCSP: " + uhe.getMessage());
			return(response.getDEREncoded());
		} catch(IOException ioe) {
			OcspProxyResponse response = new OcspProxyResponse("Помилка підключення до сервера OCSP: " + ioe.getMessage());
			return(response.getDEREncoded());
		} catch(CCX509Exception cce) {
			OcspProxyResponse response = new OcspProxyResponse("Помилка підключення до сервера OCSP: " + cce.getMessage());
			return(response.getDEREncoded());
		} finally {
			// Closes the socket only if it is still open, for example when the inner close threw.
			if((null != sock) && !(sock.isClosed())) {
				try {
					sock.close();
					sock = null;
				} catch(IOException ioe2) {
				}
			}
		}
	}
	
	public void close() {
	}
}
