/*
 * Reads a CMS EnvelopedData document and decrypts its content for a recipient whose private key
 * the key provider holds. getInstance parses the DER ContentInfo and hands the EnvelopedData to
 * the constructor. The constructor keeps the key-agreement recipient entries, the originator
 * certificates and CRLs, the EncryptedContentInfo and any unprotected attributes. To decrypt,
 * doDecrypt checks the content cipher and picks a matching recipient with
 * findCompatibleRecipients. decryptEphemeralKey then runs DSTU 4145 Diffie-Hellman with the
 * originator's public key to get a KEK, and unwraps the content key with GOST 28147 or DSTU 7624.
 * The content is then streamed through the matching cipher. The static
 * enableCertificateVerification flag switches path validation of both parties on or off.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.DSTU4145Core.DSTUPoint;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509CipherException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CertificateIdentifierInfo;
import com.lorrivel.ccx509.EncryptedDocument;
import com.lorrivel.ccx509.OriginatorAndRecipientInfo;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CertificateIdentifier;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.CryptoOids;
import com.lorrivel.ccx509.core.crypto.DataIntegrityException;
import com.lorrivel.ccx509.core.crypto.agreement.DHKeyAgreementFactory;
import com.lorrivel.ccx509.core.crypto.agreement.DSTUDHKeyAgreement;
import com.lorrivel.ccx509.core.crypto.ciphers.Dstu7624Pkcs7Wrap;
import com.lorrivel.ccx509.core.crypto.ciphers.Dstu7624SecretKey;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmIdentifier;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147StreamProcessor;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147Wrap;
import com.lorrivel.ccx509.core.crypto.ciphers.IOStreamCipherProcessor;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.PrivateKeyWithId;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilder;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilderParameters;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidator;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147Sblock;
import com.ixrodor.security.SecretKeyEx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateParsingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.cms.Attribute;
import ply.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.cms.EncryptedContentInfo;
import ply.bouncycastle.asn1.cms.EnvelopedData;
import ply.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import ply.bouncycastle.asn1.cms.KeyAgreeRecipientIdentifier;
import ply.bouncycastle.asn1.cms.KeyAgreeRecipientInfo;
import ply.bouncycastle.asn1.cms.OriginatorIdentifierOrKey;
import ply.bouncycastle.asn1.cms.OriginatorInfo;
import ply.bouncycastle.asn1.cms.OriginatorPublicKey;
import ply.bouncycastle.asn1.cms.RecipientEncryptedKey;
import ply.bouncycastle.asn1.cms.RecipientInfo;
import ply.bouncycastle.asn1.cms.RecipientKeyIdentifier;
import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUCrl;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.ua.UAObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.SubjectKeyIdentifier;

/**
 * Реализация {@link EncryptedDocument} в формате CMS Enveloped Data.
 */
public class PKCS7EnvelopedDocument implements EncryptedDocument
{
	/** Флаг выполнения проверки сертификатов автора и получателя зашифрованного документа. */
	public static boolean enableCertificateVerification = true;

	/**
	 * Supplies the path builders and validators used for every certificate lookup and validation
	 * below.
	 */
	private final X509Manager x509Mgr;
	/**
	 * Looks up private keys by subject key identifier and is also handed to the key-agreement
	 * factory.
	 */
	private final KeyMediaProvider keyProvider;
	/**
	 * Filled once in the constructor and never empty afterwards, because the constructor throws
	 * when no recipient entry is present.
	 */
	private final Collection<KeyAgreeRecipientInfo> recipientInfos;
	/**
	 * Stays null when the document has no OriginatorInfo or its certificate set fails to parse.
	 * When set, it is pushed into the path builder parameters on each lookup, so paths can use
	 * certificates carried inside the document.
	 */
	private Collection<CCX509Certificate> originatorCertificates;
	/**
	 * Stays null when there is no OriginatorInfo or the CRL set fails to parse.
	 */
	private Collection<DSTUCrl> originatorCrls;
	/**
	 * Assigned in the constructor; whether its encryptedContent is present decides which decrypt
	 * overload is allowed.
	 */
	private EncryptedContentInfo encryptedContentInfo;
	/**
	 * Stays null when the document has no unprotected attributes; otherwise it holds one Attribute
	 * per element of the set.
	 */
	private Collection<Attribute> unprotectedAttributes;
	
	/**
	 * Поиск сертификата по идентификатору издателя и серийному номеру.
	 * @param issuerAndSerial идентификатор издателя и его серийный номер.
	 * @return найденный сертификата.
	 * @throws CCX509CertificateLoadException в случае ошибки загрузки или поиска сертификата.
	 */
	private CertificationPath findCertificate(IssuerAndSerialNumber issuerAndSerial)
			throws CCX509CertificateLoadException {
		
		// The serial is taken through getPositiveValue, so the selector compares a non-negative
		// number together with the issuer name.
		CertificateSelector selector = new CertificateSelector();
		selector.setIssuerAndSerial(issuerAndSerial.getName(), issuerAndSerial.getSerialNumber().getPositiveValue());
		
		CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
		// Only when the document carried certificates are they added to the builder parameters;
		// otherwise the builder relies on its own certificate sources.
		if (null != originatorCertificates) {
			CertificationPathBuilderParameters buildParams = pathBuilder.getParameters();
			buildParams.setCertificates(originatorCertificates);
		}
		
		// A failed build surfaces as CCX509CertificateLoadException, which
		// findCompatibleRecipients logs and skips while the public lookup passes it on.
		CertificationPath certPath = pathBuilder.buildPath(selector);
		
		return certPath;
	}
	
