/*
 * Obtains timestamp responses for encoded requests, either directly through a transport chosen by
 * the URL scheme or, when the proxy has TSA proxying enabled, by wrapping the request and
 * dispatching it through that proxy. Transports are registered per scheme at construction only
 * when proxying is off, so the transport map stays null in proxy mode. The byte-level getTimestamp
 * picks the server URL (the trimmed argument, else the default), applies the URL mapper and adds
 * the default scheme when one is missing. The object-level overloads encode the request, call it,
 * and parse the reply, turning status 2 into an exception. Once close() has run, every request
 * throws IllegalStateException.
 */
package com.lorrivel.ccx509.core.tsa;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.CCX509TimeStampRequest;
import com.lorrivel.ccx509.CCX509TimeStampResponse;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.proxy.CCX509Proxy;
import com.lorrivel.ccx509.core.proxy.CCX509ProxyRequest;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.URLMapper;
import com.lorrivel.ccx509.utils.URLMapperSpi;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Keeps connection to TSA server
 */
@SuppressWarnings("WeakerAccess")
public class TsaProvider {
    /**
     * Scheme given to a URL that lacks one, both in the config factory and after URL mapping in
     * getTimestamp.
     */
    private final static String DEFAULT_SCHEME = "tsa";

    /**
     * Scheme-to-transport lookup. It is null in proxy mode and after close(); a transport
     * registered later for the same scheme replaces the earlier one.
     */
    private LinkedHashMap <String, TsaTransport> transports;
    /**
     * Default URL after trimming, or null when none was given.
     */
    private final String defaultServer;
    private final CCX509Proxy proxy;
    private boolean closed = false;
    private final URLMapperSpi urlMapper;

    private final static String getSchemeFromUrl(String url) {
        String scheme = null;
        if (null != url) {
            int scheme_end_index = url.indexOf("://");
            if (scheme_end_index >= 0) {
                scheme = url.substring(0, scheme_end_index).toLowerCase();
            } else {
                scheme = null;
            }
        } else {
            scheme = null;
        }
        return scheme;
    }

    /**
     * Registers spi under each scheme it reports, so one transport can serve several schemes.
     */
    private void addTransportProvider(TsaTransport spi) {
        String[] schemes = spi.getSupportedSchemes();
        for (int i = 0; i < schemes.length; i++) {
            transports.put(schemes[i], spi);
        }
    }

    /**
     * Factory method from configuration
     *
     * @param config by config to construct TSA connector
     */
    public final static TsaProvider getInstance(CCX509Config config, CCX509Proxy proxy) throws CCX509ConfigException {
        String defaultServer = config.getTsaServer();
        int timeout = config.getTsaReadTimeout();

        // URL without a scheme gets the default one
        if ((null != defaultServer) && (null == getSchemeFromUrl(defaultServer))) {
            defaultServer = DEFAULT_SCHEME + "://" + defaultServer;
        }

        URLMapperSpi urlMapper = config.getTsaURLMapper();
        return new TsaProvider(defaultServer, timeout, proxy, urlMapper);
    }

    /**
     * Factory method
     *
     * @param defaultServerUrl default server URL
     * @param timeout time out
     */
    public final static TsaProvider getInstance(String defaultServerUrl, int timeout) {
        return new TsaProvider(defaultServerUrl, timeout);
    }

    /**
     * Validates the default URL's scheme against the registered transports and stores it trimmed;
     * proxy must be non-null because its mode is read here.
     */
    private TsaProvider(String defaultServerUrl, int timeout, CCX509Proxy proxy, URLMapperSpi urlMapper) throws IllegalArgumentException {
        this.urlMapper = urlMapper;
        if (null == urlMapper) {
            throw new NullPointerException("urlMapper cannot be null.");
        }

        // In proxy mode no transports exist, since every request goes through the proxy.
        if (!proxy.tsaProxyEnabled()) {
            transports = new LinkedHashMap <String, TsaTransport> ();
            addTransportProvider(new TsaTcpTransport(timeout));
            addTransportProvider(new TsaHttpTransport(timeout));
        }
        //---
        if (null != defaultServerUrl) {
            String scheme = getSchemeFromUrl(defaultServerUrl);
            if (scheme == null) {
                throw new IllegalArgumentException("Відсутній тип протоколу в URL сервера TSA за промовчанням: " + defaultServerUrl);
            }
            // This check is skipped in proxy mode because transports is null, so any scheme is
            // accepted there.
            if (null != transports  &&  !transports.isEmpty()) {
                if (!transports.containsKey(scheme)) {
                    throw new IllegalArgumentException("Непідтримуваний тип протоколу в URL сервера TSA за промовчанням: " + defaultServerUrl);
                }
            }
        }
        //---
        if (defaultServerUrl != null) {
            String server = defaultServerUrl.trim();
            if (server.isEmpty()) {
                server = null;
            }
            this.defaultServer = server;
        } else {
            this.defaultServer = null;
        }
        //---
        this.proxy = proxy;
        //---
    }

