package com.lorrivel.ccx509.core.pkcs.pkcs7;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509InvalidSignatureException;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509Timestamp;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.IgnoreUseRequire;
import com.lorrivel.ccx509.MessageDigestFunction;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.SignatureLevel;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.SignedDocumentSigType;
import com.lorrivel.ccx509.TimestampRequestOptions;
import com.lorrivel.ccx509.UpgradeSigToTypeOptions;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CertificateIdentifier;
import com.lorrivel.ccx509.core.ocsp.RevocationValues;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckResult;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.utils.MessageDigestFunctionImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class SignedDocumentImpl  extends ASN1Encodable implements SignedDocument

{
	protected byte[] encap_content_data;

	private X509Manager x509Mgr;

	protected ArrayList<CCX509Certificate> certificates;
	protected RevocationInfoChoices crls;

	/**
	 * The result of one verification: whether the signature is valid, the certification path that
	 * was built, and the revocation check result, which the upgrade code embeds into the
	 * signature.
	 */
	public static class SigVerificationResult {
		private final boolean sigValid;
		private final CertificationPath certPath;
		private final CertificateRevocationCheckResult revocationCheckResult;

		public SigVerificationResult(boolean sigValid, CertificationPath certPath, CertificateRevocationCheckResult revocationCheckResult) {
			this.sigValid = sigValid;
			this.certPath = certPath;
			this.revocationCheckResult = revocationCheckResult;
		}

		public CertificationPath getCertPath() {
			return certPath;
		}

		public CertificateRevocationCheckResult getRevocationCheckResult() {
			return revocationCheckResult;
		}

		public boolean isSigValid() {
			return sigValid;
		}

		public boolean getSigValid() {
			return sigValid;
		}
	}

	/**
	 * Flags for verifyWithResult that tune how much is checked and whether OCSP may be cached.
	 */
	public static enum VerifyWithResultOptions {
		COMPLETE_REV_CHECK,
		SKIP_SIGNATURE_VERIFICATION,
		SKIP_SIG_TIMESTAMP_VERIFICATION,
		SKIP_DATA_TIMESTAMP_VERIFICATION,
		NO_CACHE_OCSP
	}

	public class SignerInfo extends ASN1Encodable implements CCX509SignerInfo
	{

		protected X509AttributeSet unauthAttributes;

		/**
		 * Verifies the signature, then adds the missing parts needed to reach the requested type,
		 * up to CAdES_X_Long. It returns false if verification fails after any timestamp was
		 * added.
		 */
		@Override
		public boolean verifyAndUpgradeSigToType(MessageDigestFunction digestFunction, SignedDocumentSigType aNewSigType,
				UpgradeSigToTypeOptions upgradeOptions) throws CCX509InvalidSignatureFormatException,
				CCX509CertificateLoadException, CCX509CertificateNotFoundException, CCX509CertificateNotValidException,
				CCX509TimeStampException, CCX509SignatureException, IOException, IllegalArgumentException,
				CCX509OCSPException, CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException {

			SignedDocumentImpl.this.assertClosed();

			// Requested types are reduced to their B-level equivalent before comparing, so two
			// variants of the same level count as equal and only need verification.
			SignedDocumentSigType newSigType = aNewSigType.getBLevelEquivalent();

			SignatureVerifyOptions verifyOptions = upgradeOptions.getSignatureVerifyOptions();
			SignedDocumentSigType currentSigType = getSigType();

			// Перевіряємо підпис на відповідність поточному рівню
			if (newSigType == currentSigType) {
				// Не потрібно робити оновлення, тільки перевірку

				return verify(verifyOptions, digestFunction);
			}

			// Далі перевіряємо, що апгрейд підтримується
			if (newSigType.compareTo(SignedDocumentSigType.CAdES_X_Long) > 0) {
				throw new IllegalArgumentException(String.format("Не підтримується тип електронного підпису складніший ніж CAdES_X_Long: запитуваний тип %s, існуючий тип: %s", newSigType, currentSigType));
			}

			// Lowering the type is refused here; a lower level is reached only through
			// baselineDowngradeSignatureLevel.
			if (newSigType.compareTo(currentSigType) < 0) {
				throw new IllegalArgumentException(String.format("Не підтримується пониження типу електронного підпису до %s, існуючий тип: %s", newSigType, currentSigType));
			}

			// CAdES_C lies between the supported levels but is rejected explicitly as a target.
			if (newSigType == SignedDocumentSigType.CAdES_C) {
				throw new IllegalArgumentException("Непідтримуваний тип цифрового підпису: " + newSigType);
			}

			// Якщо є потреба, створимо мітку часу на підписі

			if (newSigType.hasSigTimestamp()) {
				// An existing signature timestamp is reused, so an upgrade never adds a second
				// one. The timestamp is added before verification so the verification covers it.
				Collection<? extends CCX509Timestamp> sigTimestamps = getSignatureTimestamps();
				if (sigTimestamps.isEmpty()) {
					CCX509Certificate signerCert = (CCX509Certificate) get_signing_certificate_info();

					// Servers are taken from the configuration first, then from the signer
					// certificate's own TSA list.
					TimestampRequestOptions tsaRequestOptions = TimestampRequestOptions.getBuilder()
							.addServer(x509Mgr.getConfig().getTsaServer())
							.addServerList(signerCert.getTSAServers())
							.enableRequestServerCertificate(x509Mgr.getConfig().getTsaRequestCertificates())
							.build();

					addSignatureTimestamp(tsaRequestOptions, signerCert);
				}
			}

			Set<VerifyWithResultOptions> verifyWithResultOptions = new HashSet<VerifyWithResultOptions>();
			// A complete revocation check is always requested here, because the upgrade may embed
			// its result.
			verifyWithResultOptions.add(VerifyWithResultOptions.COMPLETE_REV_CHECK);

			if (upgradeOptions.getSkipSignatureVerify()) { verifyWithResultOptions.add(VerifyWithResultOptions.SKIP_SIGNATURE_VERIFICATION); }
			if (upgradeOptions.getSkipSigTimestampVerify()) { verifyWithResultOptions.add(VerifyWithResultOptions.SKIP_SIG_TIMESTAMP_VERIFICATION); }
			if (upgradeOptions.getSkipDataTimestampVerify()) { verifyWithResultOptions.add(VerifyWithResultOptions.SKIP_DATA_TIMESTAMP_VERIFICATION); }

			// For levels that embed revocation values, OCSP answers must come fresh from the
			// server rather than from the cache.
			if (newSigType.hasRevocationValues()) {
				verifyWithResultOptions.add(VerifyWithResultOptions.NO_CACHE_OCSP);
			}

			// Перевіряємо, що вхідний підпис справді відповідає зазначеному рівню
			SignatureVerifyOptions.Builder builder = SignatureVerifyOptions.getBuilder().set(verifyOptions);

			// Мітку часу на підписі перевіряємо в будь-якому разі, якщо вона присутня
			if (verifyOptions.getSignatureTimestampOption() == SignatureVerifyOptions.TimestampOption.IGNORE) {
				builder.setSignatureTimestampOption(SignatureVerifyOptions.TimestampOption.VERIFY_IF_PRESENT);
			}

			SignatureVerifyOptions verifyOptionsMod = builder
					.build();

			// Verification runs on the document as modified above. On failure, false is returned,
			// but a signature timestamp added above stays in the signature.
			SigVerificationResult verificationResult = verifyWithResult(verifyOptionsMod, digestFunction, verifyWithResultOptions);
			if (!verificationResult.isSigValid()) {
				return false;
			}

			CertificationPath certPath = verificationResult.getCertPath();

			SignatureCreateOptions.Quirks quirks = upgradeOptions.getQuirks();
			// Ефективне значення режиму сумісності для посилань на CA сертифікати з урахуванням конфігурації
			boolean caCertRefsIITQuirksEnabled = SignatureCreateOptions.Quirks.getCaCertRefsIITQuirksEffectiveValue(quirks, x509Mgr.getConfig());

			boolean addCertValues = newSigType.hasCertValues();
			boolean addCertRefs = newSigType.hasCertRefs();

			if (addCertRefs)
			{

				// The signer certificate is embedded only for levels that carry certificate
				// values; reference-only levels store hashes.
				if (addCertValues)
				{
					// Записуємо у підпис сертифікат підписувача
					CCX509Certificate signerCert = certPath.getUserCert();
					SignedDocumentImpl.this.embedSignerCertificate(signerCert);
				}

				// Формуємо список хешів CA сертифікатів, використаних при побудові ланцюжка сертифікції
				// Якщо addCertValues == true то посилання на сертифікати і самі сертифікати
				setCACertificates(caCertRefsIITQuirksEnabled, certPath, addCertValues);
			}

			boolean addRevCheckValues = newSigType.hasRevocationValues();

			if (addRevCheckValues) {

				CertificateRevocationCheckResult revCheckResult = verificationResult.getRevocationCheckResult();

				// 3. Записуємо відповіді сервера у підпис
				try {
					// An unsupported digest for a revocation reference is reported as a signature
					// error, which keeps the declared exceptions of the upgrade consistent.
					setRevocationInfo(quirks, certPath, revCheckResult);
				} catch (CCX509UnsupportedAlgorithmException e) {
					throw new CCX509SignatureException("Помилка додавання інформації про статус сертифіката до електронного підпису: " + e.getLocalizedMessage(), e);
				}
			}

			return true;
		}

		/**
		 * Raises a baseline signature level: it verifies at the current level, then adds a
		 * signature timestamp, an archive timestamp or validation info as needed.
		 */
		@Override
		public boolean baselineUpgradeSignatureLevel(SignatureLevel newSigLevel,
				MessageDigestFunction digestFunc, TimestampRequestOptions tsaRequestOptions)
				throws CCX509InvalidSignatureFormatException, CCX509CertificateNotFoundException,
				CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509SignatureException,
				CCX509TimeStampException, CCX509OCSPException, IllegalArgumentException,
				CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException,
				IOException {

			// The signer certificate is resolved before the level checks, because its TSA server
			// list may be needed to build default timestamp options.
			CCX509Certificate signerCert = (CCX509Certificate) get_signing_certificate_info();

			if( null == tsaRequestOptions )
			{
				tsaRequestOptions = TimestampRequestOptions.getBuilder()
						.addServer(x509Mgr.getConfig().getTsaServer())
						.addServerList(signerCert.getTSAServers())
						.enableRequestServerCertificate(x509Mgr.getConfig().getTsaRequestCertificates())
						.build();
			}

			// Перевіримо чи запитуваний рівень належить до базових
			if (newSigLevel == SignatureLevel.LEVEL_UNKNOWN) {
				throw new IllegalArgumentException(String.format("Неприпустимий затребуваний рівень підпису: %s.", newSigLevel));
			}

			// Визначаємо поточний рівень підпису
			SignatureLevel currentSigLevel = getSignatureLevel();
			// The new level must be strictly higher than the current one; an equal level is
			// rejected, not treated as a no-op.
			if (currentSigLevel.compareTo(newSigLevel) >= 0) {
				throw new IllegalArgumentException(String.format("Новий рівень підпису (%s) повинен бути вищим за наявний (%s)", newSigLevel, currentSigLevel));
			}

			/// 1. Перевіримо, що документ був підписаний справжнім ключем
			SignatureVerifyOptions verifyOptions = SignatureVerifyOptions.getBuilder()
					.setSigLevel(currentSigLevel)
					.setLimitRevocationCheckToSignerOnly(false)
					.setSkipValidityCheck(false)
					.build();

			Set<VerifyWithResultOptions> verifyWithResultOptions = new HashSet<VerifyWithResultOptions>();
			// The data timestamp is not checked while upgrading; verification covers the signature
			// at its current level.
			verifyWithResultOptions.add(VerifyWithResultOptions.SKIP_DATA_TIMESTAMP_VERIFICATION);
			SigVerificationResult verificationResult = verifyWithResult(verifyOptions, digestFunc, verifyWithResultOptions);
			if (!verificationResult.isSigValid()) {
				return false;
			}

			// 2. Вносимо мітку часу на підпис
			if (newSigLevel.hasSignatureTimestamp() && ! currentSigLevel.hasSignatureTimestamp()) {
				// Необхідно додати мітку часу на підпис
				Collection<? extends CCX509Timestamp> sigTimestamps = getSignatureTimestamps();
				if (sigTimestamps.isEmpty()) {
					addSignatureTimestamp(tsaRequestOptions, signerCert);
				}
			}

			// 3. Вносимо в підпис архівну мітку часу або інформацію про підтвердження статусу сертифікатів
			if (newSigLevel.hasArchiveTimeStamp()) {
				addArchiveTimeStamp(tsaRequestOptions);
			} else if (newSigLevel.compareTo(SignatureLevel.LEVEL_B_LT) == 0) {
				baselineAddValidationInfo();
			}

			return true;
		}

		/**
		 * Removes attributes to reach a lower baseline level, in the order archive timestamps,
		 * long-term info, then the signature timestamp.
		 */
		@Override
		public void baselineDowngradeSignatureLevel(SignatureLevel newSigLevel) {
			// Перевіримо чи запитуваний рівень належить до базових
			if (newSigLevel == SignatureLevel.LEVEL_UNKNOWN) {
				throw new IllegalArgumentException(String.format("Неприпустимий затребуваний рівень підпису: %s.", newSigLevel));
			}

			// Визначаємо поточний рівень підпису
			SignatureLevel currentSigLevel = getSignatureLevel();
			// The target level must be strictly lower than the current one.
			if (newSigLevel.compareTo(currentSigLevel) >= 0) {
				throw new IllegalArgumentException(String.format("Затребуваний рівень підпису (%s) повинен бути меншим за наявний (%s).", newSigLevel, currentSigLevel));
			}

			// Визначаємо, чи видаляємо архівні мітки часу
			boolean removeArchTimeStamps = !newSigLevel.hasArchiveTimeStamp() && currentSigLevel.hasArchiveTimeStamp();
			// Визначаємо, чи видаляємо інформацію для довготривалого зберігання
			boolean removeLongTermInfo = !newSigLevel.hasRevocationValues() && currentSigLevel.hasRevocationValues();
			// Визначаємо, чи видаляємо мітку часу на підпис
			boolean removeSigTimeStamps = !newSigLevel.hasSignatureTimestamp() && currentSigLevel.hasSignatureTimestamp();


			if (removeLongTermInfo) {
				// Перевіряємо, що даний підпис є єдиним у документі
				SignedDocumentImpl sdoc = getSdoc();
				// Long-term info (the CRL list and embedded certificates) belongs to the whole
				// document, not to this signer, so removing it while another signer exists would
				// strip data that signer may depend on. This check runs before any attribute is
				// removed, so a refusal leaves the document unchanged.
				if (sdoc.get_signers_count() > 1) {
					throw new IllegalStateException("Неможливо видалити інформацію для довготривалого зберігання, оскільки існує ще один або декілька підписів, які можуть її використовувати.");
				}
			}

			// Виконуємо дії по зниженню рівня підпису

			if (removeArchTimeStamps) {

				// setModified is called only when an attribute was actually removed.
				if (unauthAttributes.removeAll(DSTUObjectIdentifiers.id_aa_ets_archiveTimestampV3)) {
					setModified();
				}
			}

			if (removeLongTermInfo) {
				// Видаляємо список CRL листів, якщо є

				crls.clear();

				// Видаляємо сертифікати, що не є корисними при перевірці цього підпису
				CertificateIdentifier signerCertId = getSignerCertId();

				CertificateSelector selector = new CertificateSelector();
				selector.setSignerIdentifier(signerCertId);

				// Only certificates that match the signer identifier survive. The CA certificates
				// added for the long-term level are removed, and the signer certificate stays so
				// the signature can still be verified.
				Iterator<CCX509Certificate> embeddedCertList = getSdoc().certificates.iterator();
				while (embeddedCertList.hasNext()) {
					CCX509Certificate embeddedCert = embeddedCertList.next();

					if (!selector.matches(embeddedCert)) {
						embeddedCertList.remove();
					}
				}
			}

			if (removeSigTimeStamps) {
				if (unauthAttributes.removeAll(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken)) {
					setModified();
				}
			}
		}


		/**
		 * Adds the signer certificate, the CA certificates and their references, and revocation
		 * values. It returns false without changes if complete revocation values are already
		 * present.
		 */
		public boolean addCompleteValidationInfo() throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509TimeStampException, CCX509SignatureException, CCX509OCSPException, IllegalArgumentException, CCX509UnsupportedAlgorithmException, IOException, CCX509InvalidSignatureException {

			RevocationValues revValues = getCompleteRevocationValues();

			if (null != revValues) {
				// Якщо в підписи вже є валідаційні дані то нічого не можемо зробить
				return false;
			}

			SignatureVerifyOptions verifyOptions = SignatureVerifyOptions.getBuilder()
					.setDataTimestampOption(SignatureVerifyOptions.TimestampOption.IGNORE)
					.setSignatureTimestampOption(SignatureVerifyOptions.TimestampOption.IGNORE)
					.setEmbeddedCertStatusUsage(IgnoreUseRequire.USE)
					.setEmbeddedCertStatusUsage(IgnoreUseRequire.USE)
					.setLimitRevocationCheckToSignerOnly(false)
					.build();

			Set<VerifyWithResultOptions> verifyWithResultOptions = new HashSet<VerifyWithResultOptions>();
			verifyWithResultOptions.add(VerifyWithResultOptions.COMPLETE_REV_CHECK);
			verifyWithResultOptions.add(VerifyWithResultOptions.SKIP_SIGNATURE_VERIFICATION);
			verifyWithResultOptions.add(VerifyWithResultOptions.SKIP_SIG_TIMESTAMP_VERIFICATION);
			verifyWithResultOptions.add(VerifyWithResultOptions.SKIP_DATA_TIMESTAMP_VERIFICATION);
			verifyWithResultOptions.add(VerifyWithResultOptions.NO_CACHE_OCSP);

			// The digest is computed over the encapsulated content, so this works only for
			// signatures that hold the data inline.
			ByteArrayInputStream is = new ByteArrayInputStream(encap_content_data);
			MessageDigestFunction digestFunction  = new MessageDigestFunctionImpl(is);

			SigVerificationResult verificationResult = verifyWithResult(verifyOptions, digestFunction, verifyWithResultOptions);

			CertificateRevocationCheckResult revCheckResult = verificationResult.getRevocationCheckResult();
			// Default quirks are used here, though the configuration can still change the
			// effective CA reference mode.
			SignatureCreateOptions.Quirks quirks =SignatureCreateOptions.Quirks.getDefaults();

			CertificationPath certPath = verificationResult.getCertPath();
			// Ефективне значення режиму сумісності для посилань на CA сертифікати з урахуванням конфігурації
			boolean caCertRefsIITQuirksEnabled = SignatureCreateOptions.Quirks.getCaCertRefsIITQuirksEffectiveValue(quirks, x509Mgr.getConfig());

			// 1. Записуємо у підпис сертифікат підписувача
			CCX509Certificate signerCert = certPath.getUserCert();
			SignedDocumentImpl.this.embedSignerCertificate(signerCert);

			// 2. Формуємо список хешів CA сертифікатів, використаних при побудові ланцюжка сертифікції

			setCACertificates(caCertRefsIITQuirksEnabled, certPath, true);

			// 3. Записуємо відповіді сервера у підпис
			try {
				setRevocationInfo(quirks, certPath, revCheckResult);
			} catch (CCX509UnsupportedAlgorithmException e) {
				throw new CCX509SignatureException("Помилка додавання інформації про статус сертифіката до електронного підпису: " + e.getLocalizedMessage(), e);
			}

			return true;
		}
	}
}