	/**
	 * Поиск сертификата по идентификатору ключа.
	 * @param subjectKeyId идентификатор ключа владельца сертификата.
	 * @return найденный сертификата.
	 * @throws CCX509CertificateLoadException в случае ошибки загрузки или поиска сертификата.
	 */
	private CertificationPath findCertificate(KeyIdentifier subjectKeyId)
			throws CCX509CertificateLoadException {
		
		// Same lookup as the issuer-and-serial variant, but the selector matches only on the
		// subject key identifier.
		CertificateSelector selector = new CertificateSelector(subjectKeyId);
		
		CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
		if (null != originatorCertificates) {
			CertificationPathBuilderParameters buildParams = pathBuilder.getParameters();
			buildParams.setCertificates(originatorCertificates);
		}
		
		CertificationPath certPath = pathBuilder.buildPath(selector);
		
		return certPath;
	}

	@Override
	public CCX509CertificateInfo findCertificate(CertificateIdentifierInfo certId)
			throws CCX509CertificateLoadException {

		// Any type other than ISSUER_AND_SERIAL_NUMBER is treated as a subject-key-identifier
		// lookup. The argument must be a CertificateIdentifier for the casts below to succeed.
		CertificateIdentifierInfo.CertificateIdentifierType certType = certId.getType();

		if (certType == CertificateIdentifierInfo.CertificateIdentifierType.ISSUER_AND_SERIAL_NUMBER) {
			return findCertificate(((CertificateIdentifier)certId).getIssuerAndSerialNumber()).getUserCert();
		} else {
			return findCertificate(((CertificateIdentifier)certId).getSubjectKeyIdentifier()).getUserCert();
		}
	}

	/**
	 * Определяет список возможных получателей зашифрованного сообщения, которые потенциально можно использовать для
	 * его декодирования.
	 * @param recipientInfoList список записей о получателях сообщения.
	 * @param singleOnly при значении <code>true</code> в списке будет только один компатибельный с имеющимися
	 * 		сертификатами пользователя получатель.
	 * @return список возможных получателей сообщения.
	 */
	private Collection<RecipientInformation> findCompatibleRecipients(Collection<KeyAgreeRecipientInfo> recipientInfoList, boolean singleOnly)
	{
		// Entries are checked in document order and the result holds one RecipientInformation per
		// matching encrypted key. Only the singleOnly exit and the key-identifier branch stop
		// early. Example: with two entries, where the first uses an unlisted scheme and the second
		// has two keys of which only the second has a loadable certificate, the first entry is
		// skipped and the second entry's second key is returned.
		ArrayList<RecipientInformation> recipientInformationList = new ArrayList<>();

		Iterator<KeyAgreeRecipientInfo> itRecipientInfoList = recipientInfoList.iterator();
		while (itRecipientInfoList.hasNext()) {
			KeyAgreeRecipientInfo kari = itRecipientInfoList.next();
			// 1. Пропустить записи, которые используют отличные от ДСТУ 4145 схемы шифрования
			// и такие, в которых ключ не упакован функцией Wrap ГОСТ 28147 или ДСТУ 7624
			AlgorithmIdentifier keyEncryptionAlgId = kari.getKeyEncryptionAlgorithm();
			// Only the four single-pass DH scheme OIDs are accepted. The parameters must be
			// present because they hold the nested key-wrap algorithm identifier.
			if (!(keyEncryptionAlgId.getAlgorithm().equals(DSTUObjectIdentifiers.id_dhSinglePass_cofactorDH_gost34311kdf_scheme) ||
					keyEncryptionAlgId.getAlgorithm().equals(DSTUObjectIdentifiers.id_dhSinglePass_stdDH_gost34311kdf_scheme) ||
					keyEncryptionAlgId.getAlgorithm().equals(DSTUObjectIdentifiers.id_dhSinglePass_stdDH_Dstu7564kdf_scheme) ||
					keyEncryptionAlgId.getAlgorithm().equals(DSTUObjectIdentifiers.id_dhSinglePass_cofactorDH_Dstu7564kdf_scheme))
					||
					null == keyEncryptionAlgId.getParameters()) {
				continue;
			}

			try {
				// The wrap algorithm must be GOST 28147 wrap or DSTU 7624 wrap with NULL
				// parameters. Parameters that do not decode as an AlgorithmIdentifier raise
				// IllegalArgumentException, and the entry is logged and skipped.
				AlgorithmIdentifier keyWrapAlgId = AlgorithmIdentifier.getInstance(keyEncryptionAlgId.getParameters());
				if (!(keyWrapAlgId.getAlgorithm().equals(DSTUObjectIdentifiers.gost28147_wrap) ||
						keyWrapAlgId.getAlgorithm().equals(CryptoOids.id_dstu7624_wrap)) ||
						!(keyWrapAlgId.getParameters() instanceof DERNull)) {
					continue;
				}
			} catch (IllegalArgumentException e) {
				DebugHelper.println(e);
				DebugHelper.println("Invalid keyEncryptionAlgorithm encountered: " + e);
				continue;
			}

			// 2. Пропускаем записи, которые с идентификацией получателей по издателю
			// или ключу, пока не нашли среди своих сертификатов хотя бы один,
			// соответствующий указанному.
			ASN1Sequence recipientEncryptedKeys = kari.getRecipientEncryptedKeys();
			// An entry without encrypted keys cannot yield a content key, so it is skipped.
			if (null == recipientEncryptedKeys) {
				continue;
			}
			// Each continue below moves to the next encrypted key of the same entry, not to the
			// next entry, because it sits inside this inner loop.
			for (int index = 0; index < recipientEncryptedKeys.size(); index++) {
				try {
					DEREncodable obj = recipientEncryptedKeys.getObjectAt(index);
					RecipientEncryptedKey recipientEncryptedKey = RecipientEncryptedKey.getInstance(obj);
					KeyAgreeRecipientIdentifier keyAgreeRecipientIdentifier = recipientEncryptedKey.getIdentifier();
					IssuerAndSerialNumber issuerAndSerial = keyAgreeRecipientIdentifier.getIssuerAndSerialNumber();
					try {
						if (null != issuerAndSerial) {
							// The certificate is found first and its subject key id is then used
							// to fetch the private key, so a certificate without a matching
							// private key is skipped.
							CCX509Certificate cert = findCertificate(issuerAndSerial).getUserCert();
							// Certificates whose usage does not allow key agreement cannot take
							// part in the DH exchange and are passed over.
							if (!cert.canKeyAgreement()) {
								continue;
							}
							KeyIdentifier subjectKeyId = cert.getSubjectKeyId();
							PrivateKeyWithId privateKeyWithId = keyProvider.getPrivateKey(subjectKeyId);
							if (null == privateKeyWithId) {
								continue;
							}
							RecipientInformation recipientInformation = new RecipientInformation(kari, recipientEncryptedKey, cert, privateKeyWithId);
							recipientInformationList.add(recipientInformation);
							// With singleOnly the first match ends the search, so the list holds
							// exactly one candidate.
							if (singleOnly) {
								return recipientInformationList;
							}
						} else {
							// The key-identifier branch looks up the private key before the
							// certificate and returns after its first match whatever singleOnly
							// is.
							RecipientKeyIdentifier recipientKeyId = keyAgreeRecipientIdentifier.getRKeyID();
							if (null == recipientKeyId) {
								DebugHelper.println(MessageFormat.format("Unknown recipient identification method at index {0,number}.", index));
								continue;
							}
							// The raw octets of the SubjectKeyIdentifier are wrapped as a
							// KeyIdentifier so they can be used both for the key-provider lookup
							// and for the certificate selector.
							KeyIdentifier subjectKeyId = new KeyIdentifier(recipientKeyId.getSubjectKeyIdentifier().getOctets());
							PrivateKeyWithId privateKeyWithId = keyProvider.getPrivateKey(subjectKeyId);
							if (null == privateKeyWithId) {
								continue;
							}
							CCX509Certificate cert = findCertificate(subjectKeyId).getUserCert();
							RecipientInformation recipientInformation = new RecipientInformation(kari, recipientEncryptedKey, cert, privateKeyWithId);
							recipientInformationList.add(recipientInformation);
							return recipientInformationList;
						}
					} catch (CCX509CertificateLoadException e) {
						// A certificate that cannot be found or loaded only logs a message; the
						// loop continues with the next encrypted key.
						DebugHelper.println(e.getLocalizedMessage());
					}
				} catch (IllegalArgumentException e) {
					// A malformed RecipientEncryptedKey is logged with its index and skipped
					// instead of aborting the search.
					DebugHelper.println(e);
					DebugHelper.println(MessageFormat.format("Invalid recipientEncryptedKey at index {0,number}.", index));
				}
			}
		}
		
		return recipientInformationList;
	}
	
