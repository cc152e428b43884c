package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.MessageDigestFunction;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crl.CCX509CertificateStatus;
import com.lorrivel.ccx509.core.crypto.CryptoOids;
import com.lorrivel.ccx509.core.crypto.digests.MessageDigestFunctionHelper;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckResult;
import com.lorrivel.ccx509.core.utils.MessageDigestFunctionImpl;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;

/**
 * Реализация представления электронно подписанного документа в виде коллекции байтов для 
 * PKCS#7: {@code SignedData ::= SEQUENCE}.
 */
public class SignedDocumentImpl extends ASN1Encodable implements SignedDocument 
{
	/**
	 * Создает новый электронный подписанный документ на базе PKCS#7/CMS.
	 */
	public static SignedDocumentImpl create (final X509Manager x509Mgr, 
			final ASN1ObjectIdentifier encap_content_type, final byte[] encap_content_data) 
	{
		// With null data the ContentInfo carries no content, which yields a detached signature
		// whose data is supplied separately when signing.
		final DEROctetString encap_content_ostr = null == encap_content_data 
				? null : new DEROctetString (encap_content_data);
		
		final ContentInfo encap_content_info = new ContentInfo 
			(encap_content_type, encap_content_ostr);
		
		final ArrayList<AlgorithmIdentifier> digest_algorithms = new ArrayList<AlgorithmIdentifier>();
		final ArrayList <CCX509Certificate> certificates = new ArrayList <CCX509Certificate>();
		
		// A new document starts with empty algorithm, certificate and revocation collections.
		// Signing fills them later.
		final RevocationInfoChoices crls = new RevocationInfoChoices();
						
		try {
			// With a null signer set this constructor is not expected to fail on format. Its
			// checked exception is therefore rethrown as a runtime exception.
			return new SignedDocumentImpl (x509Mgr, 
				digest_algorithms, encap_content_info, certificates, crls, null);
		} catch (CCX509InvalidSignatureFormatException ex) {
			throw new CCX509RuntimeException 
				("Неочікувана помилка: " + ex.getLocalizedMessage(), ex
			);
		}
	}

    private X509Manager x509Mgr;
    
	/**
	 * Содержимое подписываемого файла (null, если не содержится).
	 */
	protected byte[] encap_content_data;
	
	/**
	 * Тип данных, подписываемых ЭЦП (см. ContentType). 
	 */
	protected ASN1ObjectIdentifier encap_content_type;
	
	/**
	 * Идентификаторы алгоритмов хэш-функций, используемые подписантами. 
	 */
	protected java.util.ArrayList <AlgorithmIdentifier> digest_algorithms;
	
	/**
	 * Сертификаты, необходимые для проверки ЭЦП. 
	 */
	protected java.util.ArrayList <CCX509Certificate> certificates;
	
	/**
	 * Информация об отзыве сертификатов. 
	 */
	protected RevocationInfoChoices crls;
	
	/** 
	 * Информация об ЭЦП под файлом. 
	 */
	protected java.util.ArrayList <SignerInfo> signer_infos;
	
	/**
	 * Признак того, что документ закрыт.
	 */
	protected transient volatile boolean closed;
	
	
	
	/**
	 * Создает новый документ для проверки или дополнения ЭЦП, используя список подписей и сертификатов
	 * из {@code SignedData}.
	 * 
	 * @param x509Mgr
	 *            менеджер X.509.
	 * @param digest_algorithms
	 *            идентификаторы алгоритмов хэш-функций, используемые подписантами.
	 * @param encap_content
	 *            содержимое подписываемого файла (может не содержаться).
	 * @param certificates
	 *            сертификаты, необходимые для проверки ЭЦП.
	 * @param crls
	 *            информация об отзыве сертификатов.
	 * @param signers
	 *            информация об ЭЦП под файлом.
	 *            
	 * @throws CCX509InvalidSignatureFormatException
	 *             если невозможно преобразовать переданный ASN.1 объект в информацию об 
	 *             электронной подписи, поскольку он имеет неправильный формат.
	 */
	protected SignedDocumentImpl (final X509Manager x509Mgr, 
							   final ArrayList <AlgorithmIdentifier> digest_algorithms, 
							   final ContentInfo encap_content, 
							   final ArrayList <CCX509Certificate> certificates,
							   final RevocationInfoChoices crls, 
							   final ASN1Set signers) 
						throws CCX509InvalidSignatureFormatException 
	{
		this.closed = false;
		// The encapsulated content must be an octet string or absent. Any other content type fails
		// here with a ClassCastException.
		final ASN1OctetString encap_content_octets = 
			(ASN1OctetString)encap_content.getContent();
		this.x509Mgr = x509Mgr;
		
		this.digest_algorithms = digest_algorithms;
		// A null octet string means detached content, and it is kept as null rather than an empty
		// array.
		this.encap_content_data = 
			(null == encap_content_octets) ? null : encap_content_octets.getOctets();
		this.encap_content_type = encap_content.getContentType();
		this.certificates = certificates;
		this.crls = crls;
		// Signer infos are parsed last, after every other field has been assigned.
		this.signer_infos = parse_signer_infos (signers);
	}
	
	
	/**
	 * Возвращает количество подписей в данном подписанном документе.
	 * 
	 * @return количество подписей в данном подписанном документе.
	 */
	@Override
	public int get_signers_count() { return this.signer_infos.size(); }
	
