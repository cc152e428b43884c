package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.CCX509KeyGenerationException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.AsymKeyGenerationParameters;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;

import java.security.PublicKey;
import java.security.cert.TrustAnchor;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

import ua.lorrivel.scm.ScmMediaType;

/**
 * Контайнер, который вообще не использует внешние носители, т.е. ключи не сохраняются.
 */
public class NullKeyContainer extends KeyMediaProviderBase implements KeyMediaProviderInfo
{
	/**
	 * In-memory certificate store; every access is synchronized on this map, so any new accessor
	 * must lock it as well.
	 */
	private HashMap<KeyIdentifier,CCX509Certificate> transientCertificates = new HashMap<KeyIdentifier,CCX509Certificate>();

	/// Набор поддерживаемых функций.
	protected static final Set<? extends KeyMediaProviderFeature> features;
	/**
	 * Built once per class and shared by all instances; callers must not modify the returned set.
	 */
	static
	{
		Set<KeyMediaProviderFeature> set = new HashSet<KeyMediaProviderFeature>();
		set.add(KeyMediaProviderFeature.SIG_KEYGEN_SUPPORTED);
		set.add(KeyMediaProviderFeature.DH_KEYGEN_SUPPORTED);
		// Reported as read-only even though key generation flags are set; generateAsymKey still
		// always throws.
		set.add(KeyMediaProviderFeature.READ_ONLY);
		set.add(KeyMediaProviderFeature.DUMMY);
		features = set;
	}

	public NullKeyContainer(CryptoConfig cryptoConfig)
	{
		super(cryptoConfig);
	}

	/**
	 * Закрыть носитель нельзя.
	 */
	@Override
	public void close()
	{
	}

	@Override
	public ScmMediaType get_media_type() { return null; }

	@Override
	public String get_manufacturer() { return "Examplesoft"; }

	/**
	 * Empty serial: this container has no identity that distinguishes one instance from another.
	 */
	@Override
	public String get_serial() { return ""; }

	@Override
	public String getModel() { return "Dummy key container"; }

	/**
	 * Возвращает интерфейс для доступа к информации о ключевом носителе, включая модель, производителя и т.д.
	 *
	 * @return Объект-источник информации.
	 */
	@Override
	public KeyMediaProviderInfo get_info()
	{
		// This class is its own info source, so the info values are the constants below.
		return this;
	}

	/**
	 * Инициализация контекста алгоритма электронной цифровой подписи.
	 * @param private_key_id идентификатор ключа(по идентификатору открытого ключа)
	 * @exception CCX509NoActiveKeyException = нет доступного ключа
	 */
	@Override
	public SignatureProvider initSign(ASN1ObjectIdentifier sigAlgOid, KeyIdentifier private_key_id) throws CCX509NoActiveKeyException
	{
		// Always throws, since no private key is ever held; private_key_id must be non-null or the
		// message build fails with NullPointerException.
		throw new CCX509NoActiveKeyException(MessageFormat.format("Відсутній особистий ключ keyId={0}.", private_key_id.toString()));
	}

	@Override
	public SignatureProvider initSignActiveKey(ASN1ObjectIdentifier sigAlgOid) throws CCX509NoActiveKeyException
	{
		throw new CCX509NoActiveKeyException("Відсутній діючий ключ цифрового підпису.");
	}

	@Override
	public SignatureProvider initSignNextKey(ASN1ObjectIdentifier sigAlgOid) throws CCX509NoActiveKeyException
	{
		throw new CCX509NoActiveKeyException("Відсутній наступний ключ цифрового підпису.");
	}

	/**
	 * Инициализация контекста алгоритма электронной цифровой подписи.
	 * @throws CCX509Exception
	 */
	@Override
	public SignatureProvider initVerify(ASN1ObjectIdentifier sigAlgOid, PublicKey pub_key, KeyIdentifier pub_key_id) throws CCX509Exception
	{
		// Создаем проверяющий контекст ЕЦП.
		SoftSignatureProvider encContext = new SoftSignatureProvider(cryptoConfig, sigAlgOid, pub_key, pub_key_id);
		return encContext;
	}

	@Override
	public SignatureProvider initVerify(ASN1ObjectIdentifier sigAlgOid, CCX509Certificate cert) throws CCX509UnsupportedAlgorithmException
	{
		// Создаем проверяющий контекст ЕЦП.
		SoftSignatureProvider encContext = new SoftSignatureProvider(cryptoConfig, sigAlgOid, cert);
		return encContext;
	}

	/**
	 * Изменение пароля.
	 */
	@Override
	public void changePassword(String current_password, String new_password)
	{
	}

	@Override
	public PublicKeyWithKeyId generateAsymKey(AsymKeyGenerationParameters keyGenParams) throws CCX509UnsupportedAlgorithmException, CCX509InvalidFormatException, CCX509KeyGenerationException
	{
		// Always throws despite SIG_KEYGEN_SUPPORTED and DH_KEYGEN_SUPPORTED being in the feature
		// set.
		throw new CCX509KeyGenerationException("Операція не підтримується.");
	}