    /**
     * Provider with no default server, a timeout of 0 and the default URL mapper.
     */
    private TsaProvider(CCX509Proxy proxy) throws IllegalArgumentException {
        this(null, 0, proxy, URLMapper.getDefaultInstance());
    }

    /**
     * Uses a newly created proxy and the default URL mapper; whether it proxies TSA traffic
     * decides if transports are built.
     */
    private TsaProvider(String defaultServerUrl, int timeout) throws IllegalArgumentException {
        this(defaultServerUrl, timeout, new CCX509Proxy(), URLMapper.getDefaultInstance());
    }

    /**
     * Closing is idempotent. Each transport is removed from the map before it is closed, then the
     * map is dropped.
     */
    public void close() {
        if (!closed) {
            if (transports != null && !transports.isEmpty()) {
                Iterator<TsaTransport> it = transports.values().iterator();
                while (it.hasNext()) {
                    TsaTransport spi = it.next();
                    it.remove();
                    spi.close();
                }
                transports = null;
            }
            closed = true;
        }
    }

    /**
     * Requests timestamp from given TSA server
     *
     * @param requestBytes TimeStampRequest
     * @param serverUrl server URL
     */
    public byte[] getTimestamp(String serverUrl, byte[] requestBytes) throws CCX509TSAException {
        if (closed) {
            throw new IllegalStateException("TSAProvider have been closed.");
        }
        //---
        String tsaServerUrl;
        // A null or blank argument falls back to defaultServer.
        if (null != serverUrl) {
            tsaServerUrl = serverUrl.trim();
            if (tsaServerUrl.isEmpty()) {
                tsaServerUrl = null;
            }
        } else {
            tsaServerUrl = serverUrl;
        }
        //---
        if (null == tsaServerUrl) {
            tsaServerUrl = defaultServer;
        }
        //---
        String scheme = null;
        if (null != tsaServerUrl) {
            // apply URL mapping
            tsaServerUrl = urlMapper.map(tsaServerUrl);
            //---
            scheme = getSchemeFromUrl(tsaServerUrl);
            if (null == scheme) {
                scheme = DEFAULT_SCHEME;
                tsaServerUrl = scheme + "://" + tsaServerUrl;
            }
        }
        //---
        if (!proxy.tsaProxyEnabled()) {
            // use direct communication levels
            if (null == tsaServerUrl) {
                // Reached when neither an argument nor a default server supplied a URL.
                throw new CCX509TSAException("Не вказано адресу сервера позначок часу.");
            }
            TsaTransport tsaSpi;
            //---
            DebugHelper.println("Requesting timestamp from TSA: " + tsaServerUrl);
            tsaSpi = transports.get(scheme);
            if (null == tsaSpi) {
                throw new CCX509TSAException("Непідтримуваний протокол доступа до сервера позначок часу: " + scheme);
            }
            return tsaSpi.transact(tsaServerUrl, requestBytes);
        } else {
            // use proxy
            try {
                TsaProxyRequest request;
                // tsaServerUrl may be null here; the proxy request then carries no server
                // parameters.
                request = new TsaProxyRequest(tsaServerUrl, requestBytes);
                //---
                CCX509ProxyRequest proxy_request = new CCX509ProxyRequest(request);
                //---
                byte[] proxy_request_bytes = proxy_request.getDEREncoded();
                // The proxy request is sent DER-encoded and the reply is decoded as a
                // TsaProxyResponse.
                byte[] proxy_response_bytes = proxy.dispatch_request(proxy_request_bytes);
                //---
                TsaProxyResponse proxy_response = TsaProxyResponse.getInstance(proxy_response_bytes);
                if (null == proxy_response) {
                    throw new CCX509TSAException("Помилка отримання позначки часу від проксі: проксі повернув значення 'null'.");
                }
                //---
                if (!proxy_response.succeeded()) {
                    // A reply that reports failure is raised with the proxy's own error message.
                    throw new CCX509TSAException(proxy_response.get_error_message());
                }
                //---
                byte[] response_bytes =  proxy_response.get_response_bytes();
                return response_bytes;
            } catch (IllegalArgumentException e) {
                // Encoding or decoding problems surface as IllegalArgumentException and are
                // wrapped with their message; an IOException is reported with a fixed message.
                throw new CCX509TSAException("Помилка отримання позначки часу: " + e.getMessage(), e);
            } catch (IOException e) {
                throw new CCX509TSAException("Помилка отримання позначки часу від проксі.");
            }
        }
        //---
    }