	/**
	 * Возвращает подпись {@code index} в данном подписанном документе. 
	 * Обратите внимание, первая подпись имеет номер {@code 0}.
	 * 
	 * @param index
	 *            0 <= index < {@link SignedDocument#get_signers_count()}
	 * @return подпись {@code index} в данном подписанном документе.
	 * 
	 * @throws IllegalArgumentException
	 *             если {@code index} значение выходит за диапазон индексов в коллекции подписей.
	 */
	@Override
	public SignerInfo get_signer_info (final int index) {
		// Valid indices run from 0 to count minus one. For example, with 2 signers only indices 0
		// and 1 are accepted.
		if (0 <= index && index < signer_infos.size()) { return signer_infos.get (index); }
		throw new IllegalArgumentException 
			("Неприпустиме значення індексу електронного підпису: " + index);
	}
	
	/**
	 * Возвращает итератор по подписям в данном подписанном документе.
	 * 
	 * @return итератор по подписям в данном подписанном документе.
	 */
	@Override
	public Iterator<CCX509SignerInfo> get_signers() { return new SignerInfoIterator(); }
	
	/**
	 * Возвращает бинарные данные документа или {@code null}, если они не содержатся в данном подписанном 
	 * документе.
	 * 
	 * @return бинарные данные документа или {@code null}, если они не содержатся в данном подписанном 
	 * документе.
	 */
	@Override
	public byte[] get_content_data() { return this.encap_content_data; }
	
	/**
	 * Возвращает OID типа данных, подписываемых ЭЦП.
	 * 
	 * @return OID типа данных, подписываемых ЭЦП.
	 */
	@Override
	public String get_encap_content_type() { return this.getEncapContentType().getId(); }
	
	/**
	 * Возвращает ASN.1 значение OID типа данных, подписываемых ЭЦП.
	 * 
	 * @return ASN.1 значение OID типа данных, подписываемых ЭЦП.
	 */
	public ASN1ObjectIdentifier getEncapContentType() { return this.encap_content_type; }
	
	/**
	 * Возвращает список идентификаторов алгоритмов хэш-функций, используемых подписантами.
	 * 
	 * @return неизменяемый список идентификаторов алгоритмов хэш-функций, используемых подписантами.
	 */
	public List <AlgorithmIdentifier> getDigestAlgorithms() { 
		// This is a read-only view over the live list, so signers added later still appear in it.
		return Collections.unmodifiableList (this.digest_algorithms); 
	}	
	
