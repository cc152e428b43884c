/*
 * Sends a DER-encoded time-stamp request to a TSA and returns the response bytes or parsed
 * response, either directly over a socket or through a proxy interface. On the direct path the
 * request is framed as a four-byte length (request length plus one), a type byte and the body.
 * recv_reply then rebuilds the reply header and body from chunks read into a 16384-byte buffer. On
 * the proxy path the request is wrapped in a proxy request, dispatched as DER bytes and unwrapped
 * from the proxy response. The constructor used decides the path: one sets only the connection,
 * the other only the proxy.
 */
package com.lorrivel.ccx509.core.tsa;

import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509TimeStampRequest;
import com.lorrivel.ccx509.CCX509TimeStampResponse;
import com.lorrivel.ccx509.core.proxy.CCX509Proxy;
import com.lorrivel.ccx509.core.proxy.CCX509ProxyRequest;
import com.lorrivel.ccx509.core.utils.SocketConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CCX509TSAProvider
{
	/// ################### inner classes
	public static class CCX509TSAProvider1
	{
		/**
		 * Stays null with the address constructor; with the proxy constructor, a proxy whose
		 * tsaProxyEnabled() is false leads to the direct path, which then fails because connection
		 * is null.
		 */
		private CCX509Proxy proxy;
	    SocketConnection connection;
	    /**
	     * Allocated only by the address constructor, so only the direct path may use it.
	     */
	    byte[] recv_reply_buffer; // buffer used in recv_reply()
	    
		// TCP port of the time-stamp service
	    public static final int DEFAULT_TSA_PORT = 318;

	    /**
	     * A null or empty host is rejected before any connection object is built; the service port
	     * is always 318.
	     */
	    public CCX509TSAProvider1( 
	    		String tsaServer, boolean dummy)
        throws IllegalArgumentException {

			// check that we have not an empty address
			if (null==tsaServer || tsaServer.length()==0) {
				throw new IllegalArgumentException("Не задано адресу сервера позначок часу.");
			}

			connection = new SocketConnection(tsaServer, DEFAULT_TSA_PORT, true, -1 /*responseTimeout*/
			);
			
			recv_reply_buffer = new byte[16384];
	    }
		public CCX509TSAProvider1( 
				CCX509Proxy proxy, boolean dummy)
		throws IllegalArgumentException {

			this.proxy = proxy;
			if (null==proxy) {
				throw new IllegalArgumentException("Не задан інтерфейс до проксі сервера TSA"); 
			}

			connection=null;
		}

		//return a TS Response
		public CCX509TimeStampResponse transact( CCX509TimeStampRequest tsr ) 
				throws CCX509TimeStampException, CCX509TSAException {
			
			byte[] request_bytes=tsr.getEncoded();
			byte[] response_bytes=transact_tsa_server(request_bytes);

			// Only status 2 is turned into an exception here; every other status is returned to
			// the caller.
			CCX509TimeStampResponse response = CCX509TimeStampResponse.getInstance(response_bytes);
			
			// статус 2 - rejection
			if (response.getStatus() == 2 ) {
				throw new CCX509TSAException("Сервер позначок часу повернув статус "+response.getStatus()+", код помилки "+response.getFailureInfo());
			}

			return response;
		}

		// используется в transact_tsa_server
		// должен читать, пока не прочитает поле длины сообщения,
		// затем читать до конца - но не более 16384 байт
		protected byte[] recv_reply( InputStream is )
				throws IOException, CCX509TSAException {
			
			// Four length bytes followed by one type byte.
			byte[] hdr=new byte[4+1];
			ByteArrayOutputStream os=new ByteArrayOutputStream();
			int hdr_remained=hdr.length;
			int data_remained=0;
			do {
				int recv_length=is.read(recv_reply_buffer);
				if(recv_length==-1) {
					throw new IOException("З'єднання було закрито сервером позначок часу.");
				}
				int buf_ptr=0;
				// if we have still to get the header
				if( hdr_remained>0 ) {
					// bytes left in the buffer after the header belong to the body
					int bytes_to_copy=recv_length>hdr_remained?hdr_remained:recv_length;
					System.arraycopy(recv_reply_buffer, 0, hdr, hdr.length-hdr_remained, bytes_to_copy);
					buf_ptr+=bytes_to_copy;
					hdr_remained-=bytes_to_copy;
					recv_length-=bytes_to_copy;
					if( hdr_remained==0 ) {
						// Combines the length bytes, most significant first; the length counts the
						// type byte, hence the decrement.
						data_remained = (hdr[0]<<24) | (hdr[1]<<16) & 0xff000 | (hdr[2]<<8) & 0xff00 | hdr[3] & 0xff;
						data_remained--; // minus the TYPE byte
						// if the length of the TSA message is too large
						if( data_remained>16384 ) {
							throw new CCX509TSAException("Неприпустима довжина відповіді сервера позначок часу: "+data_remained);
						}
						// The type byte is checked only once the whole header is in.
						if (hdr[4]==CCX509TSAMessage.TYPE_ERRORMSGREP) {
							throw new CCX509TSAException("сервер позначок часу повернув помилку.");
						} else if(hdr[4]!=CCX509TSAMessage.TYPE_FINALMSGREP) {
							throw new CCX509TSAException("сервер позначок часу повернув непідтримуваний тип відповіді: "+hdr[4]);
						}
					}
				}
				// if we have still to get body
				if( hdr_remained==0 && recv_length>0 ) {
					// Bytes beyond the announced length in the same read are dropped.
					int bytes_to_copy=recv_length>data_remained?data_remained:recv_length;
					os.write(recv_reply_buffer, buf_ptr, bytes_to_copy);
					data_remained-=bytes_to_copy;
					if( data_remained==0 ) {
						return os.toByteArray(); 
					}
				}
			} while(true);
		}

		// отправить запрос и получить байты ответа сервера, соответствующие запросу
		public byte[] transact_tsa_server( byte[] request_bytes )
				throws CCX509TimeStampException, CCX509TSAException {

			try {
				if( proxy==null || !proxy.tsaProxyEnabled() ) {
					if( connection==null ) {
						throw new CCX509TSAException("Не задано адресу сервера позначок часу.");
					}
					// Allows three attempts in all, closing the connection after each IOException;
					// the third failure reaches the outer handler. A CCX509TSAException from
					// recv_reply is not retried.
					int retry_count=0;
					for(;;) {
						try {
							// For a 50-byte request the frame is 00 00 00 33 (51), type 00, then
							// the 50 bytes, written in one call.
							ByteArrayOutputStream bos=new ByteArrayOutputStream(); 
							byte[] b=new byte[4];
							int messageSize=request_bytes.length+1;
							b[0]=(byte)(messageSize >>> 24);
							b[1]=(byte)(messageSize >>> 16);
							b[2]=(byte)(messageSize >>> 8);
							b[3]=(byte)(messageSize >>> 0);
							bos.write(b);
							bos.write(CCX509TSAMessage.TYPE_MSG); // flags
							bos.write(request_bytes);
							connection.getOutputStream().write(bos.toByteArray());
							byte[] reply_bytes=recv_reply(connection.getInputStream());
							return reply_bytes;
						} catch (IOException e) {
							if(++retry_count<3) {
								connection.close();
								continue;
							}
							throw e;
						}
					}
				} else {
					try {
						TsaProxyRequest request = new TsaProxyRequest(request_bytes);
						CCX509ProxyRequest proxy_request = new CCX509ProxyRequest(request);
						byte[] proxy_request_bytes = proxy_request.getDEREncoded();
						byte[] proxy_response_bytes = proxy.dispatch_request(proxy_request_bytes);
						TsaProxyResponse proxy_response=TsaProxyResponse.getInstance(proxy_response_bytes);
						// The proxy's own error text becomes the exception message.
						if( !proxy_response.succeeded() ) {
							throw new CCX509TSAException(proxy_response.get_error_message());
						}
						byte[] response_bytes=proxy_response.get_response_bytes();
						return response_bytes;
					}
					catch (IllegalArgumentException e) {
						throw new CCX509TSAException("Помилка отримання позначки часу: "+e.getMessage(), e);
					}
				}
			} catch(IOException e) {
				// IOExceptions from either path end up here.
				throw new CCX509TSAException("Помилка з'єднання з сервером позначок часу: "+e, e);
			}
		}

		/**
		 * Safe to call twice; afterwards the direct path reports a missing server address.
		 */
		public void close() {
			if( connection!=null ) connection.close();
			connection=null;
		}
	}
	
	
}
