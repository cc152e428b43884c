package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.ocsp.CCX509HttpOcspProvider;
import com.lorrivel.ccx509.core.ocsp.CCX509OCSPRequest;
import com.lorrivel.ccx509.core.ocsp.CCX509OCSPResponse;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.dstu.G34311AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * OCSP-хранилище сертификатов: запрашивает сертификаты у сервера OCSP,
 * находящегося по заданному адресу, и кэширует полученные сертификаты.
 * Наличие необходимых сертификатов внутри хранилища не гарантируется.
 */
public class IITOcspCertStore implements ICertStore
{
  /** Сервер OCSP, обеспечивающий доступ к хранилищу. */
  private final CCX509HttpOcspProvider ocspProvider;
  /** URL сервера OCSP, обеспечивающего доступ к хранилищу. */
  private final String ocspUrl;
  /** Множество доступных сервисом сертификатов-эмитентов. */
  private final Set<? extends X500Principal> supportedIssuers;
  /**
   * Upper-cased toString() forms of the supported issuers, used for a case-insensitive membership
   * test without parsing names again.
   */
  private final Set<String> supportedIssuerNames;

  /** Кэш производимых обращений к OCSP. */
  private final CertificateCache cache;

	/** Алгоритм хэширования по умолчанию для запросов OCSP. */
	private final static AlgorithmIdentifier defaultDigestAlgId = new G34311AlgorithmIdentifier();

  /**
   * Passes null issuers, so this store queries OCSP for any issuer.
   */
  public IITOcspCertStore(CCX509Config config) throws IllegalArgumentException {
    this(config.getOcspServer(), null, config);
  }

  /**
   * Конструктор OCSP-хранилища.
   *
   * @param ocspUrl URL сервера OCSP, обеспечивающего доступ к хранилищу.
   * @param supportedIssuers список доступных сертификатов-эмитентов (если он есть).
   *    Если null или пустой, то запросы не ограничиваются по эмитентам.
   * @param config конфигурация библиотеки.
   * @throws IllegalArgumentException если URL не задан, задан в некорректном формате
   *                                  либо использует протокол, отличный от http/https.
   */
  public IITOcspCertStore(String ocspUrl, Set<? extends X500Principal> supportedIssuers, CCX509Config config)
  {
    if (ocspUrl == null)
      throw new IllegalArgumentException("Відсутній адрес сервера OCSP.");

      String[] wwwStrings = new String[]{"http", "https"};
      int httpIndex = ocspUrl.indexOf("://");
      if(httpIndex < 0)
        throw new IllegalArgumentException("Помилка у форматі URL сервера OCSP.");

      String httpPart = ocspUrl.substring(0, httpIndex);
      boolean allowedProtocol = false;
      for(String s : wwwStrings) {
        if(httpPart.equalsIgnoreCase(s)) {
          allowedProtocol = true;
          break;
        }}
      if(!allowedProtocol)
      	throw new IllegalArgumentException("Вказаний протокол сервера OCSP не може бути використаний для отримання сертифікатів.");

    // The read timeout is taken from the config once, at construction.
    int timeout = config.getOcspReadTimeOut();

    this.ocspUrl = ocspUrl;
    this.ocspProvider = new CCX509HttpOcspProvider(config, timeout);
    // Each store gets its own local cache; close() clears it.
    cache = CertificateCacheFactory.createLocal(32, 128);

    // Null and empty are both treated as "no issuer restriction"; the set is copied so later
    // changes to the caller's set have no effect.
    if (supportedIssuers != null && ! supportedIssuers.isEmpty()) {
    	this.supportedIssuers = new HashSet<X500Principal>(supportedIssuers);
    	Set<String> supportedIssuerNames = new HashSet<String>();
    	for (X500Principal issuer: supportedIssuers) {
    		final String name = issuer.toString().toUpperCase();
    		supportedIssuerNames.add(name);
    	}
    	this.supportedIssuerNames = supportedIssuerNames;

    } else {
    	this.supportedIssuers = Collections.emptySet();
      this.supportedIssuerNames = Collections.emptySet();
    }
  }

  /**
   * Возвращает сертификаты по заданным критериям.
   *
   * @param selector фильтр искомых сертификатов.
   * @return множество отобранных хранилищем сертификатов.
   * @throws CCX509CertificateLoadException если возникла ошибка загрузки сертификатов из OCSP-хранилища.
   * @throws IllegalArgumentException если задан некорректный фильтр сертификатов.
   */
  @Override
  public Set<? extends CCX509Certificate> getCertificates(CertificateSelector selector) throws CCX509CertificateLoadException, IllegalArgumentException
  {
    X500Principal issuer =  selector.getIssuer();
    BigInteger serial = selector.getSerialNumber();

    // Если задан список поддерживаемых эмитентов, то за сертификатами
		// других эмитентов к OCSP не обращаемся.
		if (null != issuer && ! supportedIssuers.isEmpty()) {
			// Must use the same toString().toUpperCase() form as the constructor, or supported
			// issuers would be rejected.
			String issuerNameString = issuer.toString().toUpperCase();
			if (! supportedIssuerNames.contains(issuerNameString)) {
      	return Collections.emptySet();
      }
		}

    // The cache is consulted first; a non-specific selector still goes to OCSP and merges the
    // result with cached matches.
    Set<? extends CCX509Certificate> foundCerts = cache.get(selector);

    // Если фильтр очень конкретный и в кэше что-то нашлось, то возвращаем эти сертификаты, не
    // обращаясь к OCSP.
    if (! foundCerts.isEmpty() && selector.getCriteriaAreVerySpecific() ) {
      return foundCerts;
    }

    // Если есть что искать и где искать, то ищем
    if (issuer != null && serial != null) {
      Set<CCX509Certificate> allFoundCerts = new HashSet<CCX509Certificate>(foundCerts);

      try {
        DebugHelper.println("Requesting OCSP server for certificates. url=", ocspUrl);
        // Requests always use the default GOST 34.311 digest and the current time.
        CCX509OCSPRequest ocspRequest = new CCX509OCSPRequest(defaultDigestAlgId, issuer, serial, null /* attrs. */, new Date(), false);
        CCX509OCSPResponse ocspResponse = ocspProvider.transact(ocspUrl, ocspRequest);
        Collection<? extends CCX509Certificate> ocspCertList = ocspResponse.getCertificates();
        DebugHelper.println(String.format("Got %d certificates", ocspCertList.size()));

        // Every certificate returned by the server is cached, not only those that match the
        // selector, so later lookups for them can skip OCSP.
        cache.addAll(ocspCertList, false);

        foundCerts = selector.getMatches(ocspCertList);
        DebugHelper.println(String.format("Matching certificates: %d", foundCerts.size()));
        allFoundCerts.addAll(foundCerts);

        return allFoundCerts;
      } catch (CCX509OCSPException | CCX509UnsupportedAlgorithmException e) {
        // OCSP and algorithm failures are wrapped so callers handle a single load exception;
        // cached results are discarded in that case.
        throw new CCX509CertificateLoadException(String.format("Помилка завантаження сертифіката через OCSP url=%s: %s", ocspUrl, e.getLocalizedMessage()), e);
      }
    }
    else
      // Если поле эмитента или серийный номер не заданы, значит искать нечего
      return foundCerts;
  }

  @Override
  public void close() {
  	// The provider is final and always set by the constructor, so this check never fails for a
  	// constructed store.
  	if (null != ocspProvider) {
  		ocspProvider.close();
    }
    cache.clear();
  }
}
