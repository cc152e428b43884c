package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CCX509CertificateStorage;
import com.lorrivel.ccx509.core.certs.CertificateCache;
import com.lorrivel.ccx509.core.certs.CertificateCacheFactory;
import com.lorrivel.ccx509.core.certs.ICertStore;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.certs.TrustedAnchorMgr;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.X509CertHelper;
import com.lorrivel.ccx509.core.utils.X509NameUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.x509.KeyPurposeId;

/**
 * Побудовник графа довіри.
 */
public class CertificationPathBuilder {

	private CertificationPathBuilderParameters parameters;
	// кеш сертифікатів які вже зустрічались у цьому об'єкті (for speed up)
	private CertificateCache cache;
	// зовнішній кеш сховища сертифікатів (CCX509CertificateStorage)
	private CertificateCache externalCache;
	
	/**
	 * Конструктор. Створювати лише з вказівкою параметрів.
	 */
	public CertificationPathBuilder(CCX509CertificateStorage externalCache,
									CertificationPathBuilderParameters parameters) {
		// Parameters are mandatory. The external storage may be null, and then nothing is written
		// outside this builder.
		if(null == parameters) {
			throw new NullPointerException();
		}
		this.parameters = parameters;
		this.cache = CertificateCacheFactory.createLocal(6, 64);
		if(null != externalCache) {
			this.externalCache = externalCache.getCache();
		} else {
			this.externalCache = null;
		}
	}

	public CertificationPathBuilder(CertificationPathBuilderParameters parameters) {
		this(null, parameters);
	}
	
	/**
	 * Отримує параметри побудови.
	 */
	public CertificationPathBuilderParameters getParameters() {
		return this.parameters;
	}
	
	/**
	 * Встановлює параметри для побудови ланцюга. Параметри ніколи не можуть бути null.
	 * @param parameters Параметри для побудови ланцюга
	 */
	public void setParameters(CertificationPathBuilderParameters parameters) {
		if(null == parameters) {
			throw new NullPointerException();
		}
		this.parameters = parameters;
	}
	
	// оскільки пошук може повернути декілька сертифікатів - необхідно
	// обробляти це і видавати виключеня
	private CCX509Certificate loadCert(CertificateSelector selector) throws CCX509CertificateLoadException {
		Set<? extends CCX509Certificate> certList = null;
		
		// самий дешевий спосіб
		certList = this.cache.get(selector);
		if(certList.isEmpty()) {
			certList = null;
		}
		
		// Sources are tried from cheapest to most expensive: local cache, extra certificates,
		// token, then the online store. Each later source is asked only if the earlier ones found
		// nothing.
		if(null == certList || certList.isEmpty()) {
			// додаткові сертифікати з параметрів побудови
			CertificateCache extraCertificates = this.parameters.getExtraCertificates();
			if(extraCertificates != null) {
				certList = extraCertificates.get(selector);
			}
		}
		
		if(null == certList || certList.isEmpty()) {
			// In offline mode the token and the online store are skipped. The parameter getters
			// also return null for them in that mode.
			if(false == this.parameters.offlineModeEnabled()) {
				// запит в токен 
				KeyMediaProvider keyMedia = this.parameters.getKeyMedia();
				if(null != keyMedia) {
					certList = keyMedia.getCertificates(selector);
				}
			}
		}

		if(null == certList || certList.isEmpty()) {
			if(false == this.parameters.offlineModeEnabled()) {
				// запит до он-лайн системи (сертифікат стор)
				ICertStore certStore = this.parameters.getCertStore();
				if(null != certStore) {
					certList = certStore.getCertificates(selector);
				}
			}
		}

		// More than one match is an error, not a choice. The caller has to narrow the selector.
		if(null != certList && certList.size() > 1) {
			if(DebugHelper.debugging()) {
				DebugHelper.println("*Fatal* - multiple certificates found while only 1 allowed.");
				DebugHelper.println("Selector: " + selector.toString());
				DebugHelper.println("Found certificates:");
				int index=0;
				for(CCX509Certificate cert : certList) {
					DebugHelper.println(String.format("[%d]: %s", index, DSTUUtils.toHex(cert.getDEREncoded())));
					DebugHelper.println(cert.toString());
					index++;
				}
			}
			throw new CCX509CertificateLoadException("Крітерії пошуку не дають можливості вибрати один сертифікат з декількох.");
		}
				
		if(null != certList && certList.size() == 1) {
			CCX509Certificate cert = certList.iterator().next();
			// A single match is put in the local cache whichever source it came from, so the next
			// lookup hits the cache first.
			this.cache.add(cert, false);
			return cert;
		}
		return null;
	}
	
