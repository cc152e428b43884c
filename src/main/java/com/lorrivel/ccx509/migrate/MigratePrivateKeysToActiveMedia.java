package com.lorrivel.ccx509.migrate;

import com.lorrivel.ccx509.CCX509ActiveMediaIO;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.CCX509KeyMigrationException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.ascm.AscmHelper;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderFeature;
import com.lorrivel.ccx509.core.ctx.PrivateKeyWithId;
import com.lorrivel.ccx509.core.migrate.ActiveMediaTarget;
import com.lorrivel.ccx509.core.migrate.CipherHSMTargetMedia;
import com.lorrivel.ccx509.core.migrate.TargetMedia;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.Pair;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmMediaType;
import ua.lorrivel.scm.ScmProvider;
import ua.lorrivel.scm.ScmProviderFactory;
import ua.lorrivel.scm.ScmSlotId;

/**
 * Імпорт приватних ключів разом з їх сертифікатами з неактивного ключового
 * носія на активний носій (Cipher-HSM або USB-Token).
 * 
 */
public class MigratePrivateKeysToActiveMedia {
	/** Посилання на об'єкт CCX509Manager */
	private final X509Manager x509Mgr;
	/** Посилання на об'єкт ключового носія */
	private final KeyMediaProvider srcKeyMedia;
	/** Сертифікати для запису на новий носій */
	private final Set<CCX509Certificate> certsToBeWritten;
	/** Опції імпорту */
	private final Set<Options> options;
	/** Список пар ключ-сертифікат для імпорту */
	private ArrayList<Pair<PrivateKeyWithId, CCX509Certificate>> privateKeyList;
	/** Перелік сертифікатів, що були записані на носія */
	private Set<CCX509Certificate> certsWritten;

	/**
	 * Опції імпорту
	 * 
	 */
	public enum Options {
		/** Імпорт усіх приватних ключів */
		IMPORT_ALL_PRIVATE_KEYS,
		/** Імпорт повної ланцюжку сертифікатів від ключа до Trust Anchor */
		IMPORT_PRIVATE_KEY_COMPLETE_CERT_PATH,
		/** Імпорт середовища сертифікатів з джерела */
		COPY_CERTIFICATES_FROM_SOURCE_MEDIA,
		/** Не видаляти даних з носія призначення */
		DO_NOT_ERASE_MEDIA
	}