    /**
     * Requests timestamp from TSA servers
     *
     * @param  tsr -- TimeStampRequest
     */
    public CCX509TimeStampResponse getTimestamp(String serverUrl, CCX509TimeStampRequest tsr)
        throws CCX509TSAException
    {
        byte[] responseBytes;
        CCX509TimeStampResponse response;
        // Fails early if the request cannot be encoded, before any server is contacted.
        byte[] request_bytes = tsr.getEncoded();
        if (null == request_bytes) {
            throw new CCX509TSAException("Помилка створення запиту на позначку часу.");
        }
        //---
        responseBytes = getTimestamp(serverUrl, request_bytes);
        try {
            response = CCX509TimeStampResponse.getInstance(responseBytes);
            // Only status 2 becomes an exception; any other status is returned for the caller to
            // inspect.
            if (response.getStatus() == 2) {
                throw new CCX509TSAException("Сервер позначок часу повернув статус "+response.getStatus()+", код помилки " + response.getFailureInfo());
            }
            return response;
        } catch (IllegalArgumentException e) {
            // The raw reply is dumped in hex only when debugging is on, before the parse error is
            // raised.
            if (DebugHelper.debugging()) {
                DebugHelper.println("TSA response bytes: " + DSTUUtils.toHex(responseBytes, " "));
            }
            throw new CCX509TSAException("Помилка у форматі відповіді сервера позначок часу url=" + serverUrl, e);
        }
    }

    /**
     * Requests timestamp from TSA servers
     *
     * @param  tsr -- TimeStampRequest
     */
    public CCX509TimeStampResponse getTimestamp(Collection <? extends String> servers,  CCX509TimeStampRequest tsr)
        throws CCX509TSAException
    {
        // Tries each server in order and returns the first reply that parses with a status other
        // than 2. Each failure is kept as lastError: a status-2 exception thrown in the inner try
        // is a CCX509TSAException, so the outer catch records it as well. An empty collection goes
        // straight to the default server.
        byte[] responseBytes;
        CCX509TimeStampResponse response;
        byte[] request_bytes = tsr.getEncoded();
        if (null == request_bytes) {
            throw new CCX509TSAException("Помилка створення запиту на позначку часу.");
        }
        //---
        if (!servers.isEmpty()) {
            CCX509TSAException lastError = null;
            for (String serverUrl: servers) {
                try {
                    responseBytes = getTimestamp(serverUrl, request_bytes);
                    try {
                        response = CCX509TimeStampResponse.getInstance(responseBytes);
                        if (response.getStatus() == 2) {
                            throw new CCX509TSAException("Сервер позначок часу повернув статус "+response.getStatus()+", код помилки " + response.getFailureInfo());
                        }
                        return response;
                    } catch (IllegalArgumentException e) {
                        if (DebugHelper.debugging()) {
                            DebugHelper.println("Invalid format of TSA response bytes: " + DSTUUtils.toHex(responseBytes, ""));
                        }
                        lastError = new CCX509TSAException("Помилка у форматі відповіді сервера позначок часу url=" + serverUrl, e);
                    }
                } catch (CCX509TSAException e) {
                    lastError = e;
                }
            }
            // Without a default server the last failure is thrown. With one, the loop's errors are
            // discarded and the default server gets one final attempt, whose errors propagate
            // directly.
            if (null == defaultServer) {
                throw lastError;
            }
        }
        //---
        responseBytes = getTimestamp(null, request_bytes);
        try {
            response = CCX509TimeStampResponse.getInstance(responseBytes);
            if (response.getStatus() == 2) {
                throw new CCX509TSAException("Сервер позначок часу повернув статус "+response.getStatus()+", код помилки " + response.getFailureInfo());
            }
            return response;
        } catch (IllegalArgumentException e) {
            if (DebugHelper.debugging()) {
                DebugHelper.println("Invalid format of TSA response bytes: " + DSTUUtils.toHex(responseBytes, ""));
            }
            throw new CCX509TSAException("Помилка у форматі відповіді сервера позначок часу.", e);
        }
    }
}