	/**
	 * Завантажити сертифікат видавця заданого сертифіката. Спочатку шукається за
	 * ідентифікатором ключа видавця у доступних джерелах, потім (якщо дозволено)
	 * завантажується за посиланнями на сертифікат видавця, вказаними в сертифікаті.
	 * @param subjectCert Сертифікат, для якого необхідно завантажити сертифікат видавця
	 * @return Сертифікат видавця
	 */
	protected CCX509Certificate loadIssuerCert(CCX509Certificate subjectCert) throws CCX509CertificateLoadException,
																								CCX509CertificateNotFoundException {
		CCX509CertificateLoadException lastException = null;
		KeyIdentifier issuerKeyId = subjectCert.getIssuerKeyId();
		CertificateSelector selector = new CertificateSelector();
		selector.setSubjectKeyId(issuerKeyId);
		CCX509Certificate issuerCert = null;
		
		// A load failure from the ordinary sources is kept, not thrown. It is attached as the
		// cause if the URL fallback also fails.
		try {
			issuerCert = this.loadCert(selector);
			if(null != issuerCert) {
				return issuerCert;
			}
		} catch(CCX509CertificateLoadException e) {
			// на наступному кроці буду юзати, т.ч. запам'ятовую...
			lastException = e;
		}
		
		if(this.parameters.getUseIssuerCertUrl())
		{
			Collection<String> urlList = subjectCert.getCertificate().getIssuerCertificateUrls();
			CertificateListUrlLoader loader = new CertificateListUrlLoader();
		urlLoop:
			for(String url : urlList) {
				try {
					// завантажуються всі сертифікати за посиланням
					Collection<? extends CCX509Certificate> certList = loader.load(url);
					// додавати всі
					this.cache.addAll(certList, false);
					// за дозволеного кешування - також до зовнішнього кешу
					if(this.parameters.certificateCachingEnabled()
							&& null != this.externalCache) {
						this.externalCache.addAll(certList, false);
					}
					for(CCX509Certificate cert : certList) {
						if(selector.matches(cert)) {
							return cert;
						}
					}
				} catch(CCX509CertificateLoadException e) {
					lastException = e;
					// A failing URL does not stop the search. Only the last failure is kept as the
					// cause.
					continue urlLoop;
				}
			}
		}
		
		// This point is reached when no source and no URL gave a certificate matching the issuer
		// key identifier.
		String msg = String.format("Не знайдено сертифікат видавця з Ід.ключа=%s, який потрібен для перевірки сертифіката:\n%s.",
										 issuerKeyId.toString(), X509CertHelper.getCertNamesSerialAndKeyIdText(subjectCert));
		if(null != lastException) {
			throw new CCX509CertificateNotFoundException(msg, lastException);
		}
		throw new CCX509CertificateNotFoundException(msg);
	}
	
	/**
	 * Збудувати шлях даного сертифіката до кореня або до довіреного сертифіката.
	 * Для побудови не потрібно задавати ніяких критеріїв - слідуємо ідентифікатору
	 * ключа видавця.
	 * @param userCertificate Сертифікат, для якого необхідно збудувати
	 * граф довіри (CA шлях).
	 * @return Збудований шлях
	 * @throws CCX509CertificateLoadException Помилка завантаження сертифіката.
	 * @throws CCX509CertificateNotFoundException Коли не вдалось знайти видавця сертифіката.
	 */
	public CertificationPath buildPath(CCX509Certificate userCertificate) throws CCX509CertificateLoadException,
																														CCX509CertificateNotFoundException {
		if(null == userCertificate) {
			 throw new NullPointerException();
		}
		ArrayList<CCX509Certificate> cAcertificates = new ArrayList<CCX509Certificate>();
		// поточний сертифікат
		CCX509Certificate cert = userCertificate;
		// для побудови повного шляху (до кореня)
		boolean forceBuildCompletePath = this.parameters.getForceBuildCompletePath();
		TrustedAnchorMgr trustedAnchors = this.parameters.getTrustedAnchors();
		// збираємо видавців
		for(; !cert.isRoot() 
					 && (forceBuildCompletePath || !trustedAnchors.isTrustedCert(cert))
				 ;) {
			// Any failure to find an issuer throws out of buildPath, so a partially built chain is
			// never returned.
			CCX509Certificate issuerCert = this.loadIssuerCert(cert);
			// An issuer already on the chain closes a cycle that never reaches a root.
			if(cAcertificates.contains(issuerCert)) {
				throw new CCX509CertificateNotFoundException(String.format("Ланцюжок сертифікатів містить цикл і не досягає кореневого сертифіката:\n%s.",
						X509CertHelper.getCertNamesSerialAndKeyIdText(cert)));
			}
			// Issuers are inserted at the front while the walk goes upward, so this list ends up
			// root-first. CertificationPath reorders it from issuer to root anyway.
			cAcertificates.add(0, issuerCert);
			cert = issuerCert;
			// A trusted issuer ends the walk unless forceBuildCompletePath asks for the root.
			if(!forceBuildCompletePath && trustedAnchors.isTrustedCert(issuerCert)) {
				break;
			}
		}
		CertificationPath certPath = new CertificationPath(userCertificate, cAcertificates);
		// Every built path goes into the local cache. It goes into the external cache only when
		// caching is enabled and a storage was given.
		this.cache.put(certPath, false);
		if(this.parameters.certificateCachingEnabled() && null != this.externalCache) {
			this.externalCache.put(certPath, false);
		}
		return certPath;
	}

