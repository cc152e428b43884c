/*
 * Sends encoded OCSP requests and returns the decoded CCX509OCSPResponse, either directly over TCP
 * or through a proxy tunnel. The proxy constructor sets proxy and leaves connection_mgr and the
 * buffer null. The timeout constructor instead builds the connection manager and registers the
 * default address with it. transact picks the route by whether proxy is null, so each instance
 * uses only what its constructor set up. On the direct route each message is framed by a 4-byte
 * little-endian length, and recv_reply reads that framing back under a size cap.
 */
package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.core.proxy.CCX509ProxyRequest;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.SocketConnection;
import com.lorrivel.ccx509.core.utils.SocketConnectionManager;
import com.lorrivel.ccx509.proxy.CCX509ProxySpi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.MessageFormat;

public class CCX509TcpOcspProvider implements OcspTransport {

    private final CCX509ProxySpi proxy;
    protected final SocketConnectionManager connection_mgr;
    /**
     * Only its length matters to recv_reply, where it sets the read chunk size; the array's
     * contents are never used.
     */
    byte[] recv_reply_buffer;
    protected final String default_ocsp_url;

    public final static int OCSP_RESPONSE_LENGTH_LIMIT=65536;
    public final static int OCSP_DEFAULT_TIMEOUT=30000;

    public CCX509TcpOcspProvider(String default_ocsp_address, CCX509ProxySpi proxy) {
        this.proxy=proxy;
        if(null!=default_ocsp_address && default_ocsp_address.length()>0) {
            String temp = default_ocsp_address.trim().toLowerCase();
            if(temp.indexOf("://")<0) {
                this.default_ocsp_url="tcp://"+temp;
            }
            else {
                this.default_ocsp_url = temp;
            }
        }
        else {
            this.default_ocsp_url = null;
        }
        connection_mgr=null;
        recv_reply_buffer=null;
    }

    public CCX509TcpOcspProvider(String default_ocsp_address, int timeout) throws CCX509ConfigException {

        this.proxy=null;

        // Timeout is read by range: a negative value gives the 30000 default, 0 to 999 is taken as
        // seconds (so 30 becomes 30000), and 1000 or more is kept as milliseconds.
        if(timeout<0) {
            timeout = OCSP_DEFAULT_TIMEOUT;
        }
        else if(timeout<1000) { // assume it is in seconds rather than in milliseconds
            timeout *= 1000;
        }

        connection_mgr = new SocketConnectionManager(timeout);

        if(null!=default_ocsp_address && default_ocsp_address.length()>0) {

            String temp = default_ocsp_address.trim().toLowerCase();
            if (temp.indexOf("://") < 0) {
                this.default_ocsp_url = "tcp://" + temp;
            } else {
                this.default_ocsp_url = temp;
            }

            // Registering the default up front makes a malformed address fail at construction as
            // CCX509ConfigException instead of on the first request.
            try {
                connection_mgr.add(this.default_ocsp_url);
            }
            catch(CCX509RuntimeException e) {
                throw new CCX509ConfigException("Неприпустима адреса сервера OCSP за промовчанням '"+this.default_ocsp_url+"': "+e.getMessage(), e);
            }
            catch (MalformedURLException e) {
                throw new CCX509ConfigException(MessageFormat.format("Неприпустима адреса сервера OCSP за промовчанням ''{0}'': {1}", this.default_ocsp_url, e.getMessage()), e);
            }
        }
        else {
            this.default_ocsp_url = null;
        }

        // Receive buffer template; each call of recv_reply reads into its own buffer of this size.
        recv_reply_buffer=new byte[16*1024];
    }