	/**
	 * Преобразует набор ASN.1 сертификатов в список {@link CCX509Certificate}.
	 * @param set набор сертификатов в виде объекта ASN.1.
	 * @return список сертификатов.
	 * @throws CertificateParsingException в случае ошибки декодирования сертификатов.
	 */
	private Collection<CCX509Certificate> parseCertificateSet(ASN1Set set)
			throws CertificateParsingException {
		
		// A null set yields an empty list. An element that fails to decode throws out of the loop,
		// so the caller gets no partial list.
		ArrayList<CCX509Certificate> certificates = new ArrayList<>();
		
		if (null != set) {
			Enumeration<?> en = set.getObjects();
			while (en.hasMoreElements()) {
				DEREncodable obj = (DEREncodable)en.nextElement();
				CCX509Certificate cert = CCX509Certificate.getInstance(obj);
				certificates.add(cert);
			}
		}
		
		return certificates;
	}
	
	/**
	 * Преобразует набор ASN.1 CRL в список {@link DSTUCrl}.
	 * @param set набор CRL в виде объекта ASN.1.
	 * @return список CRL.
	 */
	private Collection<DSTUCrl> parseCrlSet(ASN1Set set)
	{
		// Same pattern as for certificates: null gives an empty list, and an exception from
		// DSTUCrl.getInstance leaves the loop and discards the list.
		ArrayList<DSTUCrl> crls = new ArrayList<>();
		
		if (null != set) {
			Enumeration<?> en = set.getObjects();
			while (en.hasMoreElements()) {
				Object obj = en.nextElement();
				DSTUCrl crl = DSTUCrl.getInstance(obj);
				crls.add(crl);
			}
		}
		
		return crls;
	}
	
	/**
	 * Декодирование параметров автора документа.
	 * @param oi объект с параметрами автора документа в ASN.1 формате.
	 */
	private void parseOriginatorInfo(OriginatorInfo oi)
	{
		// Each field is parsed on its own, so broken certificates do not stop the CRLs from being
		// read, and the other way round. On failure the field keeps its previous value, which is
		// null during construction.
		if (null != oi) {
			try {
				originatorCertificates = parseCertificateSet(oi.getCertificates());
			} catch (CertificateParsingException | IllegalArgumentException e) {
				// Ошибки разбора сертификатов автора игнорируются.
			}
			try {
				originatorCrls = parseCrlSet(oi.getCRLs());
			} catch (IllegalArgumentException e) {
			}
		}
	}