	/**
	 * Знайти сертифікат і збудувати для нього граф довіри.
	 * @param selector Селектор пошуку.
	 * @return Збудований граф довіри
	 * @throws CCX509CertificateLoadException Помилка завантаження.
	 * @throws CCX509CertificateNotFoundException Не знайдено
	 */
	public CertificationPath buildPath(CertificateSelector selector) throws CCX509CertificateLoadException,
																													 CCX509CertificateNotFoundException {
		// A null result from loadCert means no source matched, and it becomes
		// CCX509CertificateNotFoundException. Ambiguous matches have already thrown in loadCert.
		CCX509Certificate userCertificate = this.loadCert(selector);
		if(null == userCertificate) {
			String msg = String.format("Не знайдено сертифікат %s", selector);
			throw new CCX509CertificateNotFoundException(msg);
		}
		return this.buildPath(userCertificate);
	}
	
	/**
	 * Завантажити сертифікат по селектору.
	 * @param selector Селектор сертифіката
	 * @return Сертифікат або null
	 */
	public CCX509Certificate loadCertificate(CertificateSelector selector) throws CCX509CertificateLoadException {
		return this.loadCert(selector);
	}

	/**
	 * Знайти сертифікат підпису для заданої відповіді і спробувати збудувати
	 * для нього граф довіри.
	 * @param ocspResponse Відповідь OCSP
	 * @return Граф довіри сертифіката підписувача відповіді
	 */
	public CertificationPath loadOcspCertificate(BasicOcspResponse ocspResponse) throws CCX509CertificateLoadException {
		// сертифікати з відповіді додаються до параметрів побудовника
		Collection<? extends CCX509Certificate> responseCertList = ocspResponse.getCertificates();
		// The response certificates are added to this builder's parameters and stay there for
		// later builds.
		this.getParameters().addCertificates(responseCertList);
		X500Principal responderName = ocspResponse.getSignerName();
		KeyIdentifier keyId = ocspResponse.getSignerKeyId();
		CertificateSelector selector = new CertificateSelector();
		// With no key identifier in the response, the certificate is found by comparing subject
		// names in the response certificates. If none matches, the selector uses only the subject
		// name.
		if(keyId == null) {
			for(CCX509Certificate cert : responseCertList) {
				if(X509NameUtils.getX500PrincipalComparator().equals(
						responderName, cert.getSubjectX500Principal())
						) {
					selector.setSubjectKeyId(cert.getSubjectKeyId());
					break;
				}
			}
			// ім'я суб'єкта задається завжди
			selector.setSubject(responderName);
		} else {
			selector.setSubjectKeyId(keyId);
		}
		// The first attempt requires the OCSP-signing extended key usage and validity at the
		// response's producedAt time.
		selector.addExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning);
		selector.setCertificateValid(ocspResponse.getProducedAt());
		CertificationPath ocspCertPath = null;
		try {
			ocspCertPath = this.buildPath(selector);
		} catch(CCX509CertificateNotFoundException e) {
			DebugHelper.println("OCSP certificate not found: " + e.getLocalizedMessage());
			DebugHelper.println("Trying to load CA certificate...");
			// On the retry the extended key usage requirement is removed and the keyCertSign usage
			// is required instead, so a CA that signs its own responses can be found. The validity
			// time stays the same.
			selector.clearExtendedKeyUsage();
			// 5 - keyCertSign
			selector.setKeyUsage(new int[] {5});
			ocspCertPath = this.buildPath(selector);
		}
		return ocspCertPath;
	}
}