    /**
     * Reads one framed reply. The first four bytes, possibly split across reads, form a
     * little-endian length: bytes 10 02 00 00 give 0x0210 = 528. Body bytes from the same or later
     * reads are then copied until that many have arrived. A length over
     * OCSP_RESPONSE_LENGTH_LIMIT, or end of stream before completion, raises IOException.
     */
    protected byte[] recv_reply(InputStream is) throws IOException {
        // A fresh buffer per call means concurrent reads on different connections never share one
        // array.
        byte[] recv_reply_buffer = new byte[this.recv_reply_buffer.length];
        byte[] hdr = new byte[4];
        int hdr_remains=hdr.length;
        int reply_remains=0;
        byte[] reply = null;
        while(true) {
            int i = 0;
            int buffer_index=0;
            int recv_length = is.read(recv_reply_buffer);
            if(recv_length == -1) {
                throw new IOException("З'єднання було завершено сервером OCSP.");
            }
            // recv_length counts bytes still unconsumed in this chunk and buffer_index marks the
            // next one, so whatever follows the header in the same read is treated as body below.
            while(hdr_remains>0 && i<recv_length) {
                hdr[hdr.length-hdr_remains]=recv_reply_buffer[buffer_index++];
                hdr_remains--;
                recv_length--;
                if(0==hdr_remains) {
                    reply_remains = ((int)hdr[0] & 0xff) | (((int)hdr[1] & 0xff) << 8) | (((int)hdr[2] & 0xff) << 16) | (((int)hdr[3] & 0xff) << 24);
                    if(reply_remains>OCSP_RESPONSE_LENGTH_LIMIT) {
                        throw new IOException(MessageFormat.format("Розмір відповіді серверу OCSP ({0,number}) перевищує ліміт у {1,number} байт.", reply_remains, OCSP_RESPONSE_LENGTH_LIMIT));
                    }
                    reply = new byte[reply_remains];
                    break;
                }
            }
            if(recv_length>0) {
                // Copies no more than the reply still needs, so bytes past the declared length
                // stay out of the reply.
                int bytes_to_copy= (recv_length>reply_remains? reply_remains : recv_length);
                System.arraycopy(recv_reply_buffer, buffer_index, reply, reply.length - reply_remains, bytes_to_copy);
                reply_remains-=bytes_to_copy;
                if(0==reply_remains) {
                    return reply;
                }
            }
        }
    }

    /**
     * Prefixes the request with its length in little-endian order, matching what recv_reply
     * parses, and sends it on the pooled connection for the address.
     */
    protected byte[] do_direct_request(String ocsp_address, byte[] request_bytes) throws CCX509OCSPException {

        DebugHelper.println("CCX509TcpOCSPProvider: ");

        int message_size=request_bytes.length;
        ByteArrayOutputStream bos = new ByteArrayOutputStream(4+request_bytes.length);
        bos.write((byte)(message_size & 0xff));
        bos.write((byte)((message_size>>>8) & 0xff));
        bos.write((byte)((message_size>>>16) & 0xff));
        bos.write((byte)((message_size>>>24) & 0xff));
        try {
            bos.write(request_bytes);
        } catch (IOException e) {
            throw new CCX509OCSPException("Помилка створення запиту до сервера OCSP.", e);
        }
        byte[] ts_query_bytes = bos.toByteArray();

        SocketConnection connection;
        try {
            connection = connection_mgr.get_connection(ocsp_address);
        }
        catch(MalformedURLException e) {
            throw new CCX509OCSPException(MessageFormat.format("Неприпустима адреса сервера OCSP ''{0}''.", ocsp_address), e);
        }

        // Each IOException uses up one attempt and closes the connection before retrying; with a
        // maximum of 3, the third failure is thrown as CCX509OCSPException.
        int retry_count = connection.get_max_retry_count();

        // Holding the connection's lock across write and read stops another thread's request from
        // interleaving on the same socket and taking this reply.
        synchronized (connection) {
            while (true) {
                try {
                    if(DebugHelper.debugging()) {
                        DebugHelper.println(String.format("OCSP: Sending request (%d bytes) to %s", ts_query_bytes.length, connection.get_address().toString()));
                    }
                    connection.getOutputStream().write(ts_query_bytes);
                    DebugHelper.println("done.");
                    DebugHelper.print("OCSP: Reading response...");
                    long startTime=System.currentTimeMillis();
                    byte[] response_bytes = recv_reply(connection.getInputStream());
                    if(DebugHelper.debugging()) {
                        long spentTime=System.currentTimeMillis() - startTime;
                        DebugHelper.println(String.format(" got %d bytes in %d ms", response_bytes.length, spentTime));
                    }
                    return response_bytes;
                } catch (IOException e) {
                    DebugHelper.println("OCSP: got an exception during transaction");
                    DebugHelper.println(e);
                    retry_count--;
                    connection.close();
                    if (retry_count <= 0) {
                        throw new CCX509OCSPException(MessageFormat.format("Помилка з''єднання з сервером OCSP ''{0}'': {1}", ocsp_address, e.getMessage()), e);
                    }
                    DebugHelper.println("OCSP: "+retry_count+" connection attempts remaining.");
                }
            }
        }
    }

