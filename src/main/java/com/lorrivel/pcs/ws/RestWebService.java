/*
 * Runs the REST API as a singleton service on an embedded Jetty server. start() submits a
 * ServiceRoutine to a new single-thread executor. The routine builds a CORS filter, a Jersey
 * servlet and an HTTPS-only connector that uses ALPN to choose HTTP/2 or HTTP/1.1, then starts the
 * server. start() waits on the Future and moves internalState from STOPPED to STARTED only when
 * the routine returned true. stop() gets the server back from the same routine, stops it and shuts
 * the executor down. Once past its state check, stop() ends in STOPPED even if stopping throws.
 */
package com.lorrivel.pcs.ws;

import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.core.ISjwsaModel;
import com.lorrivel.x509.rest.common.impl.AService;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.ctrl.CacheControlFilter;
import com.lorrivel.x509.rest.common.impl.exception.CodelessDetailedExceptionMapper;
import com.lorrivel.x509.rest.common.impl.exception.RestCtrlRuntimeExceptionMapper;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.ctrl.AccessTokenController;
import com.lorrivel.x509.rest.ctrl.CaptchaController;
import com.lorrivel.x509.rest.ctrl.CertificateDataController;
import com.lorrivel.x509.rest.ctrl.DecryptorController;
import com.lorrivel.x509.rest.ctrl.DsController;
import com.lorrivel.x509.rest.ctrl.EncryptorController;
import com.lorrivel.x509.rest.ctrl.EsBulkController;
import com.lorrivel.x509.rest.ctrl.FeaturesController;
import com.lorrivel.x509.rest.ctrl.KeyGeneratorController;
import com.lorrivel.x509.rest.ctrl.KeyStoreController;
import com.lorrivel.x509.rest.ctrl.KeySupportController;
import com.lorrivel.x509.rest.ctrl.LanguageController;
import com.lorrivel.x509.rest.ctrl.PersonalKeysController;
import com.lorrivel.x509.rest.ctrl.ServiceController;
import com.lorrivel.x509.rest.ctrl.SjwsaServiceController;
import com.lorrivel.x509.rest.ctrl.TestController;
import com.lorrivel.x509.rest.ctrl.TicketComplementController;
import com.lorrivel.x509.rest.ctrl.TicketController;
import com.lorrivel.x509.rest.ctrl.TsController;
import com.lorrivel.x509.rest.ctrl.UiSupportController;

import jakarta.servlet.DispatcherType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.glassfish.jersey.servlet.ServletContainer;

public class RestWebService extends AService {

	/**
	 * Kept so that stop() can reach the Jetty server this routine created; each start() replaces
	 * it with a new routine.
	 */
	private ServiceRoutine serviceRoutine;
	/**
	 * Created in each start() and set to null at the end of stop(), so a later start() always gets
	 * a fresh executor.
	 */
	private ExecutorService es;
	
	private RestWebService() {
		super("webService");
	}
	
	/**
	 * One-shot task run on the executor thread: it assembles and starts the server and returns
	 * true, or throws so that start() sees an ExecutionException.
	 */
	private class ServiceRoutine implements Callable<Boolean> {
		
		/**
		 * Set by call() on the executor thread; stop() reads it later through getJettyInstance().
		 */
		private Server jettyServer;
				
		public Server getJettyInstance() {
			return jettyServer;
		}
		
