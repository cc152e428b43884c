package com.lorrivel.standin.ca;

import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.INamedConfig;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.model.CaConfig;
import com.lorrivel.x509.rest.model.PcsModelService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Starts the stand-in CA once for the tests of this module, in process on free loopback ports, and
 * gives the program's model the settings and the CA configurations of the program's start that
 * point at it. Once: the model keeps the CA certificates and the CA list it fetched for the life of
 * the process, so the settings stay, and the stand-in ends with the tests' process.
 */
final class StandInFixture {

	private static StandInCa standIn;

	private StandInFixture() {
	}

	static synchronized StandInCa standIn() throws Exception {
		if (standIn != null)
			return standIn;
		Properties settings = new Properties();
		settings.setProperty("folder", Files.createTempDirectory(Path.of("target"), "stand-in-ca").toString());
		settings.setProperty("httpPort", "0");
		settings.setProperty("ldapPort", "0");
		StandInCa started = new StandInCa(settings);
		started.start();

		IModel model = PcsModelService.getInstance();
		ServiceManager.setModel(model);
		// the settings file is read on the model's first start: the stand-in's settings go over it
		model.start();
		model.stop();
		model.setCaCertificateChain(started.url("/ca.cer"));
		model.setIitCaConfigUrl(started.url("/ca-list.json"));
		model.setTrustedAnchorList(started.url("/tsl.xml"));
		model.loadTrustedAnchorList();
		model.setKeyGenerationProxy(started.url("/proxy"));
		// the CA configurations of the program's start (its keyless one takes the place of the program's own)
		for (String file : new String[] { "ca/ca-stand-in.properties", "ca/ca-stand-in-keyless.properties" }) {
			CaConfig caConfig = new CaConfig();
			if (!caConfig.load(file))
				throw new IllegalStateException("no CA configuration " + file);
			// they name the stand-in at its default ports: this one listens on free ones
			for (String key : caConfig.getConfig().stringPropertyNames())
				caConfig.getConfig().setProperty(key, caConfig.getConfig().getProperty(key)
						.replace("127.0.0.1:8090", started.url("").substring("http://".length()))
						.replace("127.0.0.1:1389", started.ldapUrl().substring("ldap://".length())));
			model.addCaConfig(caConfig);
		}
		standIn = started;
		return standIn;
	}

	static INamedConfig caConfig(String id) {
		return ServiceManager.getModel().getCaConfigCollection().stream().filter(c -> c.getId().equals(id)).findFirst()
				.orElseThrow();
	}
}