    /**
     * Wraps the address and raw request in an OcspProxyRequest inside a CCX509ProxyRequest and
     * sends its DER through the proxy. The OCSP bytes are unwrapped only when the proxy response
     * reports success. A null reply or a reported failure becomes an exception, the latter
     * carrying the proxy's message.
     */
    protected byte[] do_proxy_request(String ocsp_address, byte[] request_bytes) throws CCX509OCSPException {

        OcspProxyRequest ocsp_proxy_request = new OcspProxyRequest(ocsp_address, request_bytes);
        CCX509ProxyRequest proxy_request = new CCX509ProxyRequest(ocsp_proxy_request);
        byte[] proxy_request_bytes = proxy_request.getDEREncoded();

        try {
            DebugHelper.println("OCSP: dispatching request through the tunnel...");
            byte[] proxy_response_bytes = proxy.dispatch_request(proxy_request_bytes);
            DebugHelper.println("done.");
            if (null == proxy_response_bytes) {
                throw new CCX509OCSPException("Проксі повернув відповідь сервера OCSP у неприпустимому форматі.");
            }

            OcspProxyResponse proxy_response = OcspProxyResponse.getInstance(proxy_response_bytes);
            if (!proxy_response.succeeded()) {
                throw new CCX509OCSPException(MessageFormat.format("Помилка отримання відповіді від сервера OCSP: {0}", proxy_response.get_error_msg()));
            }

            byte[] response_bytes = proxy_response.get_response_bytes();
            return response_bytes;
        }
        catch(IOException e) {
            throw new CCX509OCSPException(MessageFormat.format("Помилка з''єднання з сервером OCSP {0}: {1}", ocsp_address, e.getMessage()), e);
        }
    }

    /**
     * Encodes the request, fetches response bytes by the route set at construction, and decodes
     * them with CCX509OCSPResponse.getInstance, which rejects non-successful and non-basic
     * responses.
     */
    @Override
    public CCX509OCSPResponse transact(String ocsp_address, CCX509OCSPRequest request) throws CCX509OCSPException {

        byte[] request_bytes=null;
        try {
            request_bytes = request.getEncoded();
        } catch (IOException e) {
            throw new CCX509OCSPException("Помилка кодування запиту до серверу OCSP.", e);
        }

        byte[] response_bytes;

        // Only the direct route falls back to default_ocsp_url; the proxy route passes the address
        // through as given.
        if(proxy==null) {
            if (null == ocsp_address) {
                ocsp_address = default_ocsp_url;
            }
            if (null==ocsp_address) {
                throw new CCX509OCSPException("Відсутня адреса сервера OCSP.");
            }
            response_bytes = do_direct_request(ocsp_address, request_bytes);
        }
        else {
            response_bytes = do_proxy_request(ocsp_address, request_bytes);
        }

        CCX509OCSPResponse resp = CCX509OCSPResponse.getInstance(response_bytes);
        return resp;
    }

    @Override
    public void close() {

    }
}