		@Override
		public Boolean call() {

			IModel model = ServiceManager.getModel();

			// SESSIONS turns on HTTP session support, every Jersey resource sits under /api/v1,
			// and the context answers only requests addressed to the two listed host names.
			ServletContextHandler contextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
			contextHandler.setContextPath("/api/v1");
			contextHandler.setVirtualHosts(new String[] {"local.app-host.example", "localhost"});

			// CORS applies to every path, on REQUEST dispatch only, allowing any origin and the
			// listed methods, OPTIONS included for preflight requests.
			FilterHolder cors = contextHandler.addFilter(CrossOriginFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
			cors.setInitParameter("allowedOrigins", "*");
			cors.setInitParameter("allowedMethods", "GET,POST,HEAD,PUT,DELETE,OPTIONS");
			
			jettyServer = new Server();
			
			HandlerList hl = new HandlerList();
			hl.setHandlers(new Handler[] {contextHandler});
			jettyServer.setHandler(hl);
			
			// One configuration is shared by the HTTP/2 and HTTP/1.1 factories;
			// SecureRequestCustomizer adds TLS details to each request and marks it secure.
			HttpConfiguration https = new HttpConfiguration();
			https.addCustomizer(new SecureRequestCustomizer());
			
			SslContextFactory.Server sslContextFactory =  new SslContextFactory.Server();
			// getResource returns null when the key store is not on the classpath; toExternalForm
			// then throws a NullPointerException, which start() sees as an ExecutionException.
			sslContextFactory.setKeyStorePath(ServiceRoutine.class.getResource("/local.cipher.kiev.ua.jks").toExternalForm());
			
			// Sets both the key-store and key-manager passwords on the factory from the given
			// string; the key store cannot be opened without them when the connector starts.
			SslContextFactoryHelper.prepareKeyStore(sslContextFactory, "740465986");
			
			ALPNServerConnectionFactory alpn = new ALPNServerConnectionFactory();
			alpn.setDefaultProtocol("http/1.1");
			
			// The factory order sets the protocol chain: TLS comes first and hands off to ALPN's
			// protocol, then ALPN passes the connection to HTTP/2 or HTTP/1.1.
			ServerConnector sslConnector = new ServerConnector(jettyServer,
											new SslConnectionFactory(sslContextFactory, alpn.getProtocol()),
											alpn,
											new HTTP2ServerConnectionFactory(https),
											new HttpConnectionFactory(https));
			
			// This is the only connector, so the server listens for HTTPS alone, on the port the
			// model gives.
			sslConnector.setPort(model.getHttpsPort());
			jettyServer.addConnector(sslConnector);
			
			// Jersey serves every path in the context; init order 0 loads the servlet while the
			// context starts, so provider errors come out of jettyServer.start().
			ServletHolder jerseyServlet = contextHandler.addServlet(ServletContainer.class, "/*");
    		jerseyServlet.setInitOrder(0);
    		
    		// Providers registered for every model: the cache-control filter, the controllers,
    		// both exception mappers, and Jersey's multipart feature named by a plain string.
    		List<String> configItems = new ArrayList<>(Arrays.asList(
	    			CacheControlFilter.class.getCanonicalName(),
	    			
	    			AccessTokenController.class.getCanonicalName(),
	    			CaptchaController.class.getCanonicalName(),
					DecryptorController.class.getCanonicalName(),
					DsController.class.getCanonicalName(),
					EsBulkController.class.getCanonicalName(),
					EncryptorController.class.getCanonicalName(),
					FeaturesController.class.getCanonicalName(),
					KeyGeneratorController.class.getCanonicalName(),
					KeyStoreController.class.getCanonicalName(),
					KeySupportController.class.getCanonicalName(),
					LanguageController.class.getCanonicalName(),
					ServiceController.class.getCanonicalName(),
					TicketController.class.getCanonicalName(),
					TicketComplementController.class.getCanonicalName(),
					
					RestCtrlRuntimeExceptionMapper.class.getCanonicalName(),
					
					CodelessDetailedExceptionMapper.class.getCanonicalName(),
					
					TsController.class.getCanonicalName(),
					
					UiSupportController.class.getCanonicalName(),
					    			
	    			"org.glassfish.jersey.media.multipart.MultiPartFeature"
	    	));
    		// These four controllers are added only when the model is an ISjwsaModel.
    		if (model instanceof ISjwsaModel)
    			configItems.addAll(Arrays.asList(CertificateDataController.class.getCanonicalName(),
    					PersonalKeysController.class.getCanonicalName(),
    					SjwsaServiceController.class.getCanonicalName(),
    					TestController.class.getCanonicalName()));
    		
    		// Providers are registered explicitly by class name
    		jerseyServlet.setInitParameter("jersey.config.server.provider.classnames", String.join(";", configItems));
    		jerseyServlet.setInitParameter("jersey.config.server.wadl.disableWadl", "true");
    		
			// On a failed start the server is stopped and the failure is rethrown unchecked; if
			// stop() throws too, that exception propagates instead.
			try {
				jettyServer.start();
			} catch (Exception e) {
				try {
					jettyServer.stop();
				} catch (Exception e1) {
					throw new RuntimeException(e1);
				}
				throw new RuntimeException(e);
			}
			
			return true;
		}
		
	}
	