	/**
	 * Декодирование полей 'RecipientInfo' из полученного набора ASN.1 структур 'RecipientInfos'.
	 * @param recipient_info_set набор ASN.1 структур 'RecipientInfos' для декодирования сведений о получателях сообщения.
	 * @return список полей 'RecipientInfo' в нативном формате, которые могут быть использованы для расшифровки
	 * ключа сообщения получателем.
	 */
	private Collection<KeyAgreeRecipientInfo> convertSetToRecipientInfoList(ASN1Set recipient_info_set)
	{
		Collection<KeyAgreeRecipientInfo> recipient_info_list = new ArrayList<>();
		Enumeration<?> en = recipient_info_set.getObjects();
		while (en.hasMoreElements()) {
			DEREncodable der_obj = (DEREncodable)en.nextElement();
			RecipientInfo ri = RecipientInfo.getInstance(der_obj);
			KeyAgreeRecipientInfo kari = (KeyAgreeRecipientInfo)ri.getInfo();
			recipient_info_list.add(kari);
		}
		return recipient_info_list;
	}
	
	/**
	 * Called only through getInstance. It validates the version and recipients, then stores the
	 * parts later used by decryption and by the iterator.
	 */
	protected PKCS7EnvelopedDocument(X509Manager x509Mgr, KeyMediaProvider keyProvider, EnvelopedData envelopedData)
			throws CCX509InvalidFormatException {
		this.x509Mgr = x509Mgr;
		this.keyProvider = keyProvider;
		
		// Only version 2 is accepted. Example: a document with version 0 is rejected with the
		// version number in the message.
		int version = envelopedData.getVersion().getPositiveValue().intValue();
		if (version != 2) {
			throw new CCX509InvalidFormatException(MessageFormat.format(
					"Непідтримувана версія зашифрованого документа: {0,number}.", version));
		}
		
		// Originator certificates are parsed before anything else so that later certificate
		// lookups can use them; parse failures here never abort construction.
		OriginatorInfo originatorInfo = envelopedData.getOriginatorInfo();
		parseOriginatorInfo(originatorInfo);
		
		recipientInfos = new ArrayList<>();
		ASN1Set set = envelopedData.getRecipientInfos();
		Enumeration<?> en = set.getObjects();
		// Every RecipientInfo must decode as a KeyAgreeRecipientInfo. An IllegalArgumentException
		// from any entry aborts construction with a format exception that keeps the cause.
		while (en.hasMoreElements()) {
			try {
				Object obj = en.nextElement();
				RecipientInfo recipientInfo = RecipientInfo.getInstance(obj);
				KeyAgreeRecipientInfo kari = KeyAgreeRecipientInfo.getInstance(recipientInfo.getInfo());
				recipientInfos.add(kari);
			} catch (IllegalArgumentException e) {
				throw new CCX509InvalidFormatException("Неприпустимий формат структури 'RecipientInfo'.", e);
			}
		}
		// An empty recipient set is rejected, so later code can rely on at least one entry.
		if (recipientInfos.isEmpty()) {
			throw new CCX509InvalidFormatException("Неприпустимий формат зашифрованого документа: відсутня інформація про одержувача(ів).");
		}
		
		encryptedContentInfo = envelopedData.getEncryptedContentInfo();
		
		// Unprotected attributes are optional; a malformed attribute rejects the whole document.
		set = envelopedData.getUnprotectedAttrs();
		if (null != set) {
			unprotectedAttributes = new ArrayList<>();
			try {
				en = set.getObjects();
				while (en.hasMoreElements()) {
					Attribute attr = Attribute.getInstance(en.nextElement());
					unprotectedAttributes.add(attr);
				}
			} catch (IllegalArgumentException e) {
				throw new CCX509InvalidFormatException("Неприпустимий формат списка атрибутів.", e);
			}
		}
	}

	/**
	 * Декодирует зашифрованный документ.
	 * @param x509Mgr менеджер сертификатов Х.509.
	 * @param keyProvider поставщик открытых и закрытых ключей Х.509.
	 * @param documentBytes зашифрованный документ в двоичном виде.
	 * @return зашифрованный документ в формате PKCS#7 (CMS EnvelopedData).
	 * @throws CCX509InvalidFormatException если документ не соответствует требуемому формату.
	 */
	public static PKCS7EnvelopedDocument getInstance(X509Manager x509Mgr, KeyMediaProvider keyProvider, byte[] documentBytes)
			throws CCX509InvalidFormatException {
		
		// The bytes are wrapped in a stream and parsed by the stream overload.
		ByteArrayInputStream bis = new ByteArrayInputStream(documentBytes);
		return getInstance(x509Mgr, keyProvider, bis);
	}