	/**
	 * Удаляет подпись {@code index} в данном подписанном документе.
	 * 
	 * @param index
	 *            0 <= index < {@link SignedDocument#get_signers_count()}
	 *            
	 * @throws IllegalArgumentException
	 *             если {@code index} значение выходит за диапазон индексов в коллекции подписей.  
	 */
	@Override
	public void remove_signer (final int index) {
		// This uses the same index range as get_signer_info. Removing a signer shifts every later
		// signer down by one index and leaves digest algorithms and certificates untouched.
		if (0 <= index && index < signer_infos.size()) { signer_infos.remove (index); return; }
		throw new IllegalArgumentException 
			("Неприпустиме значення індексу електронного підпису: " + index);
	}
	
	
	/**
	 * Проверяет параметры двух алгоритмов хэш-функции с переданными идентификаторами на эквивалентность.
	 * 
	 * @param lh идентификатор алгоритма хэш-функции.
	 * @param rh идентификатор алгоритма хэш-функции.
	 * 
	 * @return {@code true}, если параметры двух алгоритмов хэш-функции с переданными идентификаторами 
	 * 		   эквивалентны; {@code false} в противном случае.
	 */
	protected boolean equalsAlgIds (final AlgorithmIdentifier lh, final AlgorithmIdentifier rh) 
	{
		// Первое сравнение выполняем самое простое: сравнение идентификаторов (OID) алгоритмов.
		final ASN1ObjectIdentifier lhAlgId = lh.getAlgorithm();
		final ASN1ObjectIdentifier rhAlgId = rh.getAlgorithm();
		// Different OIDs are never equivalent, whatever their parameters are.
		if (!lhAlgId.equals (rhAlgId)) { return false; }
		
		final DEREncodable lhParams = lh.getParameters();
		final DEREncodable rhParams = rh.getParameters();

		// Оба алгоритма без параметров.
		if (lhParams == null && rhParams == null) { return true; }

		// Для ГОСТ 34.311 отсутствующие параметры и параметры NULL считаются эквивалентными.
		if (lhAlgId.equals (CryptoOids.id_gost34311)) {
			// An absent parameter and an explicit ASN.1 NULL count as the same for this algorithm
			// only. Other algorithms fall through to the one-sided check below and compare as
			// different.
			if (
				   (lhParams  == null && rhParams  != null && rhParams  instanceof DERNull) 
				|| (rhParams  == null && lhParams  != null && lhParams  instanceof DERNull)
			) {
			    return true;
			}
		}

		// Параметры указаны только у одного из алгоритмов.
		if (
			     (lhParams == null && rhParams != null) 
			  || (lhParams != null && rhParams == null)
		) { return false; }
		
		// This point is reached only when both parameters are non-null, since the one-sided case
		// returned false and the both-null case returned true.
		if (!(lhParams.equals (rhParams))) { return false; }
		return true;
	}
	
	// Добавляет OID алгоритма хэш-функции, если эквивалентного еще нет в списке.
	protected void addDigestAlgId (final AlgorithmIdentifier new_alg_id) {
		// The comparison goes through equalsAlgIds, so an identifier differing only in
		// NULL-versus-absent parameters for GOST 34.311 is not added twice.
		for (final AlgorithmIdentifier algId : digest_algorithms) {
			if (this.equalsAlgIds (algId, new_alg_id)) { return; }
		}
		this.digest_algorithms.add (new_alg_id); 
	}
	
	// Базовая реализация метода для добавления сертификатов в поле SignedData.certificates.
	protected void baselineAddEmbeddedCertificate 
		(final Collection <? extends CCX509Certificate> certsToAdd)
	{
		// Merging through a set drops certificates that are equal to ones already embedded. The
		// list order after the rewrite follows set iteration order, not insertion order.
		final Set <CCX509Certificate> embeddedCerts = 
			new HashSet <CCX509Certificate> (certificates);
		embeddedCerts.addAll (certsToAdd);
		
		// The same list instance is cleared and refilled rather than replaced, so any reference to
		// it taken earlier sees the merged contents.
		certificates.clear();
		certificates.addAll (embeddedCerts);
	}
	
	// Добавляет ответы OCSP из результата проверки отзыва сертификатов 
	// в информацию об отзыве сертификатов.
	protected void baselineAddEmbeddedRevocationInfo 
		(final CertificateRevocationCheckResult revCheckResult) 
	throws CCX509OCSPException 
	{
	    final Collection <CCX509CertificateStatus> statusList = 
	    	revCheckResult.getStatusMap().values();
	    final RevocationInfoChoices presentRevInfoChoices = getEmbeddedRevocationInfo();
	    
	    for (final CCX509CertificateStatus certStatus : statusList) {
	    	final BasicOcspResponse basicResp = certStatus.getOcspResponse();
	    	// A single status without an OCSP response aborts the whole call. Responses added for
	    	// earlier statuses in this loop stay in the revocation info.
	    	if (null == basicResp) {
			    throw new CCX509OCSPException ("Помилка у відповіді OCSP.");
	    	}
	 
	    	presentRevInfoChoices.add (basicResp);
	    }
	}
	