	@Override
	public CCX509Certificate getCertificate(KeyIdentifier subject_pubkey_id)
	{
		// Returns null when no certificate is stored under this id.
		synchronized (transientCertificates)
		{
			return transientCertificates.get(subject_pubkey_id);
		}
	}

	/**
	 * Получить список всех сертификатов.
	 */
	@Override
	public Collection<CCX509Certificate> getCertificateList()
	{
		synchronized (transientCertificates)
		{
			// Copies the values while holding the lock, so the caller can iterate without further
			// synchronization and without seeing later changes.
			return new Vector<CCX509Certificate>(transientCertificates.values());
		}
	}

	/**
	 * Удаляет сертификат из контайнера.
	 * @param subject_key_id идентификатор ключа сертификата, который необходимо удалить
	 */
	@Override
	public void removeCertificate(KeyIdentifier subject_key_id) throws CCX509KeyContainerException
	{
		synchronized (transientCertificates)
		{
			// Removing an id that is absent is a silent no-op.
			transientCertificates.remove(subject_key_id);
		}
	}

	/**
	 * Получить запрос сертификата соответствующий неактивной подписи.
	 */
	@Override
	public CertificateRequestContainer getCertificationRequest(KeyType keyType)
	{
		// No requests are ever kept, so this is always null and the list below is always empty.
		return null;
	}

	@Override
	public Collection<CertificateRequestContainer> getCertificationRequests()
	{
		return new ArrayList<CertificateRequestContainer>();
	}

	@Override
	public void removeCertificationRequest(KeyIdentifier requestKeyId, boolean deletePrivateKey) throws CCX509KeyContainerException
	{
	}

	/**
	 * Добавление запроса на сертификат не поддерживается.
	 *
	 * @throws CCX509Exception всегда
	 */
	@Override
	public void addCertificationRequest(CertificateRequestContainer request) throws CCX509Exception
	{
		// Throws rather than silently dropping the request, unlike the remove methods, which do
		// nothing.
		throw new CCX509Exception("Операція не підтримується.");
	}

	/**
	 * @return возвращает идентификатор активной пары ключей или null, если её нет.
	 */
	@Override
	public KeyIdentifier getActiveKeyId(KeyType type)
	{
		return null;
	}

	/**
	 * Возвращает список идентификаторов ключей. Используется для поиска пары ключей, которые не имеют сертификатов.
	 *
	 */
	@Override
	public Collection<KeyIdentifier> getPendingKeyIds()
	{
		return new ArrayList<KeyIdentifier>();
	}

	/**
	 * Сбрасывает все отложенные изменения на носитель.
	 *
	 */
	@Override
	public void flush(boolean force) throws CCX509KeyContainerException
	{
	}

	@Override
	public Set<? extends KeyMediaProviderFeature> getFeatures()
	{
		return features;
	}

	@Override
	public void removePrivateKey(KeyIdentifier privateKeyId)
	{
	}

	// Методы работы с сертификатами ключей и личной ключевой информацией, аналогичные Java Keystore-хранилищу.

	@Override
	public Set<TrustAnchor> getTrustAnchors()
	{
		return Collections.emptySet();
	}

	@Override
	public Set<? extends CCX509Certificate> getCertificates(CertificateSelector selector) throws CCX509CertificateLoadException, IllegalArgumentException
	{
		synchronized (transientCertificates)
		{
			// The selector runs under the lock on the live values view; it must finish with them
			// before returning and must not call back into this container.
			return selector.getMatches(transientCertificates.values());
		}
	}

	/**
	 * @return количество свободной памяти, выделяемое под хранение файлов, в байтах. Возвращает Long.MAX_VALUE, если не удается определить точное значение.
	 */
	@Override
	public long getFreePublicMemory()
	{
		// Long.MAX_VALUE marks an unknown amount of memory, as the info interface specifies.
		return Long.MAX_VALUE;
	}

	@Override
	public Set<KeyIdentifier> getPrivateKeyIds()
	{
		return Collections.emptySet();
	}

	@Override
	protected boolean saveCertificateToMedia(CCX509Certificate cert) throws CCX509KeyContainerException
	{
		// Nothing is persisted; false reports that the certificate did not reach the media.
		return false;
	}

	@Override
	public PrivateKeyWithId getPrivateKey(KeyIdentifier privateKeyId)
	{
		return null;
	}

	@Override
	public boolean activateKey(CCX509Certificate cert) throws CCX509Exception
	{
		// No private keys exist, so no certificate can be activated.
		return false;
	}

	@Override
	public CCX509Certificate getMediaCertificate(KeyIdentifier subject_pubkey_id)
	{
		return null;
	}

	@Override
	public void removeCertificateFromMedia(KeyIdentifier subjectKeyId) throws CCX509KeyContainerException
	{
	}

	@Override
	public Collection<? extends CCX509Certificate> getMediaCertificateList()
	{
		return Collections.emptyList();
	}
}