	/**
	 * Декодирует зашифрованный документ.
	 * @param x509Mgr менеджер сертификатов Х.509.
	 * @param keyProvider поставщик открытых и закрытых ключей Х.509.
	 * @param document поток с зашифрованным документом в двоичном виде.
	 * @return зашифрованный документ в формате PKCS#7 (CMS EnvelopedData).
	 * @throws CCX509InvalidFormatException если документ не соответствует требуемому формату.
	 */
	public static PKCS7EnvelopedDocument getInstance(X509Manager x509Mgr, KeyMediaProvider keyProvider, InputStream document)
			throws CCX509InvalidFormatException {
		
		try {
			// Only the first ASN.1 object is read; any bytes after it are ignored. Closing the
			// ASN1InputStream also closes the caller's stream it wraps.
			ASN1InputStream ais = new ASN1InputStream(document);
			
			DERObject obj = ais.readObject();
			
			ais.close();
			
			ContentInfo contentInfo = ContentInfo.getInstance(obj);
			// readObject returns null at end of stream, so this check catches input that yields no
			// ContentInfo.
			if (null == contentInfo) {
				throw new CCX509InvalidFormatException("Неприпустимий формат зашифрованого документа.");
			}
			
			// The outer content type must be the CMS envelopedData OID; otherwise its dotted form
			// is reported.
			if (!contentInfo.getContentType().equals(CMSObjectIdentifiers.envelopedData)) {
				throw new CCX509InvalidFormatException(MessageFormat.format(
						"Неприпустимий формат зашифрованого документа. Невірний тип вмісту: {0}.",
						contentInfo.getContentType().getId()));
			}
			
			DEREncodable content = contentInfo.getContent();
			if (null == content) {
				throw new CCX509InvalidFormatException(
						"Неприпустимий формат ашифрованого документа: відсутній вміст.");
			}
			
			try {
				EnvelopedData envelopedData = EnvelopedData.getInstance(content);
				// A CCX509InvalidFormatException from the constructor passes through unchanged,
				// because only IOException and IllegalArgumentException are caught around it.
				return new PKCS7EnvelopedDocument(x509Mgr, keyProvider, envelopedData);
			} catch (IllegalArgumentException e) {
				throw new CCX509InvalidFormatException(
						"Неприпустимий формат зашифрованого документа: помилка у форматі EnvelopedData.");
			}
			
		} catch (IOException e) {
			// Both read errors and structural ASN.1 errors are reported as the same format
			// exception, keeping the cause.
			throw new CCX509InvalidFormatException("Неприпустимий формат зашифрованого документа.", e);
		} catch (IllegalArgumentException e) {
			throw new CCX509InvalidFormatException("Неприпустимий формат зашифрованого документа.", e);
		}
	}

	/**
	 * Расшифровывает эфемерный ключ транспортировки сообщения.
	 * @param originPubKey открытый ключ автора сообщения.
	 * @param recipientPrivateKey закрытый ключ получателя.
	 * @param recipientCert сертификат получателя
	 * @param keyEncryptionAlgId алгоритм шифрования эфемерного ключа.
	 * @param recipientEncryptedKey зашифрованный эфемерный ключ в одном из полей 'RecipientEncryptedKey' поля 'RecipientInfo'.
	 * @param ukmOctets входной материал, используемый алгоритмом ключевого согласования при генерации симметричного ключа KEK.
	 * @return эфемерный ключ сообщения.
	 * @throws CCX509InvalidFormatException в случае неопределимого формата полей структур 'KeyAgreeRecipientInfo' или 'RecipientInfo'.
	 * @throws CCX509CipherException в случае ошибка шифрования/дешифрования.
	 * @throws CCX509CertificateNotValidException в случае недействительности сертификата получателя сообщения.
	 * @throws CCX509Exception в иных случаях.
	 */
	private SecretKeyEx decryptEphemeralKey(
			PublicKey originPubKey,
			PrivateKey recipientPrivateKey,
			CCX509Certificate recipientCert,
			AlgorithmIdentifier keyEncryptionAlgId,
			RecipientEncryptedKey recipientEncryptedKey,
			ASN1OctetString ukmOctets)
			throws CCX509InvalidFormatException, CCX509CipherException,
				CCX509CertificateNotValidException, CCX509Exception {
		
		try {
			// A missing UKM is passed to the key agreement as null rather than as an empty array.
			byte[] ukm = (null == ukmOctets) ? null : ukmOctets.getOctets();
			
			// The recipient's own certificate is rebuilt by subject key id and validated for
			// KEY_AGREEMENT before its private key is used. Validation failures propagate from the
			// validator unchanged.
			if (enableCertificateVerification) {
				// 3. Проверить сертификат получателя
				CertificateSelector selector = new CertificateSelector(recipientCert.getSubjectKeyId());
				// бит keyAgreement расширения keyUsage
				selector.setKeyUsage(new int[] {4});
				CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
				CertificationPath recipientCertPath = pathBuilder.buildPath(selector);
				CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.KEY_AGREEMENT;
				CertificationPathValidator pathValidator = x509Mgr.getCertPathValidator(op);
				pathValidator.validate(op, recipientCertPath);
			}
			
			// 4. Вычисляем общий с автором сообщения секрет (KEK)
			AlgorithmIdentifier wrapAlgId = AlgorithmIdentifier.getInstance(keyEncryptionAlgId.getParameters());
			ASN1ObjectIdentifier wrapAlgOid = wrapAlgId.getAlgorithm();
			
			// True only for the DSTU 7624 wrap OID, so the false case means GOST 28147 wrap.
			boolean usingKalynaAlg;
			if (wrapAlgOid.equals(CryptoOids.id_dstu7624_wrap)) {
				usingKalynaAlg = true;
			} else {
				usingKalynaAlg = false;
			}
			
			// The factory picks the DH variant from the scheme OID. init must run before
			// generate_secret_key, which derives the KEK from the originator key, the wrap OID and
			// the UKM.
			DSTUDHKeyAgreement protocol = DHKeyAgreementFactory.getInstance(
					keyEncryptionAlgId.getAlgorithm(), keyProvider, recipientPrivateKey);
			
			protocol.init(recipientPrivateKey);
			SecretKeyEx kek = protocol.generate_secret_key(originPubKey, wrapAlgOid, ukm);
			
			// 5. Используем KEK, чтобы расшифровать зашифрованный ключ
			byte[] encryptedKeyBytes = recipientEncryptedKey.getEncryptedKey().getOctets();
			
			// Определить алгоритм получателя
			DSTU4145AlgorithmIdentifier keyAlgId = DSTU4145AlgorithmIdentifier.getInstance(
					recipientCert.getSubjectPublicKeyInfo().getAlgorithmId());
			if (!usingKalynaAlg) {
				G28147Sblock sbox = keyAlgId.get_parameters().getSblock();
				if (null == sbox) {
					sbox = new G28147Sblock();
				}
				// The cast relies on the key agreement returning a G28147Key when the wrap OID is
				// GOST 28147 wrap; the unwrapped bytes become the content key.
				byte[] decryptedKey = Gost28147Wrap.unwrap(encryptedKeyBytes, (G28147Key)kek, sbox);
				return new G28147Key(decryptedKey);
			} else {
				// For DSTU 7624 the unwrap returns a ready Dstu7624SecretKey, so no extra key
				// object is built.
				Dstu7624SecretKey decryptedKey = Dstu7624Pkcs7Wrap.unwrap(encryptedKeyBytes, (Dstu7624SecretKey)kek);
				return decryptedKey;
			}
		} catch (IllegalArgumentException e) {
			throw new CCX509InvalidFormatException(
					"Неприпустимий формат алгоритма шифрування ключів у зашифрованому документі.", e);
		} catch (InvalidKeyException e) {
			throw new CCX509CipherException("Помилка розшифрування зашифрованого документа.", e);
		} catch (DataIntegrityException e) {
			throw new CCX509CipherException("Помилка розшифрування сеансового ключа.", e);
		}
	}

