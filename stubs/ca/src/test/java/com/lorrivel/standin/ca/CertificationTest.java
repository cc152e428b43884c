package com.lorrivel.standin.ca;

import static com.lorrivel.pcs.ws.RestServiceFixture.json;
import static com.lorrivel.pcs.ws.RestServiceFixture.read;
import static com.lorrivel.pcs.ws.RestServiceFixture.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.pcs.ws.RestServiceFixture;
import com.lorrivel.x509.rest.common.certmaintenance.AdvancedCertificateMaintainer;
import com.lorrivel.x509.rest.common.certmaintenance.IMaintenanceDialog;
import com.lorrivel.x509.rest.common.certmaintenance.ProxyCertificationRequestTransport;
import com.lorrivel.x509.rest.common.core.INamedConfig;
import com.lorrivel.x509.rest.common.core.IPcsModel;
import com.lorrivel.x509.rest.common.impl.X509CryptoContextFactory;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.ctrl.KeyGeneratorController;
import com.lorrivel.x509.rest.model.PcsModelService;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.util.Pair;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ply.bouncycastle.asn1.x509.KeyUsage;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * Certification requests delivered to the stand-in CA's proxy address, as key generation and
 * certificate maintenance deliver them, and the certificates fetched back by CMP when the container
 * is next opened. The stand-in's CA configuration is used, with its CMP server and proxy.
 */
class CertificationTest {

	@TempDir
	static Path folder;
	private static StandInCa standIn;
	private static IPcsModel model;
	private static INamedConfig caConfig;
	private static Function<IPcsModel.IKeysGenerationData, Optional<Pair<String, String>>> requester;
	private static Consumer<IPcsModel.AdvancedMaintainerData> performer;

	@BeforeAll
	static void startService() throws Exception {
		standIn = StandInFixture.standIn();
		model = PcsModelService.getInstance();
		caConfig = StandInFixture.caConfig("stand-in");
		requester = model.getKeysGenerationRequester();
		performer = model.getAdvancedCertMaintenancePerformer();
		RestServiceFixture.start(model);
	}

	@AfterAll
	static void stopService() {
		RestServiceFixture.stop();
		model.registerKeysGenerationRequester(requester);
		model.registerAdvancedCertMaintenancePerformer(performer);
	}

	/** Opens the container as the program does. */
	private static CCX509Context open(String aContainer, String aPassword) throws Exception {
		return X509CryptoContextFactory.createInstance(model.getOptionsForX509CryptoContext(caConfig.getId()), aContainer, aPassword)
				.createContext().getBaseInstance();
	}

	private static BigInteger activeSerial(CCX509Context aContext) {
		return aContext.getActiveCertificateInfo(KeyType.SIGNATURE).getX509Certificate().getSerialNumber();
	}

	/** A session on the CA configuration that names the stand-in, as a page chooses it. */
	private static String ticket() throws Exception {
		String ticket = RestServiceFixture.ticket();
		json(send("PUT", ticket + "/option", "{\"caId\":\"" + caConfig.getId() + "\"}"), 200);
		return ticket;
	}

	/** The body a page posts for new keys; the window's dialog answers with the container's path and password. */
	private static String keyGeneration(Path aContainer) throws Exception {
		model.registerKeysGenerationRequester(data -> Optional.of(new Pair<>(aContainer.toString(), "password1")));
		String profile = read(send("GET", "/generator/keysProfiles", null, null), 200).asJsonArray().getJsonObject(0).getString("id");
		return "{\"NEW_KEY_TYPE\":\"SIGNATURE_AND_AGREEMENT\",\"PROFILE_ID\":\"" + profile
				+ "\",\"COMMON_NAME\":\"Test Owner\",\"COUNTRY_NAME\":\"UA\"}";
	}

	@Test
	void generatedKeysAreCertifiedAndTheirCertificatesArriveByCmp() throws Exception {
		Path container = folder.resolve("generated.dat");
		json(send("POST", "/generator/creator", keyGeneration(container)), 200);

		List<BigInteger> certified = new ArrayList<>();
		for (CCX509Certificate c : standIn.ca().issued())
			if ("Test Owner".equals(c.getCN()))
				certified.add(c.getSerialNumber());
		assertEquals(2, certified.size(), "a certificate for each key");
		try (CCX509Context context = open(container.toString(), "password1")) {
			assertTrue(certified.contains(activeSerial(context)));
			SignedDocument document = context.create_signed_document("signed with the new key".getBytes(StandardCharsets.UTF_8));
			assertTrue(document.sign(new SignatureCreateOptions.Builder().build()));
		}
	}

	@Test
	void maintainerRenewsCertificateNearItsEndThroughProxy() throws Exception {
		Path container = folder.resolve("renewed.dat");
		CCX509Certificate current = ServiceKey.open(container.toFile(), "password1", standIn.ca().getCertificate(), (p, k) -> {
			X509ExtensionsGenerator extensions = new X509ExtensionsGenerator();
			extensions.addExtension(X509Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
			return standIn.ca().issue(new X509Name("CN=Renewing Owner,C=UA"), JCEHelper.getSpkiFromPublicKey(k.getPubKey()), extensions);
		}).certificate;

		List<String> warnings = new ArrayList<>();
		// as the window's performer, with the user's answers: renew, and the container's new password
		model.registerAdvancedCertMaintenancePerformer(data -> {
			try (CCX509Context context = open(container.toString(), data.keyStorePassword)) {
				// the CA's certificates run two years: a threshold past that makes the certificate near its end
				new AdvancedCertificateMaintainer(context, new Answers(warnings), new ProxyCertificationRequestTransport(data.proxyUrl), 731)
						.performMaintenance(KeyType.SIGNATURE, false);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		String ticket = ticket();
		json(send("PUT", ticket + "/keyStore", "{\"keyStorePath\":\"" + container.toString().replace("\\", "\\\\") + "\"}"), 200);
		json(send("PUT", ticket + "/keyStore/verifier", "{\"keyStorePassword\":\"password1\"}"), 200);

		assertEquals(List.of(), warnings);
		try (CCX509Context context = open(container.toString(), "password2")) {
			BigInteger serial = activeSerial(context);
			assertNotEquals(current.getSerialNumber(), serial);
			assertEquals("Renewing Owner", standIn.ca().find(serial).getCN());
		}
	}

	@Test
	void keyGenerationFailsWhenProxyIsNotReachable() throws Exception {
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		model.setKeyGenerationProxy("http://127.0.0.1:" + closed + "/proxy");
		try {
			assertEquals(ResourceHelper.getInstance().getLocalizedString(KeyGeneratorController.class, "failureWhileKeyGenerate"),
					json(send("POST", "/generator/creator", keyGeneration(folder.resolve("unsent.dat"))), 500).getString("message"));
		} finally {
			model.setKeyGenerationProxy(standIn.url("/proxy"));
		}
	}

	/** The user's answers to the maintenance dialog: renew, with a new container password. */
	private record Answers(List<String> warnings) implements IMaintenanceDialog {
		public void warning(String aHeader, List<String> aMessages) {
			warnings.add(aHeader + aMessages);
		}

		public void information(String aHeader, List<String> aMessages) {
		}

		public Optional<Pair<String, String>> changePassword() {
			return Optional.of(new Pair<>("password1", "password2"));
		}

		public boolean changeStartKeys() {
			return false;
		}

		public boolean sendRequestForChangeStartKeysAgain() {
			return false;
		}

		public boolean changeActiveKeys(int aDaysBeforeKeyExpired) {
			return true;
		}

		public boolean sendRequestForChangeActiveKeysAgain() {
			return false;
		}
	}
}