	/**
	 * Ініціалізує об'єкт імпорту на активний носій з вказаного контексту 
	 * {@code ctx} відповідно до набору опцій імпорту {@code options}. Якщо 
	 * імпортувати треба тільки ключ підпису та ключ обміну ключами, слід 
	 * визначити ці ключі в контексті в деревах підпису та ключі обміну, 
	 * відповідно.
	 * 
	 * @param ctx Контекст роботи з сертифікатами
	 * @param options  Опції переносу
	 * @throws CCX509NoActiveKeyException Якщо немає активних ключів в контексті
	 */
	public MigratePrivateKeysToActiveMedia(final CCX509Context ctx, 
			final Set<Options> options) 
					throws CCX509NoActiveKeyException, 
						CCX509CertificateNotFoundException, CCX509CertificateLoadException {
		// Both lists start empty, so a migration that later finds nothing to import still sees
		// empty collections rather than null.
		this.privateKeyList = new ArrayList<>();
		this.certsWritten = new HashSet<>();

		this.x509Mgr = ctx.getX509Mgr();
		this.srcKeyMedia = x509Mgr.getKeyMedia();
		this.certsToBeWritten = new LinkedHashSet<>();
		// The caller's option set is copied here, so later changes to it do not affect this
		// migration; the checks below still read the parameter directly.
		this.options = new HashSet<>(options);
		
		if (DebugHelper.debugging()) {
			DebugHelper.info("MigratePrivateKeysToActiveMedia: options=" + options);
		}

		// Without a source key media there is nothing to read keys or certificates from, so
		// construction stops before any key lookup.
		if ( null == srcKeyMedia) {
			throw new IllegalArgumentException("Відсутній ключовий носій у контексті цифрового підпису");
		}
		// The source must be a non-active media; keys held on active media are refused here rather
		// than failing later inside the import.
		if (srcKeyMedia.getFeatures().contains(KeyMediaProviderFeature.ACTIVE_MEDIA)) {
			throw new IllegalArgumentException("Неможливо імпортувати ключі з активного носія.");
		}

		// Отримуємо список сертифікатів ключів для імпорту на новий носій
		var keyCertList = new ArrayList<CCX509Certificate>();
		// With IMPORT_ALL_PRIVATE_KEYS every private key on the source media is taken; otherwise
		// only the active signature and key-agreement certificates from the context are used.
		if ( options.contains(Options.IMPORT_ALL_PRIVATE_KEYS) ) {
			var priKeyIdList = srcKeyMedia.getPrivateKeyIds();
			for(var priKeyId : priKeyIdList) {
				var priKeyCert = srcKeyMedia.getCertificate(priKeyId);
				// Якщо сертифіката немає на носії, спробуємо завантажити його
				// за ідентифікатором ключа
				if ( null == priKeyCert ) {
					// The key id serves as the selector, so the path builder looks for a
					// certificate whose key id matches the private key.
					var sel = new CertificateSelector(priKeyId);
					var pathBuilder = x509Mgr.getCertPathBuilder();
					priKeyCert = pathBuilder.loadCertificate(sel);
				}

				if (null != priKeyCert) {
					keyCertList.add(priKeyCert);
				} else {
					// A key with no certificate is logged and skipped, so the rest of the keys can
					// still be imported.
					DebugHelper.error(String.format("Не знайден сертифікат для ключа з keyId=%s.", priKeyId));
				}
			}
		} else {
			// Either active certificate may be null; only the ones present are added, so a context
			// with just one key still works.
			var sigCert = (CCX509Certificate) ctx.getActiveCertificateInfo(KeyType.SIGNATURE);
			var agreementCert = (CCX509Certificate) ctx.getActiveCertificateInfo(KeyType.KEY_AGREEMENT);
			if (null != sigCert) {
				keyCertList.add(sigCert);
			}
			if (null != agreementCert) {
				keyCertList.add(agreementCert);
			}
		}
		// When both branches yield no certificates there is nothing to pair with a private key, so
		// construction fails here.
		if ( keyCertList.isEmpty()) {
			throw new CCX509NoActiveKeyException("Відсутні ключі або їх сертифікати для імпорту.");
		}

		// Перелік сертифікатів для запису на новий носій
		var mediaCerts = new LinkedHashSet<>(srcKeyMedia.getCertificateList());

		for (var keyCert : keyCertList) {
			// The certificate's subject key id is used to look up the private key, which ties each
			// key to its own certificate.
			var keyId = keyCert.getSubjectKeyId();
			// A certificate whose private key is missing from the source media makes construction
			// fail with NullPointerException instead of storing a half-empty pair.
			var priKeyWithId = Objects.requireNonNull(srcKeyMedia.getPrivateKey(keyId));
			privateKeyList.add(new Pair<PrivateKeyWithId, CCX509Certificate>(priKeyWithId, keyCert));

			// Перенесемо всі сертифікати з джерела
			if ( options.contains(Options.COPY_CERTIFICATES_FROM_SOURCE_MEDIA)) {
				// mediaCerts is the same on every pass of the loop, and the LinkedHashSet ignores
				// repeats, so adding it once per key leaves the set unchanged after the first
				// pass.
				certsToBeWritten.addAll(mediaCerts);
			}
			// Побудуемо повний ланцюжок
			if ( options.contains(Options.IMPORT_PRIVATE_KEY_COMPLETE_CERT_PATH) ) {
				var certPathBuilder = x509Mgr.getCertPathBuilder();
				var certPathBuilderParams = certPathBuilder.getParameters();
				// The source media certificates are given to the path builder so that intermediate
				// CAs stored on the media can be used when building the chain.
				certPathBuilderParams.addCertificates(mediaCerts);
				certPathBuilderParams.setUseIssuerCertUrl(true);
				certPathBuilderParams.setKeyMedia(srcKeyMedia);
				certPathBuilder.setParameters(certPathBuilderParams);
				var certPath = certPathBuilder.buildPath(keyCert);
				// Only the CA part of the path is queued; the key certificate itself travels with
				// its private key in privateKeyList.
				certsToBeWritten.addAll(certPath.getCACertList());
			}
		}
	}

	/**
	 * Переносить пари ключ/сертифікат, визначені в конструкторі, на вказаний
	 * активний носій
	 * 
	 * @param targetMediaIo Носій-приймач секретних даних
	 * @throws CCX509NoActiveKeyException Якщо немає активного ключа для імпорту
	 * @throws CCX509InvalidPasswordException Якщо вказано невірний пароль активного носія
	 * @throws CCX509KeyMigrationException Якщо сталась помилка імпорту на нового носія 
	 * @throws CCX509KeyContainerException Помилка активного носія секретних ключів
	 */
	public void migrateToToken(final CCX509ActiveMediaIO targetMediaIo) 
					throws CCX509InvalidPasswordException, 
					CCX509NoActiveKeyException, CCX509KeyContainerException, CCX509KeyMigrationException {
		
		// The target kind follows the session media type: Cipher-HSM sessions get the HSM target,
		// and every other type gets the generic active-media target.
		TargetMedia targetMedia;
		if (targetMediaIo.get_session().get_media_type() == ScmMediaType.CIPHER_HSM) {
			targetMedia = new CipherHSMTargetMedia();
		} else {
			targetMedia = new ActiveMediaTarget();
		}
		doMigrate(targetMediaIo, targetMedia);
	}