	/**
	 * Used when the originator is named by a certificate: its public key comes from that
	 * certificate, and all other inputs come from the selected recipient entry.
	 */
	private SecretKeyEx decryptEphemeralKey(RecipientInformation recipientInfo, CCX509Certificate originatorCert)
			throws CCX509InvalidFormatException, CCX509CipherException, CCX509CertificateNotValidException, CCX509Exception {
		PublicKey originatorPubKey = originatorCert.getCertificate().getPublicKey();
		AlgorithmIdentifier keyEncryptionAlgId = recipientInfo.keyAgreeRecipientInfo.getKeyEncryptionAlgorithm();
		ASN1OctetString userKeyingMaterial = recipientInfo.keyAgreeRecipientInfo.getUserKeyingMaterial();
		PrivateKey recipientPrivateKey = recipientInfo.recipientPrivateKey.getPrivateKey();

		return decryptEphemeralKey(
				originatorPubKey,
				recipientPrivateKey,
				recipientInfo.recipientCertificate,
				keyEncryptionAlgId,
				recipientInfo.recipientEncryptedKey,
				userKeyingMaterial);
	}

	/**
	 * Расшифровывает эфемерный ключ транспортировки сообщения.
	 * @param recipientInfo полная информация о получателе сообщения ({@link KeyAgreeRecipientInfo}), сертификат и закрытый ключ которого используется для шифрования.
	 * @param originatorPublicKey открытый ключ автора сообщения.
	 * @return эфемерный ключ сообщения.
	 * @throws CCX509CipherException в случае ошибка шифрования/дешифрования.
	 * @throws CCX509InvalidFormatException в случае неопределимого формата полей структур 'KeyAgreeRecipientInfo' или 'RecipientInfo'.
	 * @throws CCX509CertificateNotValidException в случае недействительности сертификата получателя сообщения.
	 */
	private SecretKeyEx decryptEphemeralKey(RecipientInformation recipientInfo, OriginatorPublicKey originatorPublicKey)
			throws CCX509CipherException, CCX509InvalidFormatException, CCX509CertificateNotValidException, CCX509Exception {
		
		// Used when the originator sends its public key inline. The BIT STRING content is itself a
		// DER OCTET STRING, whose octets are the encoded point.
		AlgorithmIdentifier originatorPubKeyAlgId = originatorPublicKey.getAlgorithm();
		byte[] originatorPublicKeyBytes = null;
		try {
			originatorPublicKeyBytes = ((ASN1OctetString)ASN1OctetString.fromByteArray(
					originatorPublicKey.getPublicKey().getBytes())).getOctets();
		} catch (Throwable e) {
			throw new CCX509InvalidFormatException("Помилка у фломаті відкритого ключа автора документа.", e);
		}

		DSTUPublicKey originatorPubKey;
		try {
			DSTU4145AlgorithmIdentifier recipientKeyAlgId = DSTU4145AlgorithmIdentifier.getInstance(
					recipientInfo.recipientPrivateKey.getAlgId());

			// The originator point is read with the curve parameters from the recipient's private
			// key algorithm id.
			DSTUSignParams params = recipientKeyAlgId.get_parameters();
			// Keys marked dstu4145_pb_le are byte-reversed before decoding, dstu4145_pb_dstu keys
			// are used as is, and any other OID is rejected.
			if (originatorPubKeyAlgId.getAlgorithm().equals(DSTUObjectIdentifiers.dstu4145_pb_le)) {
				originatorPublicKeyBytes = DSTUUtils.reverseArray(originatorPublicKeyBytes);
			} else if (!originatorPubKeyAlgId.getAlgorithm().equals(DSTUObjectIdentifiers.dstu4145_pb_dstu)) {
				// This format exception is caught by the Throwable handler below and surfaces as a
				// CCX509CipherException that carries it as cause.
				throw new CCX509InvalidFormatException(MessageFormat.format(
						"Непідтримуваний алгоритм відкритого ключа автора документа: {0}.",
						originatorPubKeyAlgId.getAlgorithm().getId()));
			}

			DSTUPoint pt = new DSTUPoint(originatorPublicKeyBytes);
			originatorPubKey = new DSTUPublicKey(params, pt, true);
		} catch (Throwable e) {
			throw new CCX509CipherException(
					"Неприпустиме значення відкритого ключа автора зашифрованого документа.", e);
		}

		AlgorithmIdentifier keyEncryptionAlgId = recipientInfo.keyAgreeRecipientInfo.getKeyEncryptionAlgorithm();
		ASN1OctetString userKeyingMaterial = recipientInfo.keyAgreeRecipientInfo.getUserKeyingMaterial();
		PrivateKey recipientPrivateKey = recipientInfo.recipientPrivateKey.getPrivateKey();
		return decryptEphemeralKey(
				originatorPubKey,
				recipientPrivateKey,
				recipientInfo.recipientCertificate,
				keyEncryptionAlgId,
				recipientInfo.recipientEncryptedKey,
				userKeyingMaterial);
	}