	/**
	 * INSTANCE is built the first time getInstance() touches this holder, and class initialisation
	 * makes that happen once across threads.
	 */
	private static class InstanceHolder {
		final static RestWebService INSTANCE = new RestWebService();
	}
	
	public static RestWebService getInstance() { return InstanceHolder.INSTANCE; }
	
	@Override
	public synchronized boolean start() {
		// start() proceeds only from STOPPED; any other state returns false with a warning and
		// leaves the running server alone.
		if (internalState != IService.EServiceState.STOPPED) {
			String lMessage = ResourceHelper.getInstance().getLocalizedString(AService.class, "alreadyRunned");
			LoggerHelper.getLogger().warn(getName() + " " + lMessage);
			return false;
		}

		es = Executors.newSingleThreadExecutor();
		serviceRoutine = new ServiceRoutine();
		// get() blocks this thread until call() returns or throws, so start() returns only after
		// Jetty has started or failed.
		Future<Boolean> f = es.submit(serviceRoutine);
		
		boolean jettyStartResult = false;
		try {
			// If get() is interrupted or call() throws, the result stays false and internalState
			// stays STOPPED; for an ExecutionException the cause from call() is logged.
			jettyStartResult = f.get().booleanValue();
		} catch (InterruptedException e) {
			String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "failureWhileStartingJetty");
			LoggerHelper.getLogger().error(lMessage, e);
		} catch (ExecutionException e) {
			String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "failureWhileStartingJetty");
			LoggerHelper.getLogger().error(lMessage, e.getCause());
		}
		
		if (!jettyStartResult) {
			String lMessage = ResourceHelper.getInstance().getLocalizedString(AService.class, "notRunned");
			LoggerHelper.getLogger().info(getName() + " " + lMessage);
			return false;
		}
		
		internalState = IService.EServiceState.STARTED;
		
		String lMessage = ResourceHelper.getInstance().getLocalizedString(AService.class, "succesfullyRunned");
		LoggerHelper.getLogger().info(getName() + " " + lMessage);
		
		return true;
	}

	@Override
	public synchronized void stop() {
		if (internalState != IService.EServiceState.STARTED) {
			String lMessage = ResourceHelper.getInstance().getLocalizedString(AService.class, "alreadyStopped");
			LoggerHelper.getLogger().warn(getName() + " " + lMessage);
			return;
		}
		internalState = IService.EServiceState.STOPPING;
		
		Server s = serviceRoutine.getJettyInstance();
		try {
			if (s != null) {
				s.stop();			
			}
			
			// This lets the finished routine end and waits at most one second; the result of
			// awaitTermination is ignored.
			es.shutdown();
			
			es.awaitTermination(1L, TimeUnit.SECONDS); 
			
		} catch (Exception e) {
			String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "failureWhileStopping");
			LoggerHelper.getLogger().error(String.format(lMessage, getName()), e);
		} finally {
			// Runs whether or not stopping threw: it interrupts anything left, drops the executor
			// and sets STOPPED so start() can run again, then destroy() frees the stopped server.
			es.shutdownNow();
			
			es = null;
			
			internalState = IService.EServiceState.STOPPED;
			if (null != s) {
				s.destroy();
			}
			
			String lMessage = ResourceHelper.getInstance().getLocalizedString(AService.class, "stopped");
			LoggerHelper.getLogger().info(getName() + " " + lMessage);
		}
	}
}