	/**
	 * Вычисляет значение хеш-функции в виде объекта ASN.1 структуры digestInfo. 
	 * 
	 * @param digestAlgId   		идентификатор алгоритма хеш-функции.
	 * @param digestFunction        переопределенная пользователем хеш-функция.
	 * 
	 * @return ASN.1 структура digestInfo, включающая алгоритм и значение хеш-функции.
	 */
	private static DigestInfo calculateMessageDigestFunction 
		(final AlgorithmIdentifier digestAlgId, final MessageDigestFunction digestFunction) 
	throws CCX509SignatureException, IOException, CCX509UnsupportedAlgorithmException, CCX509SignatureException 
	{
		// The digest function receives only the encoded algorithm identifiers and must return an
		// encoded list of DigestInfo values, which is parsed below.
		final byte[] encodedDigestAlgIds = MessageDigestFunctionHelper.getEncodedAlgIds (digestAlgId);
		final byte[] encodedDigestInfoList = digestFunction.digest (encodedDigestAlgIds);
		
		Map <AlgorithmIdentifier, DigestInfo> digestInfos;
		try {
			digestInfos = MessageDigestFunctionHelper.parseDigestInfoList (encodedDigestInfoList);
		} catch (CCX509InvalidFormatException ex) {
			throw new CCX509SignatureException (ex);
		}
		// Exactly one digest is expected per requested algorithm. Both an empty result and a
		// result with several entries are rejected.
		if (digestInfos.size() != 1) {
			throw new CCX509SignatureException (
				"Неприпустима кількість повернутих значень геш-функції: " + digestInfos.size()
			);
		}
		
		DigestInfo digestInfo = digestInfos.get (digestAlgId);
		// The map holds exactly one entry at this point, so its only value is taken. The keyed
		// lookup just above is overwritten here, which means an algorithm identifier differing
		// from the requested one is still accepted.
		digestInfo = digestInfos.values().iterator().next();

		if (null == digestInfo) {
			throw new CCX509SignatureException (
				  "Функція обчислення гешу не повернула геш для для запитуваного алгоритма: " 
				+ digestAlgId.getAlgorithm()
			);
		}
		return digestInfo; 
	}
	
	/**
	 * Проверяет, не закрыт ли данный подписанный документ. Если документ закрыт, выбрасывается 
	 * исключение {@link IllegalStateException}.
	 * 
	 * @throws IllegalStateException
	 *             если документ закрыт.
	 */
	protected void assertClosed() {
		// The document stays usable until it is closed, and every guarded operation throws once
		// closed is set.
		if (this.closed) {
			throw new IllegalStateException 
				("Підписаний документ було закрито.");
		}
	}
	
	
	/**
	 * Подписывает документ.
	 * 
	 * @param detached_data 
	 *            поток данных документа, не включаемых в подпись.
	 * @param force 
	 *            разрешает повторные подписи от одного подписанта. 
	 *            
	 * @return результат подписания, возвращаемый {@code sign (InputStream, SignatureCreateOptions)}.
	 */
	@Override
	public boolean sign (final InputStream detached_data, final boolean force) 
	throws CCX509CertificateNotValidException, CCX509CertificateLoadException, 
		   IOException, CCX509NoActiveKeyException, 
		   CCX509TimeStampException, CCX509UnsupportedAlgorithmException, CCX509SignatureException,
		   CCX509OCSPException, IllegalArgumentException, 
		   CCX509InvalidSignatureFormatException 
	{
		// The force flag maps only to allowing duplicate signers, and every other option keeps its
		// builder default.
		final SignatureCreateOptions options = new SignatureCreateOptions.Builder()
				.enableDuplicateSigners (force).build();
		return this.sign (detached_data, options);
	}
	
	/**
	 * Подписывает документ, вычисляя хеш по переданному потоку данных.
	 * 
	 * @param detached_data    поток данных документа, не включаемых в подпись.
	 * @param options		   параметры создания электронной цифровой подписи {@link SignatureCreateOptions}.
	 * 
	 * @return результат подписания, возвращаемый {@code sign (MessageDigestFunction, SignatureCreateOptions)}.
	 */
	@Override
	public boolean sign (final InputStream detached_data, final SignatureCreateOptions options) 
	throws CCX509CertificateNotValidException, CCX509CertificateLoadException, CCX509NoActiveKeyException,
		   CCX509TimeStampException, IOException, CCX509UnsupportedAlgorithmException, 
		   CCX509SignatureException, CCX509OCSPException, IllegalArgumentException,
		   CCX509InvalidSignatureFormatException 
	{
		// The stream is wrapped so that hashing reads it inside the digest function. The stream is
		// not closed here.
		final MessageDigestFunction digestFunction = new MessageDigestFunctionImpl (detached_data);
		return this.sign (digestFunction, options);
	}
}