	/**
	 * Расшифровывает эфемерный ключ транспортировки сообщения.
	 * @param recipientInfo полная информация о получателе сообщения ({@link KeyAgreeRecipientInfo}), сертификат и закрытый ключ которого используется для шифрования.
	 * @return эфемерный ключ сообщения.
	 * @throws CCX509InvalidFormatException в случае неопределимого формата полей структур 'KeyAgreeRecipientInfo' или 'RecipientInfo'.
	 * @throws CCX509CertificateNotValidException в случае недействительности сертификата получателя сообщения.
	 * @throws CCX509Exception в иных случаях.
	 */
	private SecretKeyEx decryptEphemeralKey(RecipientInformation recipientInfo)
			throws CCX509CertificateNotValidException, CCX509Exception {
		// Picks how the originator's public key is obtained: inline key first, then issuer and
		// serial, then subject key identifier; with none of these the document is rejected.
		OriginatorIdentifierOrKey originatorIdentifierOrKey = recipientInfo.keyAgreeRecipientInfo.getOriginator();
		OriginatorPublicKey originatorPublicKey = originatorIdentifierOrKey.getOriginatorKey();
		if (null != originatorPublicKey) {
			return decryptEphemeralKey(recipientInfo, originatorPublicKey);
		} else {
			IssuerAndSerialNumber originatorIssuerAndSerial = originatorIdentifierOrKey.getIssuerAndSerialNumber();
			CertificationPath originatorCertPath;
			if (null != originatorIssuerAndSerial) {
				originatorCertPath = findCertificate(originatorIssuerAndSerial);
			} else {
				SubjectKeyIdentifier subjectKeyId = originatorIdentifierOrKey.getSubjectKeyIdentifier();
				if (null == subjectKeyId) {
					throw new CCX509InvalidFormatException("Відсутній ідентифікатор ключа автора документа.");
				}
				KeyIdentifier skid = new KeyIdentifier(subjectKeyId.getKeyIdentifier());
				originatorCertPath = findCertificate(skid);
			}
			// An originator found by certificate has its path validated for KEY_AGREEMENT when
			// verification is on. An inline originator key is never path-validated.
			if (enableCertificateVerification) {
				CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.KEY_AGREEMENT;
				CertificationPathValidator pathValidator = x509Mgr.getCertPathValidator(op);
				pathValidator.validate(op, originatorCertPath);
			}
			CCX509Certificate originatorCert = originatorCertPath.getUserCert();
			return decryptEphemeralKey(recipientInfo, originatorCert);
		}
	}

	/**
	 * Возвращает зашифрованный контент в формате ASN.1.
	 * @return зашифрованный контент.
	 */
	public EncryptedContentInfo getEncryptedContentInfo() {
		return encryptedContentInfo;
	}

	@Override
	public String getEncryptedContentType() {
		// Returns the dotted OID of the inner content type, for example the CMS data type for raw
		// bytes.
		return encryptedContentInfo.getContentType().getId();
	}

	@Override
	public boolean isEncryptedContentEmbedded() {
		// A present encryptedContent means the ciphertext is embedded, so only the no-argument
		// decrypt is allowed; otherwise only the stream overload works.
		return (null != encryptedContentInfo.getEncryptedContent());
	}

