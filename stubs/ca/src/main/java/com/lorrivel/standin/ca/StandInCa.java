/*
 * Stand-in for the CA's servers, which can't be had here: all of them, started together.
 */
package com.lorrivel.standin.ca;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.Executors;

import jakarta.json.Json;

/**
 * The servers, on the loopback address: the CA kept in a folder, and over HTTP the files the
 * program fetches ({@code /ca.cer} for caCertificateChain, {@code /ca-list.json} for
 * iitCaConfigUrl, {@code /tsl.xml} for trustedAnchorListUrl), the TSA ({@code /tsp}), the OCSP
 * responder ({@code /ocsp}); and the LDAP directory.
 * <p>
 * Settings ({@code key=value} arguments of main): {@code folder} (default {@code stand-in-ca}),
 * {@code password} of its key containers, {@code httpPort} (default 8090), {@code ldapPort}
 * (default 1389) and {@code ldapBaseDn} (default {@code o=Stand-in,c=UA}); port 0 takes a free one.
 * The certificates it issues name its OCSP address at their issue: a folder serves one HTTP port.
 */
public final class StandInCa {

	private final Properties settings;
	private CertificateAuthority ca;
	private HttpServer http;
	private TimeStampAuthority tsa;
	private Directory directory;

	public StandInCa(Properties settings) {
		this.settings = settings;
	}

	public void start() throws Exception {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				Integer.parseInt(settings.getProperty("httpPort", "8090"))), 0);
		// a handler may ask another one of this server (the proxy asks the TSA)
		http.setExecutor(Executors.newCachedThreadPool());
		ca = CertificateAuthority.open(new File(settings.getProperty("folder", "stand-in-ca")),
				settings.getProperty("password", CertificateAuthority.DEFAULT_PASSWORD), url("/ocsp"));
		tsa = new TimeStampAuthority(ca);
		serve("/ca.cer", "application/pkix-cert", request -> ca.getCertificate().getEncoded());
		serve("/ca-list.json", "application/json", request -> Json.createArrayBuilder().add(Json.createObjectBuilder()
				.add("issuerCNs", Json.createArrayBuilder().add(ca.getCertificate().getCN()))
				// an address without its scheme: the program puts http:// before it
				.add("ocspAccessPointAddress", url("/ocsp").substring("http://".length())))
				.build().toString().getBytes(StandardCharsets.UTF_8));
		serve("/tsl.xml", "application/xml", request -> ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><TrustServiceStatusList>"
				+ "<TrustServiceProviderList><TrustServiceProvider><TSPServices><TSPService><ServiceInformation>"
				+ "<ServiceDigitalIdentity><DigitalId><X509Certificate>"
				+ Base64.getEncoder().encodeToString(ca.getCertificate().getEncoded())
				+ "</X509Certificate></DigitalId></ServiceDigitalIdentity></ServiceInformation></TSPService>"
				+ "</TSPServices></TrustServiceProvider></TrustServiceProviderList></TrustServiceStatusList>")
				.getBytes(StandardCharsets.UTF_8));
		serve("/tsp", "application/timestamp-reply", tsa::stamp);
		http.createContext("/ocsp", new OcspResponder(ca));
		http.start();
		directory = new Directory(ca, Integer.parseInt(settings.getProperty("ldapPort", "1389")),
				settings.getProperty("ldapBaseDn", "o=Stand-in,c=UA"));
		directory.start();
		// The proxy address and the CMP server (their own files); the library's proxy requests reach the TSA
		// and the directory.
		Properties proxied = new Properties();
		proxied.setProperty("TSA", url("/tsp"));
		proxied.setProperty("LDAPServer", ldapUrl());
		proxied.setProperty("LDAPBaseDN", settings.getProperty("ldapBaseDn", "o=Stand-in,c=UA"));
		http.createContext("/proxy", new CertificationProxy(ca, proxied));
		http.createContext("/cmp", new CmpResponder(ca));
	}

	/** The address of a path on the stand-in's HTTP server. */
	public String url(String path) {
		return "http://127.0.0.1:" + http.getAddress().getPort() + path;
	}

	/** The address of the LDAP directory. */
	public String ldapUrl() {
		return "ldap://127.0.0.1:" + directory.port();
	}

	public CertificateAuthority ca() {
		return ca;
	}

	private interface Answer {
		byte[] to(byte[] request) throws Exception;
	}

	/** Answers requests on the path with a body made anew from each request. */
	private void serve(String path, String type, Answer answer) {
		http.createContext(path, (HttpExchange exchange) -> {
			try {
				byte[] bytes = answer.to(exchange.getRequestBody().readAllBytes());
				exchange.getResponseHeaders().add("Content-Type", type);
				exchange.sendResponseHeaders(200, bytes.length);
				exchange.getResponseBody().write(bytes);
			} catch (Exception e) {
				// A request that cannot be answered, such as a time-stamp request that does not
				// parse, gets a bare 500 here; an RFC 3161 TSA answers with a rejection status
				// such as badDataFormat.
				exchange.sendResponseHeaders(500, -1);
			} finally {
				exchange.close();
			}
		});
	}

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		for (String arg : args)
			settings.setProperty(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
		StandInCa standIn = new StandInCa(settings);
		standIn.start();
		System.out.println("Stand-in CA \"" + standIn.ca().getCertificate().getCN() + "\" at " + standIn.url("/"));
	}
}