	/**
	 * Переносить пари ключ/сертифікат, визначені в конструкторі, на новий слот,
	 * створений на носії Cipher-HSM
	 * 
	 * @param soPin Пароль адміністратора
	 * @param userPin Пароль користувача
	 * @param label Мітка на слоті, який створюємо
	 * @return Ідентифікатор слота
	 * @throws CCX509KeyMigrationException Помилка імпорту 
	 * @throws CCX509InvalidPasswordException Якщо вказано невірний пароль активного носія
	 * @throws CCX509NoActiveKeyException Якщо у контейнері немає активних ключів
	 * @throws CCX509KeyContainerException Помилка активного носія секретних ключів
	 */
	public ScmSlotId migrateToNewSlotOnCipherHSM(final char[] soPin, final char[] userPin, final String label) 
			throws CCX509KeyMigrationException, CCX509InvalidPasswordException, 
					CCX509NoActiveKeyException, CCX509KeyContainerException {
		
		ScmProvider provider;
		ScmSlotId slot;
		
		CCX509ActiveMediaIO io;
		
		try {
			// This first call only checks that a provider can be created, so that a failure gives
			// its own provider error message; the provider is fetched again below.
			ScmProviderFactory.getInstance(ScmMediaType.CIPHER_HSM);
		} catch ( Exception e) {
			throw new CCX509KeyMigrationException(
					String.format("Помилка створення провайдера Шифр-МКМ: %s", 
							e.getLocalizedMessage()), e);
		}
		try {
			provider = ScmProviderFactory.getInstance(ScmMediaType.CIPHER_HSM);
			slot = provider.createNewSlot(soPin, userPin, label);
			// The slot id is logged in hex, for example 0x1a for slot 26.
			DebugHelper.info(String.format("Created new slot slotId=%#x", slot.get_id()));
		} catch (ScmException e) {
			throw new CCX509KeyMigrationException(
					"Помилка створення нового слоту на HSM: " + e.getLocalizedMessage(), e);
		}
		try {
			// The new slot is opened with the user PIN that was just set on it when the slot was
			// created.
			io = new CCX509ActiveMediaIO(provider, slot, userPin, true);
		} catch ( Exception e) {
			throw new CCX509KeyMigrationException(
					"Помилка доступу до нового слоту на HSM: " + e.getLocalizedMessage(), e);
		}
		var targetMedia = new CipherHSMTargetMedia();
		// Виконаємо імпорт ключів на новий носій
		doMigrate(io, targetMedia);

		// The slot id is returned only after all keys are imported; if the import fails, an
		// exception is thrown and the new slot stays on the HSM.
		return slot;
	}

	/**
	 * Виконує перенесення пар ключ/сертифікат на носій призначення 
	 * 
	 * @param targetMediaIo Об'єкт для роботи з носієм призначення
	 * @param targetMedia Носій для перенесення
	 * @throws CCX509NoActiveKeyException Якщо у контейнері немає активних ключів
	 * @throws CCX509InvalidPasswordException Якщо вказано невірний пароль активного носія
	 * @throws CCX509KeyContainerException Помилка активного носія секретних ключів
	 * @throws CCX509KeyMigrationException Помилка процесу перенесення
	 */
	private void doMigrate(final CCX509ActiveMediaIO targetMediaIo, 
			final TargetMedia targetMedia) 
					throws CCX509NoActiveKeyException, CCX509InvalidPasswordException, 
					CCX509KeyContainerException, CCX509KeyMigrationException {
		// certsWritten is cleared at the start of every run, so calling migrate a second time on
		// this object starts with an empty set.
		this.certsWritten.clear();
		
		// Erasing is the default; the target is kept as it is only when DO_NOT_ERASE_MEDIA is set.
		var eraseMedia = !options.contains(Options.DO_NOT_ERASE_MEDIA);
		targetMedia.setUp(targetMediaIo, eraseMedia);
		try {
			String label;
			PrivateKeyWithId priKeyWithId;
			CCX509Certificate priKeyCert;
			for(var pair : privateKeyList) {
				priKeyWithId = pair.getLeft();
				priKeyCert = pair.getRight();
				
				// Для имени берем дату, когда переносим
				label = "Imported " + Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();

				try {
					targetMedia.importKey(priKeyWithId, priKeyCert, label);
				} catch (Exception e) {
					// The first key that fails stops the whole run; keys imported before it stay
					// on the target, and the finally block still runs tearDown.
					throw new CCX509KeyMigrationException(
							String.format("Помилка імпорту ключа keyId=%s: %s", 
									priKeyWithId.getKeyId(), e.getLocalizedMessage()), e );
				}
				// importKey has stored the key certificate with its key
				certsWritten.add(priKeyCert);
			}
			// Запишемо сертифікати ЦСК та сертифікати з носія-джерела
			for (var cert : certsToBeWritten) {
				if (!certsWritten.contains(cert)) {
					try {
						AscmHelper.writeCert(targetMediaIo.get_session(), cert);
					} catch (ScmException e) {
						throw new CCX509KeyMigrationException(String.format("Помилка збереження сертифіката %s: %s.",
								cert, e.getLocalizedMessage()), e);
					}
					certsWritten.add(cert);
				}
			}
		} 
		finally {
			// tearDown runs whether the import succeeds or fails, so the target media is always
			// released.
			targetMedia.tearDown();
		}
	}
}