	/**
	 * Расшифровывает зашифрованный документ.
	 * @return расшифрованный документ. Если документ сохранен в формате CMS, то результат получает формат DER,
	 * иначе расшифрованные данные возвращаются в исходном виде.
	 * @throws CCX509CipherException в случае ошибка шифрования/дешифрования.
	 * @throws CCX509InvalidFormatException в случае неопределимого формата данных.
	 * @throws CCX509CertificateNotValidException в случае недействительности сертификата получателя сообщения.
	 * @throws CCX509Exception в иных случаях.
	 */
	@Override
	public byte[] decrypt()
			throws CCX509CipherException, CCX509InvalidFormatException,
			CCX509CertificateNotValidException, CCX509Exception {
		
		// Embedded ciphertext is required, since the whole of it is read from the document into
		// memory.
		if (!isEncryptedContentEmbedded()) {
			throw new CCX509InvalidFormatException("Зашифровані дані не вбудовані у документ.");
		}

		ByteArrayInputStream bis = new ByteArrayInputStream(encryptedContentInfo.getEncryptedContent().getOctets());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			doDecrypt(bis, bos);
			byte[] decryptedData = bos.toByteArray();
			// For the CMS data type the plaintext is returned as decrypted bytes. Any other type
			// is parsed as one DER object and wrapped back into a ContentInfo with that type.
			// Example: for signedData content the result is ContentInfo(signedData, parsed object)
			// in DER.
			if (encryptedContentInfo.getContentType().equals(CMSObjectIdentifiers.data)) {
				return decryptedData;
			} else {
				bis = new ByteArrayInputStream(decryptedData);
			}
			try (ASN1InputStream ais = new ASN1InputStream(bis)) {
				DERObject der = ais.readObject();
				// Plaintext that holds no ASN.1 object, such as an empty result, is rejected as
				// badly formatted.
				if (null == der) {
					throw new CCX509InvalidFormatException("Розшифровані дані мають неприпустимий формат.");
				}
				ASN1ObjectIdentifier contentType = new ASN1ObjectIdentifier(encryptedContentInfo.getContentType().getId());
				ContentInfo ci = new ContentInfo(contentType, der);
				byte[] data = ci.getDEREncoded();
				return data;
			} catch (IOException e) {
				throw new CCX509InvalidFormatException("Помилка у форматі розшифрованих даних: " + e.getLocalizedMessage(), e);
			}
		} catch (IOException e) {
			throw new CCX509CipherException("Помилка читання/запису при розшифруванні даних.", e);
		}
	}
	
	@Override
	public void decrypt(InputStream encryptedDataStream, java.io.OutputStream decryptedDataStream)
			throws CCX509CipherException, CCX509InvalidFormatException,
			CCX509CertificateNotValidException, CCX509Exception, java.io.IOException {
		
		// The stream overload is for detached ciphertext only, supplied by the caller through
		// encryptedDataStream.
		if (isEncryptedContentEmbedded()) {
			throw new CCX509InvalidFormatException("Зашифровані дані вбудовані в документ.");
		}
		
		doDecrypt(encryptedDataStream, decryptedDataStream);
	}
	
	private void doDecrypt(InputStream encryptedDataStream, OutputStream decryptedDataStream)
			throws CCX509CipherException, CCX509InvalidFormatException,
			CCX509CertificateNotValidException, CCX509Exception, java.io.IOException {
		
		// The content cipher is checked before any recipient or private-key work, so an
		// unsupported algorithm fails without touching key media. Accepted are GOST 28147 CFB or
		// OFB and DSTU 7624 CFB with 256 or 512 bits.
		AlgorithmIdentifier encryptionAlgId = encryptedContentInfo.getContentEncryptionAlgorithm();
		boolean usingKalynaAlg;
		if (encryptionAlgId.getAlgorithm().equals(DSTUObjectIdentifiers.gost28147_cfb) ||
				encryptionAlgId.getAlgorithm().equals(DSTUObjectIdentifiers.gost28147_ofb)) {
			usingKalynaAlg = false;
		} else if (encryptionAlgId.getAlgorithm().equals(UAObjectIdentifiers.dstu7624cfb_256) ||
				encryptionAlgId.getAlgorithm().equals(UAObjectIdentifiers.dstu7624cfb_512)) {
			usingKalynaAlg = true;
		} else {
			throw new CCX509InvalidFormatException(MessageFormat.format(
					"Непідтримуваний алгоритм шифровання: {0}.",
					encryptionAlgId.getAlgorithm().getId()));
		}
		
		// With singleOnly set, both lookup branches return at their first match, so the list holds
		// at most one recipient.
		Collection<RecipientInformation> recipients = findCompatibleRecipients(recipientInfos, true);
		if (recipients.isEmpty()) {
			throw new CCX509CipherException(
					"Зашифроване повідомлення не може бути розшифроване цим користувачем.");
		}
		
		// Key-recovery failures are remembered and the last one is rethrown, so the caller sees
		// the real cause rather than a generic message.
		CCX509Exception lastException = null;
		for (RecipientInformation recipientInfo : recipients) {
			SecretKeyEx encryptionKey;
			try {
				encryptionKey = decryptEphemeralKey(recipientInfo);
			} catch (CCX509Exception e) {
				lastException = e;
				continue;
			}
			
			if (encryptionAlgId.getAlgorithm().equals(DSTUObjectIdentifiers.gost28147_cfb) ||
					encryptionAlgId.getAlgorithm().equals(DSTUObjectIdentifiers.gost28147_ofb)) {
				Gost28147AlgorithmIdentifier gostAlgId;
				// A malformed GOST algorithm identifier is thrown at once instead of being stored
				// in lastException, because no other recipient could fix it.
				try {
					gostAlgId = Gost28147AlgorithmIdentifier.getInstance(encryptionAlgId);
				} catch (IllegalArgumentException e) {
					throw new CCX509InvalidFormatException(
							String.format("Неприпустимий формат поля encryptionAlgorithm у зашифрованому документі: %s",
									e.getLocalizedMessage()), e);
				}
				// The cast holds because decryptEphemeralKey returns a G28147Key for GOST wrap;
				// the stream is processed with the parsed GOST parameters.
				Gost28147StreamProcessor.cryptData(
						false, encryptedDataStream, decryptedDataStream, gostAlgId, (G28147Key)encryptionKey);
			} else if (encryptionAlgId.getAlgorithm().equals(UAObjectIdentifiers.dstu7624cfb_256) ||
					encryptionAlgId.getAlgorithm().equals(UAObjectIdentifiers.dstu7624cfb_512)) {
				// For DSTU 7624 the original algorithm identifier and the unwrapped key are passed
				// through unchanged.
				IOStreamCipherProcessor.cryptData(
						false, encryptedDataStream, decryptedDataStream, encryptionAlgId, encryptionKey);
			}
			// Only key recovery is retried. Once streaming has started, errors propagate and no
			// further recipient is tried, since the input stream has already been read.
			return;
		}
		
		if (null != lastException) {
			throw lastException;
		}
		
		throw new CCX509CipherException("Помилка розшифрування зашифрованого документа.");
	}

	@Override
	public Iterator<OriginatorAndRecipientInfo> getOriginatorAndRecipientInfos() {
		// The iterator works over the recipient list parsed in the constructor.
		return new OriginatorAndRecipientIterator(recipientInfos);
	}
}
