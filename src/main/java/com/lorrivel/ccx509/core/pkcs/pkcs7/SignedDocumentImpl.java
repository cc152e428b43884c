/*
 * Holds a PKCS#7/CMS SignedData document in memory and lets callers sign it, verify it, and raise
 * or lower its signature form. The static open overloads unwrap a DER stream, ContentInfo or
 * SignedData into digest algorithm ids, embedded certificates, revocation info and inner
 * SignerInfo wrappers, and create starts an empty document around new content. The sign overloads
 * hash the content, build signed attributes, sign them with the active key from the manager's key
 * media and append a new SignerInfo. Verification and upgrades go through
 * SignerInfo.verifyWithResult or baselineVerifyWithResult, which build and validate the signer's
 * certification path. Each inner SignerInfo shares the enclosing document's certificates,
 * revocation info, content and manager, and keeps attribute edits in attribute sets that
 * getSignerInfo folds back into the encoded structure. After close the document's references are
 * dropped, and methods that call assertClosed throw IllegalStateException.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs7;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509InvalidSignatureException;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509Timestamp;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.CertificateIdentifierInfo;
import com.lorrivel.ccx509.ContentInformation;
import com.lorrivel.ccx509.IgnoreUseRequire;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.MessageDigestFunction;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.SignatureLevel;
import com.lorrivel.ccx509.SignatureVerifyOptions.TimestampOption;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.SignedDocumentSigType;
import com.lorrivel.ccx509.TimestampRequestOptions;
import com.lorrivel.ccx509.UpgradeSigToTypeOptions;
import com.lorrivel.ccx509.ValidationRelatedInfo;
import com.lorrivel.ccx509.Version;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CertificateCache;
import com.lorrivel.ccx509.core.certs.CertificateCacheFactory;
import com.lorrivel.ccx509.core.certs.CertificateIdentifier;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.crl.CCX509CertificateStatus;
import com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.CryptoOids;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.crypto.digests.MessageDigestFunctionHelper;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.ocsp.CompleteRevocationRefs;
import com.lorrivel.ccx509.core.ocsp.OcspIdentifier;
import com.lorrivel.ccx509.core.ocsp.OcspListID;
import com.lorrivel.ccx509.core.ocsp.OcspResponseAndCertificateMatcher;
import com.lorrivel.ccx509.core.ocsp.OcspResponsesID;
import com.lorrivel.ccx509.core.ocsp.OcspSingleResponseAndParent;
import com.lorrivel.ccx509.core.ocsp.RevocationValues;
import com.lorrivel.ccx509.core.pkcs.CAdESUtils;
import com.lorrivel.ccx509.core.pkcs.X509Attribute;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckResult;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckerParameters;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilder;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilderParameters;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidator;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidatorParameters;
import com.lorrivel.ccx509.core.pkix.iitquirks.IssuerSerialWithQuirks;
import com.lorrivel.ccx509.core.pkix.iitquirks.OtherCertIdWithQuirks;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.MessageDigestFunctionImpl;
import com.lorrivel.ccx509.core.utils.Pair;
import com.lorrivel.ccx509.core.utils.SigHelper;
import com.lorrivel.ccx509.core.utils.X509CertHelper;
import com.lorrivel.ccx509.core.utils.X509NameUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERPrintableString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.cms.Attribute;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import ply.bouncycastle.asn1.cms.SignedData;
import ply.bouncycastle.asn1.cms.Time;
import ply.bouncycastle.asn1.dstu.DSTUCertificate;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.esf.OtherHash;
import ply.bouncycastle.asn1.ess.ESSCertIDv2;
import ply.bouncycastle.asn1.ess.SigningCertificateV2;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.tsp.MessageImprint;
import ply.bouncycastle.asn1.x500.X500Name;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;
import ply.bouncycastle.asn1.x509.GeneralName;
import ply.bouncycastle.asn1.x509.GeneralNames;
import ply.bouncycastle.asn1.x509.IssuerSerial;
import ply.bouncycastle.crypto.Digest;

/**
 * Реализация представления электронно подписанного документа в виде коллекции байтов для 
 * PKCS#7: {@code SignedData ::= SEQUENCE}.
 *
 * A PKCS#7/CMS signed document that encodes itself as ASN.1. The closed flag is volatile so that a
 * close made on one thread is seen by the others; accessors check it through assertClosed().
 */
public class SignedDocumentImpl extends ASN1Encodable implements SignedDocument
{

	/**
	 * Опції перевірки підписаних даних.
	 * Flags for verifyWithResult that tune how much is checked and whether OCSP may be cached.
	 * Flags that narrow or widen baselineVerifyWithResult; the SKIP flags turn off individual
	 * checks.
	 */
	public static enum VerifyWithResultOptions {
		/**
		 * Виконувати повну перевірку відкликання сертифікатів.
		 * Виконати повний аналіз статусу сертифікату підписувача.
		 * Forces revocation checking of the whole certification path even when
		 * the options limit the check to the signer certificate only.
		 */
		COMPLETE_REV_CHECK,
		/** Сигнатура не повинна бути перевірена. */
		/**
		 * Пропустить проверку самой подписи.
		 * Пропустити перевірку криптографічної коректності підпису.
		 */
		SKIP_SIGNATURE_VERIFICATION,
		/** Підписи часу на підписах не повинні бути перевірені. */
		/**
		 * Пропустить проверку метки времени подписи.
		 * Пропустити перевірку позначки часу підпису.
		 */
		SKIP_SIG_TIMESTAMP_VERIFICATION,
		/** Цифрові підписи часу на даних не повинні бути перевірені. */
		/**
		 * Пропустить проверку метки времени встроенных данных.
		 * Пропустити перевірку позначки часу даних.
		 */
		SKIP_DATA_TIMESTAMP_VERIFICATION,

		/** Ніякі OCSP відповіді не повинні кешуватися або використовуватися з кешу. */
		/**
		 * Запрещает использовать кешированные OCSP ответы.
		 * Звертатися до OCSP сервісу без використання кешу.
		 */
		NO_CACHE_OCSP
	}

	/**
	 * Stream meant for debug output, System.out unless reassigned; being static, a change affects
	 * every document in the process.
	 */
	public static PrintStream debugOut = System.out;

	/**
	 * Static switch for debug output; it starts false because boolean statics default to false,
	 * and it is shared by all instances.
	 */
	public static boolean enableDebugOutput;

    /**
     * Manager that supplies configuration, key media, path builders, validators, timestamp
     * requests and the certificate cache. It may be null when a document is opened without one,
     * which parse_certificates and normalizeCert allow for, and close sets it to null.
     */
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
	 * Ознака того, що документ закрито і посилання на його дані звільнено.
	 */
	protected transient volatile boolean closed;
	
	
	/**
	 * Returns the manager as stored, so the result is null after close.
	 */
	public X509Manager getX509Mgr()
	{
		return x509Mgr;
	}

	/**
	 * Returns the live RevocationInfoChoices object, not a copy; baselineAddEmbeddedRevocationInfo
	 * and updateLongTermInfo add OCSP responses to it directly, and
	 * baselineDowngradeSignatureLevel clears it.
	 */
	public RevocationInfoChoices getEmbeddedRevocationInfo()
	{
		return crls;
	}

	/**
	 * The result of one verification: whether the signature is valid, the certification path that
	 * was built, and the revocation check result, which the upgrade code embeds into the
	 * signature.
	 * An immutable result of a signature check, holding the validity flag, the certification path
	 * that was built, and the revocation check results.
	 */
	public static class SigVerificationResult
	{
		private final CertificationPath certPath;

		private final CertificateRevocationCheckResult revocationCheckResult;

		private final boolean sigValid;

		public SigVerificationResult(boolean sigValid, CertificationPath certPath,
									 CertificateRevocationCheckResult revocationCheckResult)
		{
			super();
			this.sigValid = sigValid;
			this.certPath = certPath;
			this.revocationCheckResult = revocationCheckResult;
		}

		/**
		 * Ланцюг сертифікації, побудований при верифікації підпису.
		 */
		public CertificationPath getCertPath()
		{
			return certPath;
		}

		/**
		 * Результати перевірки відкликання сертифікатів з ланцюга сертифікації.
		 */
		public CertificateRevocationCheckResult getRevocationCheckResult()
		{
			return revocationCheckResult;
		}

		/**
		 * Чи є підпис коректним.
		 * Повертає true, якщо сигнатура коректна.
		 */
		public boolean isSigValid()
		{
			return sigValid;
		}

		/**
		 * Повертає true, якщо сигнатура коректна.
		 * {@code getSigValid()  == isSigValid()}
		 */
		public boolean getSigValid()
		{
			return sigValid;
		}
	} // SigVerificationResult

	/**
	 * Embeds content only into a detached document. The array is stored by reference, so later
	 * changes the caller makes to it show up in signing, verification and encoding.
	 */
	@Override
	public void encapsulateContentData(byte[] data)
	{
		if (null == data)
		{
			throw new NullPointerException();
		}
		// Existing content is never silently replaced; a caller must call detachContentData first
		// and then embed the new data.
		if (null != encap_content_data)
		{
			throw new IllegalStateException("Підписувані дані вже вбудовані у документ.");
		}
		encap_content_data = data;
	}

	/**
	 * Hands the embedded array back and leaves the document detached. After this, get_encoded
	 * writes a ContentInfo without content, and the overloads that sign or verify the embedded
	 * data throw.
	 */
	@Override
	public byte[] detachContentData()
	{
		if (null == encap_content_data)
		{
			throw new IllegalStateException("Документ не містить вбудованих підписуваних даних.");
		}
		// The same array object is returned, not a copy, and the field is then cleared, so the
		// document keeps no reference to it.
		byte[] data = encap_content_data;
		encap_content_data = null;
		return data;
	}

	/**
	 * Вмикає або вимикає послаблену перевірку атрибутів.
	 *
	 * @param enable якщо true, перевірка атрибутів послаблюється
	 */
	@Override
	public void enable_relaxed_attribute_checking(boolean enable)
	{
		// The flag is read by both verification paths of every SignerInfo in this document, so
		// changing it affects verification of all its signers.
		relaxed_attribute_checking = enable;
	}

	/**
	 * When true, verifyWithResult and baselineVerifyWithResult skip the check that the first
	 * signingCertificateV2 hash matches the certificate found for the signer. The other attribute
	 * checks still run.
	 */
	protected boolean relaxed_attribute_checking = false;

	/**
	 * Будує сертифікаційний шлях до сертифіката підписувача для перевірки підпису.
	 */
	public CertificationPath buildCertPathForVerify(IgnoreUseRequire useEmbeddedCerts,
													CertificateIdentifier signerCertId, ESSCertIDv2 essCertId,
													Set<? extends CCX509Certificate> caCertList, SignatureVerifyOptions verifyOptions)
		throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException,
		CCX509CertificateNotFoundException
	{
		// соберем весь пул доступных сертификатов
		HashSet<CCX509Certificate> allCerts = new HashSet<>();
		// Embedded and CA certificates join the candidate pool only when embedded use is enabled.
		// Otherwise the builder gets an empty pool and has to find the certificates through its
		// own sources.
		if (useEmbeddedCerts.enabled())
		{
			//Сертифікати, що вбудовані у документ
			if (null != certificates)
			{
				allCerts.addAll(certificates);
			}
			//Сертифікати ЦСК
			allCerts.addAll(caCertList);
		}
		// The selector matches certificates against the SignerIdentifier form carried in the
		// signature, either issuer and serial or subject key id.
		CertificateSelector selector = new CertificateSelector();
		selector.setSignerIdentifier(signerCertId);
		// создаем построитель сертификационного пути
		CertificationPathBuilder builder = x509Mgr.getCertPathBuilder();
		CertificationPathBuilderParameters builderParams = builder.getParameters();
		// The pool replaces whatever certificate set the builder parameters held before, rather
		// than adding to it.
		builderParams.setCertificates(allCerts);

		// A null options object, or one without offline mode, leaves the offline setting exactly
		// as getParameters returned it; offline mode is only ever switched on here.
		if (null != verifyOptions)
		{
			if (verifyOptions.getVerifyOfflineMode())
			{
				builderParams.enableOfflineMode(true);
			}
		}

		// The edited parameters are set back on the builder before buildPath, so the pool and
		// offline flag apply whether getParameters returned a copy or the live object.
		builder.setParameters(builderParams);
		// buildPath either returns a path that starts at the matched signer certificate or throws
		// one of the declared load or not-found exceptions.
		CertificationPath certPath = builder.buildPath(selector);

		return certPath;
	}

	/**
	 * Шукає серед вбудованих у документ сертифікатів сертифікат підписувача.
	 *
	 * @return знайдений сертифікат або null, якщо його немає
	 */
	public CCX509Certificate getEmbeddedSignerCertificate(CertificateIdentifier signerCertId, ESSCertIDv2 certId)
		throws CCX509InvalidSignatureFormatException
	{
		// Looks only at the document-level certificate list; CA certificates held in a signer's
		// certValues attribute are not searched.
		CertificateSelector selector = new CertificateSelector();
		selector.setSignerIdentifier(signerCertId);

		// getMatches returns a set, so when several embedded certificates match the identifier,
		// the one returned below depends on that set's iteration order.
		Set<? extends CCX509Certificate> matchingCerts = selector.getMatches(certificates);

		if (matchingCerts.isEmpty())
		{
			return null;
		}

		// An empty result returns null above, so next() always has an element here.
		CCX509Certificate signerCert = matchingCerts.iterator().next();
		return signerCert;
	}

	/**
	 * The flag is set before the references are cleared, so a thread that sees closed as true
	 * through assertClosed does not then go on to use half-cleared fields.
	 */
	@Override
	public void close()
	{
		// Inner SignerInfo objects obtained earlier still point to this document; their methods
		// that call assertClosed fail from now on.
		closed = true;
		x509Mgr = null;
		encap_content_data = null;
		encap_content_type = null;
		digest_algorithms = null;
		certificates = null;
		crls = null;
		signer_infos = null;
	}

	/**
	 * Walks the document's live signer_infos list by index. Removing through the iterator deletes
	 * the signer from the document itself, and there is no check for changes made through other
	 * paths while iterating.
	 */
	protected class SignerInfoIterator
		implements Iterator<CCX509SignerInfo>
	{
		/**
		 * Index of the next element to return; after a remove it is stepped back so that it still
		 * points at the element that followed the removed one.
		 */
		private int current_index = 0;

		/**
		 * Element returned by the last next(), or null after remove. This enforces one remove per
		 * next, as the Iterator contract requires.
		 */
		private CCX509SignerInfo last_next_element = null;

		SignerInfoIterator()
		{
			super();
		}

		@Override
		public boolean hasNext()
		{
			if ((!signer_infos.isEmpty()) && (current_index < signer_infos.size()))
			{
				return true;
			}
			return false;
		}

		@Override
		public CCX509SignerInfo next()
		{
			if ((!signer_infos.isEmpty()) && (current_index < signer_infos.size()))
			{
				// The element is recorded so that remove knows a next() preceded it; current_index
				// then moves past it.
				last_next_element = signer_infos.get(current_index++);
				return last_next_element;
			}
			throw new NoSuchElementException();
		}

		@Override
		public void remove()
		{
			// Example: after next() returned index 0, current_index is 1; remove deletes index 0
			// and sets the index back to 0, where the former element 1 now sits, so the next call
			// to next() does not skip it.
			if (null == last_next_element)
			{
				throw new IllegalStateException();
			}
			signer_infos.remove(--current_index);
			last_next_element = null;
		}

	}

	/**
	 * A read-only walk over signer_infos; the size is read on each call, so signers appended
	 * during the walk are also visited.
	 */
	class SignerInfoEnumeration
		implements Enumeration<CCX509SignerInfo>
	{
		int current_index = 0;

		@Override
		public boolean hasMoreElements()
		{
			// The isEmpty test is implied by the index comparison; an empty list gives false
			// either way.
			if ((!signer_infos.isEmpty()) && (current_index < signer_infos.size()))
			{
				return true;
			}
			return false;
		}

		@Override
		public CCX509SignerInfo nextElement()
		{
			if ((!signer_infos.isEmpty()) && (current_index < signer_infos.size()))
			{
				return signer_infos.get(current_index++);
			}
			throw new NoSuchElementException();
		}
	}

	/**
	 * Turns each element of the digestAlgorithms SET into an AlgorithmIdentifier and keeps their
	 * order and any duplicates. An absent set gives an empty list, and any element getInstance
	 * rejects fails the whole parse.
	 */
	private static ArrayList<AlgorithmIdentifier> parse_digests(ASN1Set set)
		throws CCX509InvalidSignatureFormatException
	{
		ArrayList<AlgorithmIdentifier> digest_algorithms = new ArrayList<>();
		if (set != null)
		{
			Enumeration<?> en = set.getObjects();
			while (en.hasMoreElements())
			{
				try
				{
					Object algIdObj = en.nextElement();
					// getInstance accepts an AlgorithmIdentifier or a SEQUENCE and throws
					// IllegalArgumentException for other shapes, which the catch turns into a
					// format error.
					AlgorithmIdentifier algId = AlgorithmIdentifier.getInstance(algIdObj);
					digest_algorithms.add(algId);
				}
				catch (IllegalArgumentException e)
				{
					throw new CCX509InvalidSignatureFormatException("Непідтримуваний алгоритм гешування.", e);
				}
			}
		}
		return digest_algorithms;
	}

	/**
	 * Turns each element of the certificates SET into a CCX509Certificate. One malformed
	 * certificate aborts the whole opening; there is no skipping as in
	 * get_embedded_ca_certificates.
	 */
	private static ArrayList<CCX509Certificate> parse_certificates(X509Manager x509Mgr, ASN1Set set)
		throws CCX509InvalidSignatureFormatException
	{
		final ArrayList<CCX509Certificate> certificates = new ArrayList<>();
		if (set != null)
		{
			Enumeration<?> en = set.getObjects();
			while (en.hasMoreElements())
			{
				try
				{
					DEREncodable der = (DEREncodable) en.nextElement();
					// The cast to DEREncodable is not caught here, so an element of another type
					// would end the parse with ClassCastException.
					CCX509Certificate cert = CCX509Certificate.getInstance(der);
					if (null != x509Mgr)
					{
						// With a manager, the parsed certificate is swapped for the manager's
						// cached instance, so equal certificates from several documents share one
						// object and any state cached on it.
						cert = x509Mgr.tryResolveAsCachedOrCacheIt(cert);
					}
					certificates.add(cert);
				}
				catch (CertificateParsingException | IllegalArgumentException e)
				{
					DebugHelper.error("Помилка у форматі вбудованого сертифіката із підписаного документа: "
							+ e.getLocalizedMessage());
					DebugHelper.error(e);
					// The log entries come before the throw so the parse failure is recorded even
					// if the caller discards the exception.
					throw new CCX509InvalidSignatureFormatException(
							"Помилка у форматі вбудованого сертифіката із підписаного документа.", e);
				}
			}
		}
		return certificates;
	}

	/**
	 * An absent crls field yields a new empty RevocationInfoChoices rather than null, so add,
	 * getRevInfo and clear in later code need no null check.
	 */
	private static RevocationInfoChoices parse_crls(ASN1Set set)
		throws CCX509InvalidSignatureFormatException
	{
		if (null == set)
		{
			// Both create and documents without a crls field reach this branch, so every open
			// document has a mutable revocation container.
			return new RevocationInfoChoices();
		}
		try
		{
			// Any failure from getInstance, checked or not, is reported as a format error with the
			// original cause kept.
			RevocationInfoChoices crls = RevocationInfoChoices.getInstance(set);
			return crls;
		}
		catch (Exception e)
		{
			throw new CCX509InvalidSignatureFormatException(
					"Помилка у форматі вбудованого списку відкликаних сертифікатів із підписаного документа: "
							+ e.getLocalizedMessage(),
					e);
		}
	}

	/**
	 * Accepts the three shapes an element may have: a raw SEQUENCE from parsing, an inner
	 * SignerInfo already built, or a library SignerInfo. Any other type is reported with its class
	 * name.
	 */
	private SignerInfo parseSignerInfo(DEREncodable obj)
		throws CCX509InvalidSignatureFormatException, IllegalArgumentException,
		ClassCastException
	{
		SignerInfo signer_info;
		// The SEQUENCE case is the usual one for parsed input; the library's getInstance inside
		// the SignerInfo constructor throws IllegalArgumentException on malformed content.
		if (obj instanceof ASN1Sequence)
		{
			signer_info = new SignerInfo((ASN1Sequence) obj);
		}
		else if (obj instanceof SignerInfo)
		{
			signer_info = (SignerInfo) obj;
		}
		else if (obj instanceof ply.bouncycastle.asn1.cms.SignerInfo)
		{
			signer_info = new SignerInfo((ply.bouncycastle.asn1.cms.SignerInfo) obj);
		}
		else
		{
			throw new CCX509InvalidSignatureFormatException(
					"Помилка у форматі інформації про підписувача SignerInfo: "
							+ obj.getClass().getName());
		}
		return signer_info;
	}

	/**
	 * Builds inner SignerInfo objects bound to this document. A null set, which create passes,
	 * gives an empty list, and the first malformed element fails the whole parse.
	 */
	private ArrayList<SignerInfo> parse_signer_infos(ASN1Set set)
		throws CCX509InvalidSignatureFormatException
	{
		ArrayList<SignerInfo> signer_infos = new ArrayList<>();
		// An absent signerInfos value is accepted, so an empty document can be created and signed
		// later.
		if (null == set)
		{
			return signer_infos;
		}
		Enumeration<?> en = set.getObjects();
		while (en.hasMoreElements())
		{
			try
			{
				// The cast failure on a non-ASN.1 element is caught below together with the
				// library's IllegalArgumentException.
				DEREncodable obj = (DEREncodable) en.nextElement();
				SignerInfo signer_info = parseSignerInfo(obj);
				signer_infos.add(signer_info);
			}
			catch (IllegalArgumentException | ClassCastException e)
			{
				throw new CCX509InvalidSignatureFormatException(
						"Помилка у форматі інформації про підписувача SignerInfo.", e);
			}
		}
		return signer_infos;
	}

	/**
	 * The bytes are wrapped in an in-memory stream; parsing and error handling are those of the
	 * stream overload.
	 */
	public static SignedDocumentImpl open(X509Manager x509Mgr, byte[] document_bytes)
		throws CCX509InvalidSignatureFormatException
	{
		return open(x509Mgr, new ByteArrayInputStream(document_bytes));
	}

	/**
	 * Reads only the first ASN.1 object from the stream; any bytes after it are not read. The
	 * stream is closed in finally on success and on failure, and errors from closing are ignored.
	 */
	public static SignedDocumentImpl open(X509Manager x509Mgr, InputStream document)
		throws CCX509InvalidSignatureFormatException
	{
		// ASN1InputStream is a FilterInputStream, so closing it in finally also closes the
		// caller's stream.
		ASN1InputStream dis = new ASN1InputStream(document);
		DERObject document_object = null;
		try
		{
			// readObject returns null at end of input, so an empty stream ends in the format
			// exception instead of a NullPointerException later.
			document_object = dis.readObject();
			if (null == document_object)
			{
				throw new CCX509InvalidSignatureFormatException("Неприпустимий формат підписаних даних.");
			}
			ContentInfo document_content = ContentInfo.getInstance(document_object);
			return open(x509Mgr, document_content);
		}
		catch (IOException e)
		{
			throw new CCX509InvalidSignatureFormatException(
					"Помилка відкриття підписаних даних, можливо порушено їх формат.", e);
		}
		catch (IllegalArgumentException e)
		{
			throw new CCX509InvalidSignatureFormatException("Неприпустимий формат підписаних даних.",
					e);
		}
		finally
		{
			// Closing is attempted even when parsing threw, and its own IOException is dropped so
			// the original error is the one that reaches the caller.
			try
			{
				dis.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Requires the outer content type to be signedData. For example, a ContentInfo of type data
	 * fails with that type's OID in the message.
	 */
	public static SignedDocumentImpl open(X509Manager x509Mgr, ContentInfo document_content)
		throws CCX509InvalidSignatureFormatException
	{
		try
		{
			// The type is checked before the content is touched, so a document of another type is
			// never parsed as SignedData.
			if (!document_content.getContentType().equals(PKCSObjectIdentifiers.signedData))
			{
				throw new CCX509InvalidSignatureFormatException(
						"Дані не є підписаними даними: " + document_content.getContentType().getId());
			}
			// A signedData ContentInfo without content, which the library allows, is rejected
			// here.
			DEREncodable signed_data_content = document_content.getContent();
			if (signed_data_content == null)
			{
				throw new CCX509InvalidSignatureFormatException("Відсутні підписані дані.");
			}
			SignedData signed_data = SignedData.getInstance(signed_data_content);
			return open(x509Mgr, signed_data);
		}
		catch (IllegalArgumentException e)
		{
			throw new CCX509InvalidSignatureFormatException("Неприпустимий формат підписаних даних.",
					e);
		}
	}

	/**
	 * Lets any ASN.1 object be opened; ContentInfo.getInstance converts it, and a wrong shape
	 * surfaces as IllegalArgumentException or ClassCastException, both reported as a format error.
	 */
	public static SignedDocumentImpl open(X509Manager x509Mgr, ASN1Encodable document)
		throws CCX509InvalidSignatureFormatException
	{
		try
		{
			// The checks on content type and content happen in the ContentInfo overload reached
			// from here.
			ContentInfo ci = ContentInfo.getInstance(document);
			return open(x509Mgr, ci);
		}
		catch (IllegalArgumentException | ClassCastException e)
		{
			throw new CCX509InvalidSignatureFormatException("Неприпустимий формат підписаних даних.",
					e);
		}
	}

	/**
	 * Parses the digest algorithms, certificates and revocation info here; the constructor then
	 * reads the encapsulated content and parses the signer infos.
	 */
	public static SignedDocumentImpl open(X509Manager x509Mgr, SignedData signed_data)
		throws CCX509InvalidSignatureFormatException
	{
		try
		{
			// Certificates are parsed before the document exists, so a bad certificate fails
			// opening before any SignerInfo is built.
			ArrayList<AlgorithmIdentifier> digest_algorithms = parse_digests(signed_data.getDigestAlgorithms());
			ArrayList<CCX509Certificate> certificates = parse_certificates(x509Mgr, signed_data.getCertificates());
			RevocationInfoChoices crls = parse_crls(signed_data.getCRLs());
			// The encapsulated ContentInfo is passed on whole; the constructor casts its content
			// to an OCTET STRING.
			ContentInfo content = signed_data.getEncapContentInfo();
			return new SignedDocumentImpl(x509Mgr, digest_algorithms, content, certificates, crls,
					signed_data.getSignerInfos());
		}
		catch (IllegalArgumentException e)
		{
			throw new CCX509InvalidSignatureFormatException("Неприпустимий формат підписаних даних.",
					e);
		}
	}

	/**
	 * Uses the plain data content type; embedded or detached depends only on whether encap_content
	 * is null.
	 */
	public static SignedDocumentImpl create(X509Manager x509Mgr, byte[] encap_content)
	{
		return create(x509Mgr, PKCSObjectIdentifiers.data, encap_content);
	}


	/**
	 * Создает новый электронный подписанный документ на базе PKCS#7/CMS.
	 */
	public static SignedDocumentImpl create (final X509Manager x509Mgr, 
			final ASN1ObjectIdentifier encap_content_type, final byte[] encap_content_data) 
	{
		// Null content creates a detached document whose encapsulated ContentInfo carries only the
		// type; signing then needs a stream or a digest function from the caller.
		final DEROctetString encap_content_ostr = null == encap_content_data 
				? null : new DEROctetString (encap_content_data);
		
		// The ContentInfo is built here only to feed the constructor, which takes the type and
		// octets back out of it.
		final ContentInfo encap_content_info = new ContentInfo 
			(encap_content_type, encap_content_ostr);
		
		final ArrayList<AlgorithmIdentifier> digest_algorithms = new ArrayList<AlgorithmIdentifier>();
		final ArrayList <CCX509Certificate> certificates = new ArrayList <CCX509Certificate>();
		
		// Revocation info starts as an empty container rather than null, in line with parse_crls,
		// so later additions need no null check.
		final RevocationInfoChoices crls = new RevocationInfoChoices();
						
		// The signers argument is null, so parse_signer_infos returns an empty list at once and
		// the declared format exception cannot arise from it; the catch rethrows it unchecked so
		// create needs no throws clause.
		try {
			return new SignedDocumentImpl (x509Mgr, 
				digest_algorithms, encap_content_info, certificates, crls, null);
		} catch (CCX509InvalidSignatureFormatException ex) {
			// The original exception is kept as the cause.
			throw new CCX509RuntimeException 
				("Неочікувана помилка: " + ex.getLocalizedMessage(), ex
			);
		}
	}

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
		// The volatile flag is written first; the fields set afterwards are ordinary writes.
		this.closed = false;
		// The encapsulated content must be absent or an OCTET STRING; any other content type fails
		// this cast with ClassCastException, which the open overloads do not translate into a
		// format exception.
		final ASN1OctetString encap_content_octets = 
			(ASN1OctetString)encap_content.getContent();
		this.x509Mgr = x509Mgr;
		
		this.digest_algorithms = digest_algorithms;
		// getOctets gives the content bytes, which become the embedded data that signing and
		// verification hash; null marks a detached document.
		this.encap_content_data = 
			(null == encap_content_octets) ? null : encap_content_octets.getOctets();
		this.encap_content_type = encap_content.getContentType();
		this.certificates = certificates;
		this.crls = crls;
		// Signer infos are parsed last, into inner SignerInfo objects bound to this instance
		// through the implicit outer reference.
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
		// Accepts 0 up to size minus 1; for example, with two signers index 2 and index -1 both
		// throw.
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
		// The view is read-only but backed by the live list, so algorithms added later by sign or
		// importSignerInfo appear in it.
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
		// Removes only the SignerInfo entry; digest algorithm ids and certificates added for that
		// signer remain in the document.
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
		// The algorithm OIDs are compared first, so different algorithms are unequal whatever
		// their parameters.
		final ASN1ObjectIdentifier rhAlgId = rh.getAlgorithm();
		// Example: two SHA-256 ids are equal here, and a GOST 34.311 id against a SHA-256 id
		// returns false at once.
		if (!lhAlgId.equals (rhAlgId)) { return false; }
		
		// Parameters are compared only once the OIDs agree; absent means null, while an explicit
		// ASN.1 NULL is a DERNull object.
		final DEREncodable lhParams = lh.getParameters();
		final DEREncodable rhParams = rh.getParameters();

		// Оба алгоритма без параметров.
		if (lhParams == null && rhParams == null) { return true; }

		// Для ГОСТ 34.311 отсутствующие параметры и параметры NULL считаются эквивалентными.
		if (lhAlgId.equals (CryptoOids.id_gost34311)) {
			// The exemption is tested on the left-hand OID only, which equals the right-hand one
			// at this point.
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
		
		// At this point both parameters are non-null. Example: for a non-GOST algorithm, absent
		// against explicit NULL returned false above, while NULL against NULL is equal here.
		if (!(lhParams.equals (rhParams))) { return false; }
		return true;
	}
	
	// Добавляет OID алгоритма хэш-функции, если эквивалентного еще нет в списке.
	protected void addDigestAlgId (final AlgorithmIdentifier new_alg_id) {
		// Linear scan with equalsAlgIds, so a GOST 34.311 id with NULL parameters is not added
		// next to one without parameters; the first form added is the one that stays, in order of
		// first appearance.
		for (final AlgorithmIdentifier algId : digest_algorithms) {
			if (this.equalsAlgIds (algId, new_alg_id)) { return; }
		}
		// The list is the one createSignedData turns into the digestAlgorithms SET.
		this.digest_algorithms.add (new_alg_id); 
	}
	
	// Базовая реализация метода для добавления сертификатов в поле SignedData.certificates.
	protected void baselineAddEmbeddedCertificate 
		(final Collection <? extends CCX509Certificate> certsToAdd)
	{
		// Merges through a HashSet, so certificates equal by equals appear once. The list is then
		// refilled in hash-set iteration order, so the previous order of embedded certificates is
		// not kept.
		final Set <CCX509Certificate> embeddedCerts = 
			new HashSet <CCX509Certificate> (certificates);
		embeddedCerts.addAll (certsToAdd);
		
		// The same list object is cleared and refilled rather than replaced, so views from
		// getEmbeddedSignerCertificates keep seeing it.
		certificates.clear();
		certificates.addAll (embeddedCerts);
	}
	
	// Добавляет ответы OCSP из результата проверки отзыва сертификатов 
	// в информацию об отзыве сертификатов.
	protected void baselineAddEmbeddedRevocationInfo 
		(final CertificateRevocationCheckResult revCheckResult) 
	throws CCX509OCSPException 
	{
	    // Every status in the result must carry an OCSP response. One without a response throws,
	    // and responses from statuses already processed remain in the document, because each is
	    // added as the loop reaches it.
	    final Collection <CCX509CertificateStatus> statusList = 
	    	revCheckResult.getStatusMap().values();
	    // The live container is used, so additions go straight into the document's crls.
	    final RevocationInfoChoices presentRevInfoChoices = getEmbeddedRevocationInfo();
	    
	    for (final CCX509CertificateStatus certStatus : statusList) {
	    	final BasicOcspResponse basicResp = certStatus.getOcspResponse();
	    	if (null == basicResp) {
			    throw new CCX509OCSPException ("Помилка у відповіді OCSP.");
	    	}
	 
	    	// No duplicate test is made here; any duplicate handling is whatever add provides.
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
		// The digest function receives the encoded list of requested algorithm ids and returns an
		// encoded list of DigestInfo values. This keeps hashing outside the document, so callers
		// can hash detached data themselves.
		final byte[] encodedDigestAlgIds = MessageDigestFunctionHelper.getEncodedAlgIds (digestAlgId);
		// The encoded id list holds only the one algorithm requested here.
		final byte[] encodedDigestInfoList = digestFunction.digest (encodedDigestAlgIds);
		
		Map <AlgorithmIdentifier, DigestInfo> digestInfos;
		try {
			// A malformed reply from the digest function becomes a signature exception, since
			// signing or verification cannot go on without a digest.
			digestInfos = MessageDigestFunctionHelper.parseDigestInfoList (encodedDigestInfoList);
		} catch (CCX509InvalidFormatException ex) {
			throw new CCX509SignatureException (ex);
		}
		// Exactly one DigestInfo is accepted; a function that returns none, or one digest per
		// several algorithms, fails here.
		if (digestInfos.size() != 1) {
			throw new CCX509SignatureException (
				"Неприпустима кількість повернутих значень геш-функції: " + digestInfos.size()
			);
		}
		
		DigestInfo digestInfo = digestInfos.get (digestAlgId);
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
		// The volatile read means a close on another thread is seen here; the check is made at the
		// start of a method, not held for its whole run.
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
		// force maps only to the duplicate-signers switch; every other option keeps the builder's
		// default.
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
		// Delegates to the digest-function overload, so signing from a stream and from an external
		// digest share one code path.
		final MessageDigestFunction digestFunction = new MessageDigestFunctionImpl (detached_data);
		return this.sign (digestFunction, options);
	}

    @Override
    public boolean sign(MessageDigestFunction digestFunction, SignatureCreateOptions options) throws CCX509CertificateNotValidException, IOException, CCX509NoActiveKeyException, CCX509CertificateLoadException, CCX509TimeStampException, CCX509SignatureException, CCX509UnsupportedAlgorithmException, CCX509OCSPException, IllegalArgumentException, CCX509InvalidSignatureFormatException {
        // Checked first, because the following steps read the manager and change signer_infos,
        // both of which close sets to null.
        assertClosed();

        CryptoConfig cryptoConfig = this.x509Mgr.getConfig().getCryptoConfig();
        KeyMediaProvider media_provider = this.x509Mgr.getKeyMedia();
        // The signing key is the one the key media currently reports as active for the SIGNATURE
        // key type; without one, nothing is changed and the exception is thrown.
        KeyIdentifier active_cert_key_id = media_provider.getActiveKeyId(KeyType.SIGNATURE);
        if (null == active_cert_key_id) {
            throw new CCX509NoActiveKeyException("Відсутній діючий особистий ключ електронного підпису.");
        }

        // A temporary certificate is also refused, with the same exception as a missing key.
        CCX509Certificate active_cert = media_provider.getCertificate(active_cert_key_id);
        // Both cases leave the document unchanged.
        if (null == active_cert || active_cert.isTemporary()) {
            throw new CCX509NoActiveKeyException("Відсутній діючий особистий ключ електронного підпису.");
        }

        X500Principal active_cert_issuer_dn = active_cert.getIssuerX500Principal();
        BigInteger active_cert_serial = active_cert.get_subject_serial_number();

        // Unless duplicates are allowed, an existing signer whose SignerIdentifier names the
        // active certificate makes the method return false without changing the document. Both
        // identifier forms are compared.
        if (!options.duplicateSignersEnabled()) {
            for (SignerInfo signer_info : this.signer_infos) {
                ply.bouncycastle.asn1.cms.SignerIdentifier signer_id = signer_info.getSID();
                // A tagged SignerIdentifier is the subjectKeyIdentifier choice, whose value is an
                // OCTET STRING of the key id; it is compared byte for byte with the active key id.
                if (signer_id.isTagged()) {
                    // The cast assumes the tagged choice holds an OCTET STRING, as that CMS choice
                    // does.
                    byte[] key_id = ((ASN1OctetString) signer_id.getId()).getOctets();
                    if (Arrays.equals(active_cert_key_id.getBytes(), key_id)) {
                        return false;
                    }
                } else {
                    try {
                        IssuerAndSerialNumber serial = IssuerAndSerialNumber.getInstance(signer_id.getId());
                        // getPositiveValue reads the serial as unsigned, so a certificate whose
                        // serial encoding starts with 0x80 compares as 128, not -128, and still
                        // matches the active certificate's serial.
                        if (!serial.getSerialNumber().getPositiveValue().equals(active_cert_serial)) {
                            continue;
                        }

                        // The issuer is rebuilt from its DER encoding and compared with the
                        // library's X500Principal comparator rather than by byte equality of the
                        // encodings.
                        X500Principal issuer = new X500Principal(serial.getName().getDEREncoded());
                        if (!X509NameUtils.getX500PrincipalComparator().equals(issuer, active_cert_issuer_dn)) {
                            continue;
                        }

                        // Reached only when both the serial and the issuer match.
                        return false;
                    } catch (IllegalArgumentException e) {
                        // identifier of another form: not compared
                    }
                }
            }
        }

        // Signed attributes go into the signature; unsigned ones are filled later by timestamps or
        // embedding and are not covered by it.
        X509AttributeSet authAttributes = new X509AttributeSet();
        X509AttributeSet unauthAttributes = new X509AttributeSet();
        String proposedDigestAlgOidStr = options.getDigestAlgorithm();
        // selectSigAlgorithm picks the signature algorithm OID for the certificate's key and a
        // digest algorithm id, taking the proposed digest OID from the options into account. That
        // digest is the one the content is hashed with and the one written into
        // SignerInfo.digestAlgorithm.
        Pair<ASN1ObjectIdentifier, AlgorithmIdentifier> sigAlgPair = SigHelper.selectSigAlgorithm(cryptoConfig, active_cert, proposedDigestAlgOidStr);
        ASN1ObjectIdentifier sigAlgOid = sigAlgPair.getLeft();
        AlgorithmIdentifier digestAlgId = sigAlgPair.getRight();
        // The content digest is computed before any attribute is built, because both the
        // message-digest attribute and the optional content timestamp need it.
        DigestInfo contentDigest = calculateMessageDigestFunction(digestAlgId, digestFunction);
        // The content timestamp covers the content digest and goes into the signed attributes, so
        // the signature also covers the timestamp token.
        if (options.contentTimestampEnabled()) {
            try {
                Collection<? extends String> serverList = options.getTimestampOptions().getTSAServers();
                CCX509Certificate useTSAServersFromThisCert = null;
                boolean defaultUseTSAFromSigningCertificate = this.x509Mgr.getConfig().getTsaUseServersFromCertificate();
                // The option falls back to the configured default. When it resolves to true, the
                // TSA servers listed in the signer certificate are added to the servers given in
                // the options.
                if (options.getTimestampOptions().getUseTSAFromSigningCertificate().asBoolean(defaultUseTSAFromSigningCertificate)) {
                    useTSAServersFromThisCert = active_cert;
                }

                // The manager builds the request options from both server sources; the timestamp
                // is then requested over the DigestInfo computed above.
                TimestampRequestOptions tsaRequestOptions = this.x509Mgr.createTSARequestOptions(serverList, useTSAServersFromThisCert);
                TimestampImpl contentTimestamp = this.x509Mgr.createTimestamp(tsaRequestOptions, contentDigest);
                // Stored under the contentTimestamp attribute, which getContentTimestamps reads
                // back from the signed attributes.
                authAttributes.add(new X509Attribute(PKCSObjectIdentifiers.id_aa_ets_contentTimestamp, contentTimestamp));
            } catch (CCX509TimeStampException e) {
                // The message gains context; the original timestamp exception is kept as the
                // cause.
                throw new CCX509TimeStampException(String.format("Помилка отримання позначки часу підписуваних даних: %s", e.getLocalizedMessage()), e);
            }
        }

        // message-digest holds only the digest bytes, without the algorithm, which is stored
        // separately in the SignerInfo. verifyWithResult compares a fresh content digest with
        // these bytes.
        authAttributes.add(new X509Attribute(PKCSObjectIdentifiers.pkcs_9_at_messageDigest, new DEROctetString(contentDigest.getDigest())));
        authAttributes.add(new X509Attribute(PKCSObjectIdentifiers.pkcs_9_at_contentType, this.encap_content_type));
        // The content-type value is the document's encapsulated type; both verification paths
        // later require the two to be equal, except for counter-signatures.
        authAttributes.add(new X509Attribute(DSTUObjectIdentifiers.pkcs7_ccx509_version, new DERPrintableString(Version.getVersion())));
        // signingCertificateV2 carries a single ESSCertIDv2 for the active certificate;
        // verification loads the signer certificate and compares its hash with entry 0.
        ESSCertIDv2[] ess_cert_id = new ESSCertIDv2[1];
        ess_cert_id[0] = active_cert.get_ESSCertIDv2(cryptoConfig);
        SigningCertificateV2 signing_cert_v2 = new SigningCertificateV2(ess_cert_id);
        authAttributes.add(new X509Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, signing_cert_v2));
        // signingTime is left out for PAdES-conformant signatures. Verification reads the
        // attribute only when the options allow untrusted times and the signature is not marked
        // PAdES-compatible.
        if( !options.getCreatePAdESConformantSignature()) {
            Time now = new Time(new Date());
            authAttributes.add(new X509Attribute(PKCSObjectIdentifiers.pkcs_9_at_signingTime, now));
        }
        // The attributes are encoded once here and exactly these bytes are signed. Verification
        // rebuilds the same bytes from authAttributes, so the set must not change after signing;
        // otherwise the signature no longer verifies.
        DERTaggedObject tagged_authenticated_attributes = new DERTaggedObject(false, 0, authAttributes);
        byte[] data_to_be_signed = tagged_authenticated_attributes.getDEREncoded();
        // signed attributes are signed with the SET OF tag instead of the implicit [0] tag
        data_to_be_signed[0] = 49;

        // The private key stays in the key media; only the bytes to be signed go in, and the
        // signature value comes out.
        SignatureProvider sign_provider = media_provider.initSignActiveKey(sigAlgOid);
        sign_provider.update(data_to_be_signed);
        byte[] sigBytes = sign_provider.sign();

        DEROctetString signature;
        // For DSTU 4145 the provider returns a DER-encoded OCTET STRING, which is parsed so that
        // the signature field is that string itself. Output that is not an OCTET STRING fails the
        // cast and is reported as a signature exception.
        if (JCEHelper.isDSTU4145AlgOid(sigAlgOid)) {
            try {
                // Both parse errors and cast failures land in the catch below.
                signature = (DEROctetString) DEROctetString.fromByteArray(sigBytes);
            } catch (Exception e) {
                throw new CCX509SignatureException("Помилка у форматі виробленого електронного підпису: " + e.getLocalizedMessage(), e);
            }
        } else {
            signature = new DEROctetString(sigBytes);
        }


        // The signature algorithm id is written without parameters.
        AlgorithmIdentifier sigAlgId = new AlgorithmIdentifier(sigAlgOid);
        // New signers always use the issuerAndSerialNumber form of SignerIdentifier, built from
        // the certificate's issuer name and the serial the certificate reports.
        IssuerAndSerialNumber issuer_and_serial_number = new IssuerAndSerialNumber(X500Name.getInstance(active_cert.getCertificate().getIssuer()), active_cert_serial);
        ply.bouncycastle.asn1.cms.SignerIdentifier sid = new ply.bouncycastle.asn1.cms.SignerIdentifier(issuer_and_serial_number);
        ASN1Set authAttributeSet = authAttributes.toASN1Set();
        // An empty unsigned set is passed as null so the optional field is left out of the
        // encoding rather than written as an empty SET.
        ASN1Set unauthAttributeSet = unauthAttributes.isEmpty() ? null : unauthAttributes.toASN1Set();
        SignerInfo signer_info = new SignerInfo(sid, digestAlgId, authAttributeSet, sigAlgId, signature, unauthAttributeSet);
        // The signer is registered in the document before timestamps, validation and embedding; if
        // any later step throws, the new signer stays in signer_infos without those additions.
        this.addDigestAlgId(digestAlgId);
        this.signer_infos.add(signer_info);
        // The signature timestamp covers the signature value, so it can only be requested once the
        // signer exists; it goes into the unsigned attributes.
        if (options.signatureTimestampEnabled()) {
            signer_info.addSignatureTimestamp(options, active_cert);
        }

        // Three branches: LEVEL_UNKNOWN keeps the per-signer CAdES attributes, levels from B_LT
        // upwards collect long-term data into the document, and lower baseline levels embed the
        // certification path's certificates at document level.
        SignatureLevel sigLevel = options.getSigLevel();
        if (sigLevel == SignatureLevel.LEVEL_UNKNOWN) {
            // The path for the active key is built with the builder's own parameters; no embedded
            // pool is set up for it here.
            CertificateSelector selector = new CertificateSelector(active_cert_key_id);
            CertificationPathBuilder pathBuilder = this.x509Mgr.getCertPathBuilder();
            CertificationPath activeCertPath = pathBuilder.buildPath(selector);
            CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.SIGN_CREATE;
            CertificationPathValidator certPathValidator = this.x509Mgr.getCertPathValidator(op);
            boolean skipCertPathValidation = options.getSkipCertPathValidation();
            // Embedding revocation info forces validation even when skipping was requested, with
            // full revocation checking over the whole path and no OCSP cache. The validator's
            // result then holds fresh OCSP responses for the non-root certificates, which
            // setRevocationInfo needs.
            if (options.getEmbedRevocationInfo()) {
                skipCertPathValidation = false;
                CertificationPathValidatorParameters validatorParams = certPathValidator.getParameters();
                validatorParams.setSkipRevocationCheck(false);
                CertificateRevocationCheckerParameters revParams = validatorParams.getRevocationCheckerParams();
                // Preferring CRLs, checking only the end entity and soft failure are all removed,
                // so a certificate without a usable OCSP answer fails validation here instead of
                // later.
                revParams.removeOptions(CertificateRevocationCheckerParameters.Option.PREFER_CRLS, CertificateRevocationCheckerParameters.Option.ONLY_END_ENTITY, CertificateRevocationCheckerParameters.Option.SOFT_FAIL);
                // Responses from the cache are not used, so only responses fetched for this
                // signing go into the signature.
                revParams.setOption(CertificateRevocationCheckerParameters.Option.NO_OCSP_CACHE);
                validatorParams.setRevocationCheckerParams(revParams);
            }

            // When validation runs, validate throws on an invalid path; the signer added above
            // then remains in the document.
            if (!skipCertPathValidation) {
                certPathValidator.validate(op, activeCertPath);
            }

            CCX509Config config = this.x509Mgr.getConfig();
            SignatureCreateOptions.Quirks quirks = options.getQuirks();
            // The quirks setting from the options is resolved against the configuration, giving
            // the effective choice of certificate-reference format.
            boolean enableCACertRefsIITQuirks = quirks.getCaCertRefsIITQuirksEffectiveValue(config);
            SignatureCreateOptions.EmbedOption embedOptions = options.getEmbedCertificates();
            // NONE embeds nothing; the other options choose independently whether the signer
            // certificate, the CA references and the CA certificate values go in.
            if (embedOptions != SignatureCreateOptions.EmbedOption.NONE) {
                if (embedOptions.embedSignerCert()) {
                    this.embedSignerCertificate(active_cert);
                }

                // CA references come from the path built above, in its order.
                if (embedOptions.embedCACertRefs()) {
                    boolean embedCACertValues = embedOptions.embedCACertValues();
                    // setCACertificates writes the certificateRefs attribute and, when
                    // embedCACertValues is true, certValues as well.
                    signer_info.setCACertificates(enableCACertRefsIITQuirks, activeCertPath, embedCACertValues);
                }
            }

            if (options.getEmbedRevocationInfo()) {
                // Revocation results come from the validation above; the forced validation at the
                // start of this branch makes sure it ran.
                CertificateRevocationCheckResult revInfo = certPathValidator.getRevocationCheckResult();
                if (options.getSigLevel() != SignatureLevel.LEVEL_UNKNOWN) {
                    this.baselineAddEmbeddedRevocationInfo(revInfo);
                } else {
                    // setRevocationInfo pairs the ordered certificate references (signer first,
                    // then the CA refs from the step above) with OCSP responses and writes
                    // revocationRefs and revocationValues.
                    signer_info.setRevocationInfo(quirks, activeCertPath, revInfo);
                }
            }
        } else if (sigLevel.compareTo(SignatureLevel.LEVEL_B_LT) >= 0) {
            // The VRI is collected from the new signer info; updateLongTermInfo merges its
            // certificates and OCSP responses into the document-level sets rather than into signer
            // attributes.
            ValidationRelatedInfo sigVri = CMSCertificateAndRevocationInfoCollector.createVri(signer_info);
            // Because the data goes to the document, other signers in the same document can use it
            // as well.
            this.updateLongTermInfo(sigVri);
            // LTA additionally gets an archive timestamp from the TSA servers in the options, with
            // the server certificate requested.
            if (sigLevel == SignatureLevel.LEVEL_B_LTA) {
                SignatureCreateOptions.TimestampOptions tsOptions = options.getTimestampOptions();
                TimestampRequestOptions tsReqOptions = TimestampRequestOptions.getBuilder().addServerList(tsOptions.getTSAServers()).enableRequestServerCertificate(true).build();
                // The true argument makes addArchiveTimeStamp run baselineAddValidationInfo again
                // before stamping, so the archive stamp covers the latest validation data.
                signer_info.addArchiveTimeStamp(tsReqOptions, true);
            }
        } else {
            // Baseline levels below B_LT build and, unless skipping is requested, validate the
            // path, then embed all of its certificates at document level.
            CertificateSelector selector = new CertificateSelector(active_cert_key_id);
            CertificationPathBuilder pathBuilder = this.x509Mgr.getCertPathBuilder();
            CertificationPath activeCertPath = pathBuilder.buildPath(selector);
            CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.SIGN_CREATE;
            CertificationPathValidator certPathValidator = this.x509Mgr.getCertPathValidator(op);
            boolean skipCertPathValidation = options.getSkipCertPathValidation();
            if (!skipCertPathValidation) {
                certPathValidator.validate(op, activeCertPath);
            }

            // The merge goes through a HashSet, so certificates already embedded are not repeated.
            this.baselineAddEmbeddedCertificate(activeCertPath.getCertificates());
        }

        // true means a new signer was added; false is returned only from the duplicate check
        // above.
        return true;
    }

    /**
     * Appends to the document the VRI certificates not yet embedded, keeping the existing list
     * order and then the VRI order. OCSP responses are all handed to crls.add.
     */
    public void updateLongTermInfo(ValidationRelatedInfo vri) {
        Set<CCX509Certificate> certsToEmbed = new LinkedHashSet<>();
        Set<CCX509Certificate> sdocCerts = new LinkedHashSet<>(this.certificates);

        // Membership is tested against a copy taken before the loop, and the LinkedHashSet also
        // drops repeats within the VRI itself.
        for (CCX509Certificate cert : vri.getCertificates()) {
            if (!sdocCerts.contains(cert)) {
                certsToEmbed.add(cert);
            }
        }

        // Appending to the existing list leaves earlier certificates in place and in order.
        this.certificates.addAll(certsToEmbed);
        Collection<? extends BasicOcspResponse> ocspRespList = vri.getOcspResponses();
        // Each response goes to crls.add without a check here; any duplicate handling is the
        // container's.
        ocspRespList.forEach((resp) -> {
            this.crls.add(resp);
        });
    }

    @Override
    public boolean sign(boolean force) throws CCX509CertificateNotValidException, CCX509NoActiveKeyException, CCX509CertificateLoadException, CCX509SignatureException, CCX509InvalidSignatureFormatException, CCX509TimeStampException, CCX509UnsupportedAlgorithmException, CCX509OCSPException, IllegalArgumentException {
        this.assertClosed();
        // The no-stream overloads sign the embedded content; a detached document has nothing to
        // hash, so the argument form is refused.
        if (this.encap_content_data == null) {
            throw new IllegalArgumentException("Документ було створено з відкріпленими підпісуваними даними.");
        } else {
            ByteArrayInputStream is = new ByteArrayInputStream(this.encap_content_data);

            try {
                return this.sign(is, force);
            } catch (IOException e) {
                // An in-memory stream does not fail on read, so the IOException is wrapped as an
                // internal signature error.
                throw new CCX509SignatureException("Внутрішня помилка.", e);
            }
        }
    }

    @Override
    public boolean sign(SignatureCreateOptions options) throws CCX509SignatureException, CCX509CertificateNotValidException, CCX509NoActiveKeyException, CCX509CertificateLoadException, CCX509InvalidSignatureFormatException, CCX509TimeStampException, CCX509UnsupportedAlgorithmException, CCX509OCSPException, IllegalArgumentException {
        this.assertClosed();
        // Same rule as sign(boolean): only documents with embedded content can be signed without
        // external data.
        if (this.encap_content_data == null) {
            throw new IllegalArgumentException("Документ було створено з відкріпленими підпісуваними даними.");
        } else {
            ByteArrayInputStream is = new ByteArrayInputStream(this.encap_content_data);

            try {
                return this.sign(is, options);
            } catch (IOException e) {
                throw new CCX509SignatureException("Внутрішня помилка: " + e.getLocalizedMessage(), e);
            }
        }
    }

    @Override
    public boolean importSignerInfo(CCX509SignerInfo signerInfo) {
        // Copies a SignerInfo from any document into this one. The cast throws ClassCastException
        // for other CCX509SignerInfo implementations.
        this.assertClosed();
        SignerInfo siNew = (SignerInfo) signerInfo;
        // getDEREncoded goes through toASN1Object and getSignerInfo, so the source's pending
        // attribute edits are part of the bytes that are compared and copied.
        byte[] siNewBytes = siNew.getDEREncoded();

        // A signer is a duplicate only when its DER encoding matches byte for byte; the same key
        // signing again with a different time is imported.
        for (SignerInfo si : this.signer_infos) {
            byte[] siBytes = si.getDEREncoded();
            if (Arrays.equals(siNewBytes, siBytes)) {
                return false;
            }
        }

        // The certificate is looked up in the source signer's own document and embedded here when
        // no certificate with its subject key id is present yet.
        CCX509Certificate signerCert = siNew.getEmbeddedSignerCertificate();
        if (null != signerCert) {
            this.embedSignerCertificate(signerCert);
        }

        try {
            // Re-parsing the encoding gives an independent copy bound to this document, with
            // attribute sets that are not shared with the source.
            try (ASN1InputStream ais = new ASN1InputStream(siNewBytes)) {
                DERObject derObj = ais.readObject();
                ply.bouncycastle.asn1.cms.SignerInfo siTemp = ply.bouncycastle.asn1.cms.SignerInfo.getInstance(derObj);
                // The clone gets fresh attribute sets and a zero modification count.
                SignerInfo siClone = new SignerInfo(siTemp);
                this.signer_infos.add(siClone);
                // The copy's digest algorithm joins the document's list unless an equivalent id is
                // already there.
                this.addDigestAlgId(siClone.getDigestAlgorithm());
                return true;
            }
        } catch (Exception e) {
            DebugHelper.println("addSignerInfo: error cloning SignerInfo: " + e.toString());
            DebugHelper.println(e);
            return false;
        }
    }


    /**
     * Returns the values of the first attribute of the given type, or null when the set is absent
     * or has no such attribute.
     */
    protected ASN1Set get_attribute_values(ASN1Set attributes, ASN1ObjectIdentifier oid) {
        if (null == attributes)
            return null;
        Enumeration en = attributes.getObjects();
        while (en.hasMoreElements()) {
            Attribute attr = Attribute.getInstance(en.nextElement());
            if (attr.getAttrType().equals(oid)) {
                return attr.getAttrValues();
            }
        }
        return null;
    }

    protected DEREncodable get_attribute_value(ASN1Set attributes, ASN1ObjectIdentifier oid) {
        // Only the first value is returned; an attribute that is present but has no values counts
        // as absent.
        ASN1Set values = get_attribute_values(attributes, oid);
        if (null == values || values.size() == 0)
            return null;
        return values.getObjectAt(0);
    }

    @Override
    public boolean verify_signature(int signer_info_index, InputStream detached_data)
            throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotValidException,
            CCX509SignatureException, IOException, CCX509TimeStampException, CCX509OCSPException, IllegalArgumentException,
            CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException {
        assertClosed();
        // Example: with one signer only index 0 is accepted; any other index throws
        // IllegalArgumentException.
        if (signer_info_index >= 0 && signer_info_index < signer_infos.size()) {
            SignerInfo signer_info = signer_infos.get(signer_info_index);
            return verify_signature(signer_info, detached_data);
        }
        throw new IllegalArgumentException("Неприпустиме значення індексу електронного підпису: " + signer_info_index);
    }

    @Override
    public boolean verify_signature(int signer_info_index)
            throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotValidException,
            CCX509SignatureException, CCX509TimeStampException, CCX509OCSPException, IllegalArgumentException, CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException {
        assertClosed();
        if (signer_info_index >= 0 && signer_info_index < signer_infos.size()) {
            SignerInfo signer_info = signer_infos.get(signer_info_index);
            return verify_signature(signer_info);
        }
        throw new IllegalArgumentException("Неприпустиме значення індексу електронного підпису: " + signer_info_index);
    }

    @Override
    public boolean verify_signature(CCX509SignerInfo signer_info_to_verify)
            throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotValidException,
            CCX509SignatureException, CCX509TimeStampException, CCX509OCSPException, IllegalArgumentException, CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException {
        // Verifies against the embedded content; a detached document needs the stream overload.
        assertClosed();
        if (encap_content_data == null)
            throw new IllegalStateException("Документ було створено з відкрипленими підписуваними даними.");
        ByteArrayInputStream is = new ByteArrayInputStream(encap_content_data);
        try {
            return verify_signature(signer_info_to_verify, is);
        } catch (IOException e) {
            throw new CCX509SignatureException("Внутрішня помилка.", e);
        }
    }

    @Override
    public boolean verify_signature(CCX509SignerInfo signer_info_to_verify, InputStream detached_data)
            throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotValidException,
            CCX509SignatureException, IOException, CCX509TimeStampException, CCX509OCSPException, IllegalArgumentException,
            CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException {

        assertClosed();
        // Only this class's inner SignerInfo can be verified, since verification needs the
        // document's certificates and content.
        if (!(signer_info_to_verify instanceof SignerInfo))
            throw new IllegalArgumentException("Неприпустий тип signer_info_to_verify: " + signer_info_to_verify.getClass().getName());
        SignerInfo signer_info = (SignerInfo) signer_info_to_verify;
        // List.contains uses equals, which ASN1Encodable bases on the encoded form.
        if (!signer_infos.contains(signer_info))
            throw new IllegalArgumentException("Електронний підпис не відноситься до цього документу.");

        // Default verify options are used; callers that need other options use SignerInfo.verify
        // directly.
        SignatureVerifyOptions options = SignatureVerifyOptions.getDefaults();

        return signer_info.verify(options, detached_data);
    }

    protected SignerInfo checkSignerInfoValidity(CCX509SignerInfo signer_info) {
        // Shared guard for methods that take a signer from the caller: the same type and
        // membership rules as verify_signature.
        if (!(signer_info instanceof SignerInfo))
            throw new IllegalArgumentException("Неприпустимий тип signer_info_to_verify: " + signer_info.getClass().getName());
        SignerInfo si = (SignerInfo) signer_info;
        if (!signer_infos.contains(si))
            throw new IllegalArgumentException("Електронний підпис не відноситься до цього документу.");
        return si;
    }

    protected boolean embedSignerCertificate(CCX509Certificate signerCert) {
        boolean modified = false;
        KeyIdentifier signer_certificate_key_id = signerCert.getSubjectKeyId();
        boolean certificate_present_in_list = false;
        // Duplicate detection is by subject key identifier only, so a second certificate for the
        // same key is not added even if it differs otherwise.
        for (CCX509Certificate cert : certificates) {
            if (cert.getSubjectKeyId().equals(signer_certificate_key_id)) {
                certificate_present_in_list = true;
                break;
            }
        }
        // Returns true only when the certificate was appended.
        if (!certificate_present_in_list) {
            certificates.add(signerCert);
            modified = true;
        }
        return modified;
    }

    /**
     * Вставляє сертифікати вказаного підпису.
     */
    @Override
    public boolean embedCertificates(int sign_index, boolean embed_ca_certificates, boolean embed_complete_ca_certificates)
            throws CCX509CertificateLoadException, CCX509InvalidSignatureFormatException, IllegalArgumentException {
        // Example: with three signers indices 0 to 2 are accepted; any other throws.
        if (sign_index >= 0 && sign_index < signer_infos.size()) {
            SignerInfo signer_info = signer_infos.get(sign_index);
            return embedCertificates(signer_info, embed_ca_certificates, embed_complete_ca_certificates);
        }
        throw new IllegalArgumentException("Неприпустиме значення індексу електронного підпису: " + sign_index);
    }

    /**
     * Вставляє сертифікати вказаного підпису.
     */
    @Override
    public boolean embedCertificates(CCX509SignerInfo signer_info, boolean embed_ca_certificates, boolean embed_complete_ca_certificates)
            throws CCX509CertificateLoadException, CCX509InvalidSignatureFormatException, IllegalArgumentException {

        boolean modified = false;
        // The signer's path is built with default options, using embedded certificates, and its
        // end certificate is embedded at document level.
        SignerInfo si = checkSignerInfoValidity(signer_info);
        CertificationPath certPath = si.getSignerCertPath();
        CCX509Certificate signer_certificate = certPath.getUserCert();
        modified = embedSignerCertificate(signer_certificate);
        if (embed_ca_certificates) {
            // The quirks setting comes from the configuration with false as default, not from
            // signing options.
            boolean caCertRefsIITQuirksEnabled = x509Mgr.getConfig().getCACertRefsIITQuirks().asBoolean(false);
            si.setCACertificates(caCertRefsIITQuirksEnabled, certPath, embed_complete_ca_certificates);
            // The result is true whenever CA certificates were requested, since setCACertificates
            // always rewrites the references.
            modified = true;
        }
        return modified;
    }

    /**
     * Повертає DER-кодоване представлення документу.
     *
     * @return DER-кодоване представлення документу.
     */
    @Override
    public byte[] get_encoded() {
        // Every call encodes the current state again, so edits made after an earlier call appear
        // in the next result.
        assertClosed();
        return this.toASN1Object().getDEREncoded();
    }

    public SignedData createSignedData() {
        // Digest algorithms go into the SET in list order; DER encoding of the SET decides the
        // final byte order.
        AlgorithmIdentifier[] digests_array = new AlgorithmIdentifier[this.digest_algorithms.size()];
        digests_array = this.digest_algorithms.toArray(digests_array);
        DERSet digest_algorithms = new DERSet(digests_array);

        DERSet certificates = null;
        // An empty list leaves the optional certificates field out; for example a new document
        // with no embedded certificates encodes without that field instead of an empty SET.
        if (this.certificates.size() > 0) {
            DSTUCertificate[] certificate_array = new DSTUCertificate[this.certificates.size()];
            for (int index = 0; index < certificate_array.length; index++)
                certificate_array[index] = this.certificates.get(index).getCertificate();
            certificates = new DERSet(certificate_array);
        }

        DERSet crlsSet = null;
        // Revocation info is left out when empty, in the same way as certificates.
        if (crls != null && !crls.getRevInfo().isEmpty())
            crlsSet = (DERSet) crls.toASN1Object();

        ply.bouncycastle.asn1.cms.SignerInfo[] signerInfoArray = new ply.bouncycastle.asn1.cms.SignerInfo[signer_infos.size()];
        int index = 0;
        // getSignerInfo rebuilds a signer whose attributes changed, so pending edits reach the
        // encoding.
        for (SignerInfo si : signer_infos) {
            signerInfoArray[index++] = si.getSignerInfo();
        }
        DERSet signerInfosSet = new DERSet(signerInfoArray);

        ContentInfo encap_content_info;
        // A detached document writes its ContentInfo with the type only.
        if (encap_content_data == null)
            encap_content_info = new ContentInfo(encap_content_type, null);
        else
            encap_content_info = new ContentInfo(encap_content_type, new DEROctetString(encap_content_data));

        SignedData signed_data = new SignedData(
                digest_algorithms, encap_content_info, certificates, crlsSet, signerInfosSet
        );
        return signed_data;
    }

    public ContentInformation getSignedContentInfo() {
        assertClosed();
        // The SignedData is encoded into a standalone ContentInformation with the signedData type
        // OID.
        byte[] encodedSignedData = createSignedData().getDEREncoded();
        return new ContentInformation(PKCSObjectIdentifiers.signedData.getId(), encodedSignedData);
    }

    public ContentInfo toContentInfo() {
        assertClosed();
        SignedData signed_data = createSignedData();
        // The same builder as getSignedContentInfo, kept as an ASN.1 object rather than bytes.
        ContentInfo content = new ContentInfo(PKCSObjectIdentifiers.signedData, signed_data);
        return content;
    }

    @Override
    public DERObject toASN1Object() {
        // ASN1Encodable encoding and equality of the document both go through here, so they
        // reflect the current state and throw after close.
        ContentInfo content = toContentInfo();
        DERObject obj = content.toASN1Object();
        return obj;
    }

    /**
     * Повертає колекцію сертифікатів, що міститься в документі. Колекція сертифікатів, що повертається є
     * незмінюваною.
     *
     * @return колекція сертифікатів X.509, що містяться в цьому документі.
     */
    @Override
    public Collection<? extends CCX509Certificate> getEmbeddedSignerCertificates() {
        assertClosed();
        // The view is read-only but backed by the live list, so later embedding and removals show
        // through.
        return Collections.unmodifiableCollection(certificates);
    }

//----------------------------------------------------------------------------------------------

    /**
     * Клас, що являє загальний інтефейс для доступу та обробки структури електронного підпису вмісту конверту. За
     * суттю, є оболонкою {@link ply.bouncycastle.asn1.cms.SignerInfo}.
     * An inner class, so each signer shares the enclosing document's manager and closed state.
     * Attribute edits are held in the attribute sets and are reflected in the encoded SignerInfo
     * only through getSignerInfo().
     */
    public class SignerInfo extends ASN1Encodable implements CCX509SignerInfo {

        /**
         * The library structure behind this signer. After attribute edits it can lag behind
         * authAttributes and unauthAttributes until getSignerInfo rebuilds it.
         */
        protected ply.bouncycastle.asn1.cms.SignerInfo signerInfo;
        /*
         * Список сертифікатів ЦСК підпису.
         * Сертифікати ЦСК, вбудовані в підпис.
         */
        protected Set<? extends CCX509Certificate> caCertList;
        /*
         * Атрибути підпису.
         */
        protected X509AttributeSet authAttributes;
        /**
         * Атрибути непідписуваної частини.
         */
        protected X509AttributeSet unauthAttributes;
        /*
         * Список контр-підписів.
         */
        protected ArrayList<CounterSignerInfo> counterSigners;
        /**
         * True for signers parsed from a counter-signature attribute; the content-type check in
         * verification is skipped for them.
         */
        protected final boolean counterSignature;

        /**
         * Greater than zero means the attribute sets changed since signerInfo was last rebuilt;
         * getSignerInfo then rebuilds it and resets the count.
         */
        protected int modificationCount;

        /**
         * Any code that edits the attribute sets directly has to call this, or the edits never
         * reach the encoding.
         */
        public void setModified() {
            modificationCount++;
        }

        /**
         * The enclosing document, which supplies certificates, revocation info, content and the
         * manager.
         */
        public SignedDocumentImpl getSdoc() {
            return SignedDocumentImpl.this;
        }

        public X509AttributeSet getUnauthAttributes() {
            return unauthAttributes;
        }

        /**
         * Builds the library structure from the parts and mirrors the attribute SETs into editable
         * attribute sets; the count starts at zero because both already hold the same attributes.
         */
        public SignerInfo(
                ply.bouncycastle.asn1.cms.SignerIdentifier sid, AlgorithmIdentifier digAlgorithm, ASN1Set authenticatedAttributes, AlgorithmIdentifier digEncryptionAlgorithm,
                ASN1OctetString encryptedDigest, ASN1Set unauthenticatedAttributes
        ) {
            signerInfo = new ply.bouncycastle.asn1.cms.SignerInfo(sid, digAlgorithm, authenticatedAttributes, digEncryptionAlgorithm, encryptedDigest, unauthenticatedAttributes);
            // A null SET becomes an empty attribute set, so code that reads attributes needs no
            // null check.
            if (authenticatedAttributes != null) {
                authAttributes = X509AttributeSet.getInstance(authenticatedAttributes);
            } else {
                authAttributes = new X509AttributeSet();
            }
            if (unauthenticatedAttributes != null) {
                unauthAttributes = X509AttributeSet.getInstance(unauthenticatedAttributes);
            } else {
                unauthAttributes = new X509AttributeSet();
            }
            modificationCount = 0;
            counterSignature = false;
        }

        public SignerInfo(ply.bouncycastle.asn1.cms.SignerInfo signerInfo) {
            this(signerInfo, false);
        }

        /**
         * Wraps an existing library structure; the attribute sets are derived from it and the
         * count starts at zero.
         */
        public SignerInfo(ply.bouncycastle.asn1.cms.SignerInfo signerInfo, boolean counterSignature) {
            this.signerInfo = signerInfo;
            ASN1Set authenticatedAttributes = signerInfo.getAuthenticatedAttributes();
            ASN1Set unauthenticatedAttributes = signerInfo.getUnauthenticatedAttributes();
            if (authenticatedAttributes != null) {
                authAttributes = X509AttributeSet.getInstance(authenticatedAttributes);
            } else {
                authAttributes = new X509AttributeSet();
            }
            if (unauthenticatedAttributes != null) {
                unauthAttributes = X509AttributeSet.getInstance(unauthenticatedAttributes);
            } else {
                unauthAttributes = new X509AttributeSet();
            }
            modificationCount = 0;
            this.counterSignature = counterSignature;
        }

        /**
         * The SEQUENCE form is what counter-signature values and parsed documents supply.
         */
        public SignerInfo(ASN1Sequence seq, boolean counterSignature) {
            this(ply.bouncycastle.asn1.cms.SignerInfo.getInstance(seq), counterSignature);
        }

        public SignerInfo(ASN1Sequence seq) {
            this(ply.bouncycastle.asn1.cms.SignerInfo.getInstance(seq));
            modificationCount = 0;
        }

        /**
         * Replaces the wrapped structure and rebuilds both attribute sets from it, so pending
         * attribute edits are discarded.
         */
        public void set(ply.bouncycastle.asn1.cms.SignerInfo signerInfo) {
            SignedDocumentImpl.this.assertClosed();
            this.signerInfo = signerInfo;
            ASN1Set authenticatedAttributes = signerInfo.getAuthenticatedAttributes();
            ASN1Set unauthenticatedAttributes = signerInfo.getUnauthenticatedAttributes();
            if (authenticatedAttributes != null) {
                authAttributes = X509AttributeSet.getInstance(authenticatedAttributes);
            } else {
                authAttributes = new X509AttributeSet();
            }
            if (unauthenticatedAttributes != null) {
                unauthAttributes = X509AttributeSet.getInstance(unauthenticatedAttributes);
            } else {
                unauthAttributes = new X509AttributeSet();
            }
            modificationCount = 0;
        }

        /**
         * The live set is returned; changes made through it reach the encoding only after
         * setModified.
         */
        public X509AttributeSet getSignedAttributes() {
            return authAttributes;
        }

        /**
         * Same rule as for the signed attributes: edit, then call setModified.
         */
        public X509AttributeSet getUnsignedAttributes() {
            return unauthAttributes;
        }

        /**
         * Reads the enclosing document's field on each call, so it returns null once the document
         * is detached or closed.
         */
        protected byte[] getEncapContentData() {
            return SignedDocumentImpl.this.encap_content_data;
        }

        /**
         * Same lookup as the document-level helper: first attribute of the type, or null.
         */
        protected ASN1Set get_attribute_values(ASN1Set attributes, ASN1ObjectIdentifier oid) {
            if (null == attributes)
                return null;
            Enumeration en = attributes.getObjects();
            while (en.hasMoreElements()) {
                Attribute attr = Attribute.getInstance(en.nextElement());
                if (attr.getAttrType().equals(oid)) {
                    return attr.getAttrValues();
                }
            }
            return null;
        }

        protected DEREncodable get_attribute_value(ASN1Set attributes, ASN1ObjectIdentifier oid) {
            ASN1Set values = get_attribute_values(attributes, oid);
            if (null == values || values.size() == 0)
                return null;
            return values.getObjectAt(0);
        }

        /**
         * Повертає час і дату підписання. Може повернути {@code null}, коли час підпису є відсутнім.
         *
         * @return дата і час електронного підпису.
         * @throws CCX509InvalidSignatureFormatException підпис, що відображається даним методом має невалідне представлення.
         */
        @Override
        public Date get_signing_time() throws CCX509InvalidSignatureFormatException {
            SignedDocumentImpl.this.assertClosed();
            // Only the first signingTime attribute and its first value are read; an absent or
            // empty attribute yields null rather than an error.
            X509Attribute attr = authAttributes.getFirst(PKCSObjectIdentifiers.pkcs_9_at_signingTime);
            if (null != attr && !attr.isEmpty()) {
                DEREncodable obj = attr.getFirstValue();
                if (obj != null) {
                    try {
                        Time time = Time.getInstance(obj);
                        Date signing_time = time.getDate();
                        return signing_time;
                    } catch (IllegalArgumentException e) {
                        throw new CCX509InvalidSignatureFormatException("Неприпустимий формат атрибута pkcs_9_at_signingTime.");
                    }
                }
                return null;
            }
            return null;
        }

        /**
         * Повертає комбіновану колекцію сертифікатів, що вставлена в документ {@link SignedDocumentImpl}
         * і сертифікатів ЦСК підпису {@link SignerInfo}.
         *
         * @return комбінована колекція сертифікатів, що вставлена в документ {@link SignedDocumentImpl}
         * і сертифікатів ЦСК підпису {@link SignerInfo}.
         */
        public Collection<CCX509Certificate> getAllEmbeddedSignatureCertificates() {
            // A union of document-level certificates and this signer's certValues; the HashSet
            // drops duplicates and does not keep order.
            Set<CCX509Certificate> allCerts = new HashSet<CCX509Certificate>(SignedDocumentImpl.this.getEmbeddedSignerCertificates());
            allCerts.addAll(getEmbeddedCACertificates());
            return allCerts;
        }

        /**
         * Повертає колекцію сертифікатів, що вставлена в документ {@link SignedDocumentImpl},
         * разом із сертифікатами ЦСК підпису {@link SignerInfo}, якщо {@code baseline} не встановлено.
         *
         * @param baseline якщо {@code true}, сертифікати ЦСК підпису не додаються.
         * @return колекція сертифікатів, що вставлена в документ {@link SignedDocumentImpl},
         * та, за потреби, сертифікатів ЦСК підпису {@link SignerInfo}.
         */
        public Collection<CCX509Certificate> getAllEmbeddedSignatureCertificates(boolean baseline) {
            // For a baseline signature only document-level certificates count; for example, CA
            // certificates held in certValues are then left out of path building.
            Set<CCX509Certificate> allCerts = new HashSet<CCX509Certificate>(SignedDocumentImpl.this.getEmbeddedSignerCertificates());
            if (!baseline)
                allCerts.addAll(getEmbeddedCACertificates());
            return allCerts;
        }

        /**
         * Повертає ланцюг сертифікації сертифікату, що відповідає даному підпису.
         *
         * @return ланцюг сертифікації сертифікату, що відповідає даному підпису.
         * @throws CCX509InvalidSignatureFormatException   Представлення підпису є невалідним/невідомим.
         * @throws CCX509CertificateLoadException          нема даних для побудови ланцюга сертифікації.
         * @throws CCX509CertificateNotFoundException      не знайдено сертифікат в підписі.
         */
        @Override
        public CertificationPath getSignerCertPath()
                throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotFoundException {
            // Uses embedded certificates and default options, with no VRI.
            return getSignerCertPath(IgnoreUseRequire.USE, SignatureVerifyOptions.getDefaults(), null);
        }

        /**
         * Повертає ланцюг сертифікації сертифікату, що відповідає даному підпису.
         *
         * @param embeddedCertUsage використовувати чи ні вставлені в документ сертифікати ЦСК для побудови ланцюга
         *                          сертифікації.
         * @return ланцюг сертифікації сертифікату, що відповідає даному підпису.
         * @throws CCX509InvalidSignatureFormatException   Представлення підпису є невалідним/невідомим.
         * @throws CCX509CertificateLoadException          нема даних для побудови ланцюга сертифікації.
         * @throws CCX509CertificateNotFoundException      не знайдено сертифікат в підписі.
         */
        public CertificationPath getSignerCertPath(IgnoreUseRequire embeddedCertUsage) throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotFoundException {
            return getSignerCertPath(embeddedCertUsage, SignatureVerifyOptions.getDefaults(), null);
        }


		
		/** Получает цепочку сертификатов подписчика. Если цепочка не может 
		 * быть построена, метод выбросит исключение.
		 */
		public CertificationPath getSignerCertPath(final IgnoreUseRequire embeddedCertUsage, 
				final SignatureVerifyOptions verifyOptions,
				final ValidationRelatedInfo vri)	throws 
		CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, 
		CCX509CertificateNotFoundException
		{
			assertClosed();
			
			// ID сертификата подписчика в подписи документа.
			final CertificateIdentifier signerCertId = getSignerCertId();
			
			// Построить путь сертификации для сертификата подписчика
			// с заданным использованием вставленных сертификатов.
			final SignatureVerifyOptions pathOptions = SignatureVerifyOptions.getBuilder()
					.set(verifyOptions).setEmbeddedCertsUsage(embeddedCertUsage).build();
			// The embedded-certificate usage is merged into a copy of verifyOptions, so offline
			// mode and VRI from the options still apply when buildCertPath runs.
			final CertificationPath signerCertPath = buildCertPath(signerCertId, pathOptions);
			return signerCertPath;
		}

		public CertificationPath buildCertPath(final CertificateIdentifier sid, 
				final SignatureVerifyOptions verifyOptions) throws 
		CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, 
		CCX509CertificateNotFoundException
		{
			// The pool is built fresh per call, from embedded certificates and VRI certificates
			// only.
			final HashSet<CCX509Certificate> allCerts = new HashSet<CCX509Certificate>();
			// A baseline signature keeps this signer's certValues out of the pool.
			final boolean baselineSignature = verifyOptions.isBaselineLevelSig();
			
			// With IGNORE, embedded certificates stay out of the pool and the builder uses only
			// its own sources and the VRI.
			if (verifyOptions.getEmbeddedCertsUsage().enabled())
			{
				allCerts.addAll(getAllEmbeddedSignatureCertificates(baselineSignature));
			}
			
			// VRI certificates are added regardless of the embedded-usage setting.
			final ValidationRelatedInfo vri = verifyOptions.getValidationRelatedInfo();
			if (null != vri)
			{
				allCerts.addAll(vri.getCertificates());
			}
			
			final CertificateSelector selector = new CertificateSelector();
			
			try
			{
				// A SignerIdentifier that cannot become selector criteria is reported as a format
				// error, not as an argument error.
				selector.setSignerIdentifier(sid);
			}
			catch (final IllegalArgumentException e)
			{
				throw new CCX509InvalidSignatureFormatException(e.getMessage(), e);
			}
		
			final CertificationPathBuilder builder = x509Mgr.getCertPathBuilder();
			final CertificationPathBuilderParameters builderParams = builder.getParameters();
			
			// The pool replaces the builder's previous certificate set.
			builderParams.setCertificates(allCerts);
			
			// Если использование сертификатов из подписи обязательно или задан 
			// автономный режим проверки, включить автономный режим построения пути.
			if (verifyOptions.getEmbeddedCertsUsage().required() 
					||
				verifyOptions.getVerifyOfflineMode())
			{
				builderParams.enableOfflineMode(true);
			}
			
			// REQUIRE usage or offline mode was applied to the parameters above, before this call.
			builder.setParameters(builderParams);
			final CertificationPath certPath = builder.buildPath(selector);
			return certPath;
		}
		
		public CertificationPath buildCertPath(final SignatureVerifyOptions verifyOptions, 
				final CertificateIdentifier sid, 
				final Collection<? extends CCX509Certificate> certList, 
				final Collection<? extends RevocationInfoChoice> revInfoList) 
			throws CCX509InvalidSignatureFormatException, 
				CCX509CertificateLoadException,	CCX509CertificateNotFoundException
		{
			// Here the caller supplies the whole pool; B_LTA level or the offline option makes the
			// builder offline.
			final SignatureLevel sigLevel = verifyOptions.getSigLevel();
			final CertificateSelector selector = new CertificateSelector();
			
			try
			{
				selector.setSignerIdentifier(sid);
			}
			catch (final IllegalArgumentException e)
			{
				throw new CCX509InvalidSignatureFormatException(e.getMessage(), e);
			}
		
			final CertificationPathBuilder builder = x509Mgr.getCertPathBuilder();
			final CertificationPathBuilderParameters builderParams = builder.getParameters();
			
			// Задать набор сертификатов для построения пути.
			builderParams.setCertificates(certList);
			
			// Для уровня подписи B_LTA или при автономном режиме проверки 
			// включить автономный режим построения пути.
			if (sigLevel == SignatureLevel.LEVEL_B_LTA
				||
				verifyOptions.getVerifyOfflineMode())
			{
				builderParams.enableOfflineMode(true);
			}
			
			builder.setParameters(builderParams);
			final CertificationPath certPath = builder.buildPath(selector);
			return certPath;
		}
		
		public CCX509CertificateInfo get_signing_certificate_info() throws 
				CCX509CertificateLoadException, CCX509CertificateNotFoundException,
				CCX509InvalidSignatureFormatException
		{
			assertClosed();
			
			// An embedded certificate is preferred; the builder is used only when none of the
			// document's certificates matches the SID.
			final CCX509Certificate signerCert = getEmbeddedSignerCertificate();
			
			if (null != signerCert)
			{
				return signerCert;
			}
			else
			{
				final CertificateIdentifier signerCertId = getSignerCertId();
				// The builder is asked for one certificate, not a path, with embedded document and
				// CA certificates as its pool.
				final CertificateSelector selector = new CertificateSelector();
				selector.setSignerIdentifier(signerCertId);
				
				// Передать билдеру путей информацию, что поиск сертификата 
				// должен осуществляться и среди сертификатов из подписи. (Пути 
				// как таковые не строятся - ищется 1 сертификат).
				final CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
				final CertificationPathBuilderParameters pathBuilderParams = pathBuilder.getParameters();
				// The pool includes this signer's certValues, which getEmbeddedSignerCertificate
				// does not search.
				pathBuilderParams.setCertificates(getAllEmbeddedSignatureCertificates());
				pathBuilder.setParameters(pathBuilderParams);
				
				CCX509Certificate cert;
				try
				{
					// A load failure gets the selector's description appended and keeps its cause.
					cert = pathBuilder.loadCertificate(selector);
				}
				catch (final CCX509CertificateLoadException e)
				{
					throw new CCX509CertificateLoadException(e.getLocalizedMessage() 
							+ " Ідентифікатор сертифіката: " + selector.toString(), e);
				}
				
				// A null result from the builder means the certificate was not found anywhere, and
				// that is reported as not-found.
				if (null == cert)
				{
					throw new CCX509CertificateNotFoundException("Не знайдено сертифікат " +
							"підписувача: " + selector.toString());
				}
				else
				{
					return cert;
				}
			}
		}
		
		public ESSCertIDv2[] get_cert_id_v2() throws CCX509InvalidSignatureFormatException
		{
			assertClosed();
			
			// Only the first signingCertificateV2 attribute is read, and only its first value.
			final X509Attribute attr = authAttributes.getFirst(
					PKCSObjectIdentifiers.id_aa_signingCertificateV2);
			
			if (null == attr)
			{
				throw new CCX509InvalidSignatureFormatException("У підписаних атрибутах відсутній " +
						"id_aa_signingCertificateV2.");
			}
			
			final DEREncodable obj = attr.getFirstValue();
			
			if (null == obj)
			{
				throw new CCX509InvalidSignatureFormatException("У підписаних атрибутах пусте " +
						"значення id_aa_signingCertificateV2.");
			}
			
			try
			{
				final SigningCertificateV2 signing_certificate_v2 = 
						SigningCertificateV2.getInstance(obj);
				
				final ESSCertIDv2[] cert_id_v2_list = signing_certificate_v2.getCerts();
				
				// On return the array has at least one entry; callers use entry 0 as the signer's
				// identifier.
				if (cert_id_v2_list == null || cert_id_v2_list.length < 1)
				{
					throw new CCX509InvalidSignatureFormatException("У атрибуті " +
							"id_aa_signingCertificateV2 відсутній ідентифікатор сертификата.");
				}
				
				return cert_id_v2_list;
			}
			catch (final IllegalArgumentException e)
			{
				throw new CCX509InvalidSignatureFormatException("Неприпустимий формат " +
						"атрибута id_aa_signingCertificateV2.");
			}
		}
		
		public byte[] get_message_digest() throws CCX509InvalidSignatureFormatException
		{
			assertClosed();
			
			if (authAttributes == null)
			{
				throw new CCX509InvalidSignatureFormatException("В електронному підписі відсутні підписані атрибути.");
			}
			
			final X509Attribute attr = authAttributes.getFirst(
					PKCSObjectIdentifiers.pkcs_9_at_messageDigest);
			
			if (null == attr)
			{
				throw new CCX509InvalidSignatureFormatException("У підписаних атрибутах відсутній message-digest.");
			}
			
			final DEREncodable obj = attr.getFirstValue();
			
			if (null == obj)
			{
				throw new CCX509InvalidSignatureFormatException("У підписаних атрибутах пусте значення message-digest.");
			}
			
			// The value is cast to OCTET STRING; another type ends with ClassCastException rather
			// than a format exception.
			final ASN1OctetString ostr = (ASN1OctetString)obj.getDERObject();
			final byte[] message_digest = ostr.getOctets();
			return message_digest;
		}
		
		public ASN1ObjectIdentifier get_content_type() throws CCX509InvalidSignatureFormatException
		{
			assertClosed();
			
			if (authAttributes == null)
			{
				throw new CCX509InvalidSignatureFormatException("В електронному підписі відсутні підписані атрибути.");
			}
			
			final X509Attribute attr = authAttributes.getFirst(
					PKCSObjectIdentifiers.pkcs_9_at_contentType);
			
			if (attr == null)
			{
				throw new CCX509InvalidSignatureFormatException("У підписаних атрибутах відсутній content-type.");
			}
			
			final DEREncodable obj = attr.getFirstValue();
			
			if (null == obj)
			{
				throw new CCX509InvalidSignatureFormatException("У підписаних атрибутах пусте значення content-type.");
			}
			
			final DERObject o = obj.getDERObject();
			
			// The content type must be an OID; any other value is reported with its class name.
			if (!(o instanceof ASN1ObjectIdentifier))
			{
				throw new CCX509InvalidSignatureFormatException("Атрибут content-type має неприпустимий формат: "
						+ o.getClass().getName());
			}
			
			final ASN1ObjectIdentifier content_type = (ASN1ObjectIdentifier)o;
			return content_type;
		}
		
		/** Проверить наличие unsigned-attributes, в котором есть 
		 * counter-signature. Если таковые имеются, распарсить и вернуть в виде 
		 * списка.
		 * 
		 * @throws CCX509InvalidSignatureFormatException
		 */
		public List<? extends SignerInfo> parseCounterSignatures() 
				throws CCX509InvalidSignatureFormatException
		{
			// The counter-signature list is cached on the first call, also when it is empty, so
			// counter-signatures added to the attributes later are not picked up here.
			assertClosed();
			
			// Если список Counter-Signatures распарсен ранее, то вернуть его.
			if (null != counterSigners)
			{
				return counterSigners;
			}
			
			// Each counter-signature value in the first counterSignature attribute becomes a
			// CounterSignerInfo with this signer as parent.
			final ArrayList<CounterSignerInfo> counterSigners = new ArrayList<CounterSignerInfo>();
			
			// Проверить наличие в unsigned-attributes атрибута counter-signature.
			final X509Attribute attr = unauthAttributes.getFirst(
					PKCSObjectIdentifiers.pkcs_9_at_counterSignature);
			
			if (null != attr && !attr.isEmpty())
			{
				final Iterator<DEREncodable> itValues = attr.iterator();
				
				while (itValues.hasNext())
				{
					final DEREncodable der = itValues.next();
					
					// A value that is not a SEQUENCE fails the whole parse, naming the class that
					// was found.
					if (!(der instanceof ASN1Sequence))
					{
						throw new CCX509InvalidSignatureFormatException("Помилка у форматі " +
								"електронного підпису: очікується SEQUENCE, знайдено " + 
								der.getClass().getName());
					}
					
					try
					{
						// The constructor marks the new object as a counter-signature, so
						// verification skips its content-type check.
						final CounterSignerInfo signerInfo = 
								new CounterSignerInfo(this, (ASN1Sequence)der);
						counterSigners.add(signerInfo);
					}
					catch (final IllegalArgumentException e)
					{
						throw new CCX509InvalidSignatureFormatException("Помилка у форматі " +
								"електронного підпису: " + e.getLocalizedMessage(), e);
					}
				}
				
				
			}
			
			// Закэшировать распарсенные counter-signatures.
			this.counterSigners = counterSigners;
			// The cache is set only after the whole attribute parsed; a failure leaves it null so
			// the next call parses again.
			return this.counterSigners;
		}
		
		/** Если класс используется в контексте X509-менеджера, то результирующим 
		 * сертификатом должен быть тот, который уже загружен в кэш.
		 * 
		 * @param orgCert
		 */
		private CCX509Certificate normalizeCert(final CCX509Certificate orgCert)
		{
			// With a manager, the certificate is replaced by the cached instance, matching what
			// parse_certificates does for document-level certificates.
			if (null != getX509Mgr())
			{
				final CCX509Certificate cert = getX509Mgr().tryResolveAsCachedOrCacheIt(orgCert);
				return cert;
			}
			else
			{
				return orgCert;
			}
		}
	
		public CCX509Certificate getEmbeddedSignerCertificate()
		{
			assertClosed();
			
			// Only document-level certificates are searched, with the first one that matches the
			// SID returned.
			final ply.bouncycastle.asn1.cms.SignerIdentifier sid = getSID();
			final Collection<? extends CCX509CertificateInfo> signerCerts = 
					getEmbeddedSignerCertificates();
			
			for (final CCX509CertificateInfo certInfo : signerCerts)
			{
				final CCX509Certificate cert = (CCX509Certificate)certInfo;
				
				// equals_to compares the certificate with whichever SignerIdentifier form the
				// signature carries.
				if (cert.equals_to(sid))
				{
					return cert;
				}
			}
			
			return null;
		}
		
		public Collection<? extends CCX509Certificate> getEmbeddedCACertificates()
		{
			assertClosed();
			return Collections.unmodifiableCollection(get_embedded_ca_certificates());
		}
		
		public Set<? extends CCX509Certificate> get_embedded_ca_certificates()
		{
			assertClosed();
			
			// The parsed set is cached; setCACertificates replaces the cache when it writes new
			// certValues.
			if (null != caCertList)
			{
				return caCertList;
			}
			
			// Сертификаты из атрибута certValues в unsigned attributes.
			final X509Attribute attr = 
					unauthAttributes.getFirst(PKCSObjectIdentifiers.id_aa_ets_certValues);
			
			// Only the first certValues attribute is read. Each value is expected to be a SEQUENCE
			// of certificates; values of other types are passed over.
			if (null != attr && !attr.isEmpty())
			{
				final LinkedHashSet<CCX509Certificate> caCertSet = new LinkedHashSet<CCX509Certificate>();
				final Iterator<DEREncodable> it = attr.getValues().iterator();
				
				while (it.hasNext())
				{
					final DEREncodable obj = it.next();
					
					// Values that are not SEQUENCEs are skipped without error.
					if (obj instanceof ASN1Sequence)
					{
						final ASN1Sequence seq = (ASN1Sequence)obj;
						final Enumeration<?> en_seq = seq.getObjects();
						
						while (en_seq.hasMoreElements())
						{
							final DEREncodable obj_seq = 
									(DEREncodable)en_seq.nextElement();
							
							try
							{
								// Certificates that fail to parse are logged and skipped, so one
								// bad entry does not hide the others.
								CCX509Certificate cert = CCX509Certificate.getInstance(obj_seq);
								cert = normalizeCert(cert);
								caCertSet.add(cert);
							}
							catch (CertificateParsingException | IllegalArgumentException e)
							{
								// Некорректные сертификаты пропускаются.
								DebugHelper.println("Invalid embedded certificate: " + e);
								DebugHelper.println(e);
							}
						}
					}
				}
				
				// The LinkedHashSet keeps attribute order and drops repeated certificates.
				caCertList = caCertSet;
				return caCertSet;
			}
			else
			{
				// An absent or empty attribute caches an immutable empty set.
				caCertList = Collections.emptySet();
				return caCertList;
			}
		}
		
		/** Получает список ссылок на сертификаты из атрибута 
		 * id-aa-ets-certificateRefs.
		 * 
		 * @param includeSigner Включить ссылку на сертификат подписчика в начало 
		 * списка результирующих ссылок.
		 * @throws CCX509InvalidSignatureFormatException
		 */
		public Collection<? extends OtherCertIdWithQuirks> getCompleteCertificateRefs(
				final boolean includeSigner) throws CCX509InvalidSignatureFormatException
		{
			assertClosed();
			
			// With includeSigner the list starts with a reference built from signingCertificateV2
			// entry 0, followed by the certificateRefs entries in attribute order. Example: two CA
			// refs give three entries, signer first. orderCertList and the revocation-ref matching
			// rely on this order.
			OtherCertIdWithQuirks signerCertId = null;
			
			if (includeSigner)
			{
				// Используется первый идентификатор из signingCertificateV2.
				final ESSCertIDv2 signerEssCertId = get_cert_id_v2()[0];
				
				// The signer reference is built without quirks.
				final IssuerSerialWithQuirks issuerSerial = new IssuerSerialWithQuirks(
						false, signerEssCertId.getIssuerSerial());
				
				// Hash algorithm, hash and issuer-serial are taken unchanged from the ESS id.
				signerCertId = new OtherCertIdWithQuirks(signerEssCertId.getHashAlgorithm(), 
						signerEssCertId.getCertHash(), issuerSerial);
			}
			
			// Only the first certificateRefs attribute is read.
			final X509Attribute attr = 
					unauthAttributes.getFirst(PKCSObjectIdentifiers.id_aa_ets_certificateRefs);
			
			if (null == attr || attr.isEmpty())
			{
				if (null == signerCertId)
				{
					return Collections.emptyList();
				}
				else
				{
					final ArrayList<OtherCertIdWithQuirks> refList = new ArrayList<OtherCertIdWithQuirks>();
					refList.add(signerCertId);
					return refList;
				}
			}
			
			// The first value has to be a SEQUENCE of OtherCertID entries.
			final DEREncodable obj = attr.getFirstValue();
			
			if (!(obj instanceof ASN1Sequence))
			{
				throw new CCX509InvalidSignatureFormatException("Неприпустиме значення " +
						"атрибута id-aa-ets-certificateRefs: " 
						+ obj.getClass().getName());
			}
			
			final ASN1Sequence seq = (ASN1Sequence)obj;
			final ArrayList<OtherCertIdWithQuirks> list = new ArrayList<OtherCertIdWithQuirks>();
			
			if (null != signerCertId)
			{
				list.add(signerCertId);
			}
			
			// The first malformed entry fails the whole list, with its index in the message.
			for (int i = 0; i < seq.size(); i++)
			{
				try
				{
					final OtherCertIdWithQuirks certId = 
							OtherCertIdWithQuirks.getInstance(seq.getObjectAt(i));
					list.add(certId);
				}
				catch (IllegalArgumentException | ClassCastException e)
				{
					throw new CCX509InvalidSignatureFormatException("Неприпустимий формат значення " +
							"атрибута id-aa-ets-certificateRefs з індексом " + i + ": "
							+ e.getLocalizedMessage(), e);
				}
			}
			
			return list;
		}


        @Override
        public void embedCertificates(boolean useIITQuirks, boolean embedCompleteCertPath)
                throws CCX509InvalidSignatureFormatException, CCX509CertificateNotFoundException, CCX509CertificateLoadException {
            SignedDocumentImpl.this.assertClosed();
            // The path is built with default options, using embedded certificates.
            CertificationPath certPath = getSignerCertPath();
            CCX509Certificate signerCert = certPath.getUserCert();
            SignedDocumentImpl.this.embedSignerCertificate(signerCert);
            // With false only the signer certificate is embedded; references and values for the CA
            // certificates are written only with true.
            if (embedCompleteCertPath) {
                setCACertificates(useIITQuirks, certPath, true);
            }
        }

        @Override
        public boolean embedSignatureTimestamp()
                throws CCX509TimeStampException, CCX509CertificateNotFoundException,
                CCX509InvalidSignatureFormatException, CCX509CertificateLoadException {
            SignedDocumentImpl.this.assertClosed();
            // Adds a timestamp only when the signature has none; the return value says whether a
            // timestamp was added.
            Collection<? extends CCX509Timestamp> timestamps = getSignatureTimestamps();
            if (timestamps.isEmpty()) {
                Collection<? extends CCX509Timestamp> sigTimestamps = getSignatureTimestamps();
                if (sigTimestamps.isEmpty()) {
                    CCX509Certificate signerCert = (CCX509Certificate) get_signing_certificate_info();
                    // Servers are the configured default TSA plus those listed in the signer
                    // certificate; whether to request the server certificate follows the
                    // configuration.
                    TimestampRequestOptions tsaRequestOptions = TimestampRequestOptions.getBuilder()
                            .addServer(SignedDocumentImpl.this.x509Mgr.getConfig().getTsaServer())
                            .addServerList(signerCert.getTSAServers())
                            .enableRequestServerCertificate(SignedDocumentImpl.this.x509Mgr.getConfig().getTsaRequestCertificates())
                            .build();
                    addSignatureTimestamp(tsaRequestOptions, signerCert);
                }
                return true;
            }
            return false;
        }

        /**
         * Writes certificateRefs from the path's CA certificates in path order, replacing any
         * existing attribute, and with addCertValues also certValues and the caCertList cache. The
         * references are always rewritten, so the method marks the signer modified and returns
         * true.
         */
        public boolean setCACertificates(boolean quirks, final CertificationPath certPath, boolean addCertValues) {
            SignedDocumentImpl.this.assertClosed();

            final CryptoConfig cryptoConfig = SignedDocumentImpl.this.getX509Mgr().getConfig().getCryptoConfig();
            // Only CA certificates are listed; the signer is referenced through
            // signingCertificateV2.
            final Collection<? extends CCX509Certificate> certList = certPath.getCACertList();
            boolean attrsModified = false;

            // This check is overridden below, since the refs attribute is always rewritten.
            X509Attribute attr = unauthAttributes.getFirst(PKCSObjectIdentifiers.id_aa_ets_certificateRefs);
            if (attr != null && !attr.isEmpty())
                attrsModified = true;

            // Add certificate references attribute
            final ASN1EncodableVector v = new ASN1EncodableVector();
            // References are written in path order; orderCertList later resolves them in the same
            // order.
            Iterator<? extends CCX509Certificate> it = certList.iterator();
            while (it.hasNext()) {
                CCX509Certificate cert = it.next();
                try {
                    // The quirks flag chooses the reference format; an encoding failure becomes
                    // IllegalArgumentException.
                    OtherCertIdWithQuirks certId = cert.getOtherCertIdWithQuirks(cryptoConfig, quirks);
                    v.add(certId);
                } catch (CertificateEncodingException e) {
                    throw new IllegalArgumentException("Помилка кодування сертифіката: " + e.getLocalizedMessage(), e);
                }
            }
            // The new attribute holds a SEQUENCE of OtherCertID, the shape
            // getCompleteCertificateRefs expects.
            attr = new X509Attribute(PKCSObjectIdentifiers.id_aa_ets_certificateRefs, new DERSequence(v));
            // The new certificateRefs attribute replaces any existing one.
            unauthAttributes.removeAll(PKCSObjectIdentifiers.id_aa_ets_certificateRefs);
            unauthAttributes.add(attr);
            attrsModified = true;

            if (addCertValues) {
                // The cache is set to the same certificates written to certValues, so
                // get_embedded_ca_certificates does not parse them again.
                caCertList = new LinkedHashSet<>(certList);

                // Add certificate values attribute
                it = certList.iterator();

                ASN1EncodableVector vCerts = new ASN1EncodableVector();
                while (it.hasNext()) {
                    final CCX509Certificate cert = it.next();
                    vCerts.add(cert);
                }

                // Existing certValues attributes are all removed first, leaving exactly one.
                attr = new X509Attribute(PKCSObjectIdentifiers.id_aa_ets_certValues, new DERSequence(vCerts));
                unauthAttributes.removeAll(PKCSObjectIdentifiers.id_aa_ets_certValues);
                unauthAttributes.add(attr);
                attrsModified = true;
            }

            // The count is raised once, however many attributes were replaced.
            if (attrsModified)
                setModified();
            return attrsModified;
        }

        private List<CCX509Certificate> orderCertList(
                final Collection<? extends OtherCertIdWithQuirks> certRefs,
                final Collection<? extends CCX509Certificate> certList
        ) throws CCX509InvalidSignatureFormatException, CCX509CertificateNotFoundException {
            // Resolves each reference, in order, to a certificate from certList, from trust
            // anchors, or to a root the path builder can load. The output has the same order as
            // the references, and any unresolved reference throws.
            CertificateCache cache = CertificateCacheFactory.createLocal(certList, false);
            CertificateSelector sel = new CertificateSelector();
            final ArrayList<CCX509Certificate> orderedList = new ArrayList<>();
            // One certificate is appended per reference, so for example three references give
            // three certificates.
            for (OtherCertIdWithQuirks certId : certRefs) {
                IssuerSerial issuerSerial = certId.getIssuerSerial();
                // A reference without issuer-serial can only be matched by certificate hash.
                if (null == issuerSerial) {
                    // пошук за гешем сертифіката
                    AlgorithmIdentifier hashAlgId = certId.getAlgorithmHash();
                    byte[] certIdHash = certId.getCertHash();
                    CCX509Certificate foundCert = null;
                    int index = 0;
                    for (CCX509Certificate cert : certList) {
                        try {
                            // Each candidate is hashed with the reference's algorithm, without
                            // quirks, and compared with the stored hash; the first match wins.
                            OtherCertIdWithQuirks certOtherCertId = cert.getOtherCertIdWithQuirks(hashAlgId, false);
                            if (Arrays.equals(certIdHash, certOtherCertId.getCertHash())) {
                                foundCert = cert;
                                break;
                            }
                        } catch (CCX509UnsupportedAlgorithmException e) {
                            throw new CCX509InvalidSignatureFormatException(String.format(
                                    "Помилка у форматі OtherCertID: непідтримуваний алгоритм геша сертифіката: %s.",
                                    hashAlgId.getAlgorithm()));
                        } catch (CertificateEncodingException e) {
                            throw new CCX509InvalidSignatureFormatException(String.format(
                                    "Помилка у форматі OtherCertID: помилка кодування сертифіката: %s.",
                                    cert), e);
                        }
                    }
                    // A hash that matches no certificate in certList throws; this branch does not
                    // look at trust anchors.
                    if (null == foundCert) {
                        throw new CCX509CertificateNotFoundException(String.format(
                                "Не знайдено сертифікат по посиланню [%d] за гешем %s.",
                                index, DSTUUtils.toHex(certIdHash)));
                    }
                    // The counter advances only on this branch, and it gives the reference number
                    // used in the not-found message.
                    index++;
                    orderedList.add(foundCert);
                } else {
                    // по серійному номеру та видавцю
                    GeneralNames names = issuerSerial.getIssuer();
                    X500Principal issuer = null;
                    // The first directoryName among the issuer's general names is used; names of
                    // other kinds are ignored.
                    for (GeneralName genName : names.getNames()) {
                        if (genName.getTagNo() == GeneralName.directoryName) {
                            try {
                                issuer = new X500Principal(genName.getName().getDERObject().getDEREncoded());
                            } catch (Exception e) {
                                throw new CCX509InvalidSignatureFormatException(
                                        "Помилка у форматі імені в OtherCertID: " + e.getLocalizedMessage(),
                                        e);
                            }
                            break;
                        }
                    }
                    // A reference without a directory name cannot be searched by issuer and
                    // serial.
                    if (null == issuer) {
                        throw new CCX509InvalidSignatureFormatException(
                                "Помилка у форматі OtherCertID: не знайдено ім'я видавця.");
                    }
                    // The serial is read as unsigned, as in the duplicate-signer check of sign.
                    BigInteger serial = issuerSerial.getSerial().getPositiveValue();
                    sel.setIssuerAndSerial(issuer, serial);
                    // Certificates from the given path are searched first through a local cache
                    // built from them.
                    Set<? extends CCX509Certificate> foundCerts = cache.get(sel);
                    if (foundCerts.isEmpty()) {
                        // Сертифікат може бути серед довірених
                        foundCerts = SignedDocumentImpl.this.x509Mgr.getTrustedAnchorMgr().getTrustedAnchors(sel);
                        if (foundCerts.isEmpty()) {
                            // Приймається лише кореневий сертифікат, завантажений побудовником шляху
                            try {
                                // The path builder may load a certificate from its own sources,
                                // but only a root is accepted; a loaded non-root leaves the set
                                // empty.
                                CCX509Certificate cert = SignedDocumentImpl.this.x509Mgr.getCertPathBuilder().loadCertificate(sel);
                                // Errors while loading are ignored; the empty set then throws
                                // not-found below.
                                if (cert.isRoot()) {
                                    // Знайдено кореневий сертифікат
                                    HashSet<CCX509Certificate> certSet = new HashSet<>();
                                    certSet.add(cert);
                                    foundCerts = certSet;
                                }
                            } catch (Exception e) {
                                // exception ignored
                            }
                        }
                    }
                    // Reports the issuer and serial of the reference that could not be resolved.
                    if (foundCerts.isEmpty()) {
                        throw new CCX509CertificateNotFoundException(String.format(
                                "Не знайдено сертифікат по посиланню: видавець: %s, номер: %s",
                                issuer.toString(), serial.toString()));
                    }
                    // Several matching certificates are possible, only the first one is used
                    orderedList.add(foundCerts.iterator().next());
                }
            }
            return orderedList;
        }

        void setRevocationInfo(SignatureCreateOptions.Quirks quirks, CertificationPath certPath, CertificateRevocationCheckResult revInfo)
                throws IllegalArgumentException,
                CCX509InvalidSignatureFormatException, CCX509CertificateNotFoundException,
                CCX509UnsupportedAlgorithmException {
            // Pairs each non-root certificate, in reference order, with its OCSP response from
            // revInfo, then adds revocationRefs and revocationValues. Existing attributes of those
            // types are not removed first.
            CCX509Config config = SignedDocumentImpl.this.x509Mgr.getConfig();
            List<? extends CCX509Certificate> certList = certPath.getCertificates();
            // Built with the signer's ESS reference first, so the list is not empty whenever
            // signingCertificateV2 is present.
            ArrayList<OtherCertIdWithQuirks> certRefs = new ArrayList<>(getCompleteCertificateRefs(true));
            // Without signingCertificateV2 the call above throws, so this branch only guards an
            // empty list.
            if (certRefs.isEmpty()) {
                throw new IllegalArgumentException(
                        "В електронному підписі відсутні посилання на сертифікати.");
            }
            final ArrayList<CrlOcspRef> revRefs = new ArrayList<>();
            final ArrayList<BasicOcspResponse> ocspValues = new ArrayList<>();
            // Certificates come back in reference order, so the OCSP responses line up with the
            // references.
            List<CCX509Certificate> orderedCertList = orderCertList(certRefs, certList);
            for (CCX509Certificate cert : orderedCertList) {
                // Roots get no entry. Example: references [signer, intermediate, root] give two
                // refs and two responses.
                if (cert.isRoot())
                    continue;
                // Every non-root certificate needs a status from the validation run; a missing one
                // throws.
                CCX509CertificateStatus status = revInfo.getStatus(cert);
                if (null == status) {
                    throw new IllegalArgumentException(String.format(
                            "Не знайдена відповідь OCSP для сертифіката %s.",
                            X509CertHelper.getCertNamesSerialAndKeyIdText(cert)
                    ));
                }
                // An unsuccessful response is not stored; it fails the whole call instead.
                if (!status.is_successful()) {
                    // неуспішна відповідь не зберігається
                    throw new IllegalArgumentException(String.format(
                            "Неможливо збереження неуспішної відповіді OCSP для сертифіката %s.",
                            X509CertHelper.getCertNamesSerialAndKeyIdText(cert)
                    ));
                }
                BasicOcspResponse ocspResp = status.getOcspResponse();
                if (null == ocspResp) {
                    throw new IllegalArgumentException(String.format(
                            "Підтримується збереження тільки відповіді OCSP для сертифіката %s.",
                            X509CertHelper.getCertNamesSerialAndKeyIdText(cert)
                    ));
                }
                // With this quirk, the certificates inside the response are reduced to the
                // responder's own.
                if (SignatureCreateOptions.Quirks.getLimitOcspResponseCertsIITQuirksEffectiveValue(quirks, config)) {
                    ocspResp = ocspResp.limitCertificatesToServerOnly();
                }

                // The ref and the value are built from the same, possibly reduced, response, so
                // they stay consistent.
                CrlOcspRef ref = new CrlOcspRef(ocspResp);
                revRefs.add(ref);
                ocspValues.add(ocspResp);
                // With this quirk the loop ends after the first non-root certificate, normally the
                // signer.
                if (SignatureCreateOptions.Quirks.getLimitOcspResponsesToSignerOnlyIITQuirksEffectiveValue(quirks, config)) {
                    break; // one for the signer, no more
                }
            }
            // Pads with null refs to one per ordered certificate. Example: three certificates and
            // two refs give one extra null entry.
            if (SignatureCreateOptions.Quirks.getRevRefsAddNullsIITQuirksEffectiveValue(quirks, config)) {
                while (revRefs.size() < orderedCertList.size())
                    revRefs.add(null);
            }
            // With only roots in the list no refs exist, and the call fails.
            if (revRefs.isEmpty()) {
                throw new CCX509InvalidSignatureFormatException("Неможливо додати інформацію про статус " +
                        "сертифікатів оскільки відсутні відповіді OCSP.");
            }
            // Both attributes are added and the count raised after each, so the next encoding
            // rebuilds the signer.
            CompleteRevocationRefs compRevRefs = new CompleteRevocationRefs(revRefs);

            X509Attribute revRefAttr = compRevRefs.toAttribute();
            // Added next to any existing revocationRefs attribute.
            unauthAttributes.add(revRefAttr);
            setModified();

            // Values are in the same order as the refs, without the padding nulls.
            RevocationValues revValues = new RevocationValues(ocspValues);
            X509Attribute attrRevValues = revValues.toAttribute();
            unauthAttributes.add(attrRevValues);
            setModified();
        }

        private BasicOcspResponse findOcspResponse(Collection<? extends BasicOcspResponse> respList, OcspResponsesID ocspResponsesId) {
            // Matches by responder id. A single match is returned directly without checking a
            // hash; with several matches the reference hash has to pick one.
            OcspIdentifier refOcspId = ocspResponsesId.getOcspIdentifier();
            OtherHash refOcspHash = ocspResponsesId.getOcspRepHash();
            ArrayList<BasicOcspResponse> ocspIdMatchedResponses = new ArrayList<>();
            // Candidates are collected in list order.
            for (BasicOcspResponse resp : respList) {
                OcspIdentifier respOcspId = resp.getResponderId();
                if (respOcspId.equals(refOcspId)) {
                    // знайшли
                    ocspIdMatchedResponses.add(resp);
                }
            }
            if (ocspIdMatchedResponses.isEmpty()) {
                return null;
            }
            // With one candidate the hash in the reference is not checked.
            if (ocspIdMatchedResponses.size() == 1) {
                return ocspIdMatchedResponses.get(0);
            }
            // Several candidates and no hash make the choice ambiguous, and null is returned.
            if (null == refOcspHash) {
                // З множини відповідей OCSP з однаковими OcspIdentifier без OCSPRepHash неможливо зробити вибір
                return null;
            } else {
                for (BasicOcspResponse resp : ocspIdMatchedResponses) {
                    try {
                        // The hash is recomputed with the reference's algorithm; an unsupported
                        // algorithm skips that candidate.
                        OtherHash respHash = OcspResponsesID.getOtherHash(resp, refOcspHash.getHashAlgorithm());
                        if (Arrays.equals(refOcspHash.getHashValue(), respHash.getHashValue())) {
                            return resp;
                        }
                    } catch (NoSuchAlgorithmException e) {
                        if (DebugHelper.debugging()) {
                            DebugHelper.println("OcspResponsesID.getOtherHash: unsupported hash algorithm: "
                                    + refOcspHash.getHashAlgorithm().getAlgorithm().getId());
                        }
                    }
                }
            }
            return null;
        }


        public Map<CCX509Certificate, List<BasicOcspResponse>> buildRevocationCheckerInfo(final SignatureVerifyOptions verifyOptions,
                final CertificationPath certPath)
                throws CCX509InvalidSignatureFormatException, CCX509CertificateNotFoundException {
            SignedDocumentImpl.this.assertClosed();
            final String methodName = "buildRevocationCheckerInfo: ";
            // Rebuilds the certificate-to-OCSP map from revocationRefs. The ordered certificates
            // come from the certificate references, and each non-root certificate takes the next
            // CrlOcspRef in order; roots take none. Under REQUIRE missing parts throw, otherwise
            // they are skipped or an empty map is returned.
            final IgnoreUseRequire embeddedCertStatusUsage = verifyOptions.getEmbeddedCertStatusUsage();
            final Collection<? extends CCX509Certificate> certList = certPath.getCertificates();
            // Includes the signer's ESS reference first, so the first ref is matched to the
            // signer.
            final Collection<? extends OtherCertIdWithQuirks> certRefs = getCompleteCertificateRefs(true);
            if (certRefs.isEmpty()) {
                if (embeddedCertStatusUsage.required()) {
                    throw new CCX509InvalidSignatureFormatException(
                            "Електронний підпис не містить посилань на сертифікати.");
                } else {
                    return Collections.emptyMap();
                }
            }
            // The certificates of the given path are put into reference order.
            final List<? extends CCX509Certificate> orderedCertList =
                    orderCertList(certRefs, certList);
            // Without revocationRefs nothing can be paired.
            final CompleteRevocationRefs completeRevRefs =
                    getCompleteRevocationRefs();
            if (null == completeRevRefs) {
                if (embeddedCertStatusUsage.required()) {
                    throw new CCX509InvalidSignatureFormatException(
                            "Електронний підпис не містить посилань на відповіді OCSP.");
                } else {
                    return Collections.emptyMap();
                }
            }
            final Collection<? extends CrlOcspRef> revRefs = completeRevRefs.getRefs();
            final RevocationValues revValues =
                    getCompleteRevocationValues();
            // Without OCSP values there is nothing to point the refs at.
            if (null == revValues ||
                !revValues.hasOcspVals()) {
                final String msg = "Електронний підпис не містить відповідей OCSP.";
                DebugHelper.println(msg);
                if (embeddedCertStatusUsage.required()) {
                    throw new CCX509InvalidSignatureFormatException(msg);
                } else {
                    return Collections.emptyMap();
                }
            }
            // All stored responses; findOcspResponse picks from them per reference.
            final Collection<? extends BasicOcspResponse> allOcspRespList =
                    revValues.getOcspVals();
            final LinkedHashMap<CCX509Certificate, List<BasicOcspResponse>> certToRespMap =
                    new LinkedHashMap<CCX509Certificate, List<BasicOcspResponse>>();

            // Revocation refs are matched in order to the non-root certificates of the ordered list
            final Iterator<? extends CCX509Certificate> itOrderedCertList =
                    orderedCertList.iterator();
            final Iterator<? extends CrlOcspRef> itRevRefs = revRefs.iterator();
            CCX509Certificate nextCert;
            int index = 0;
            // Example: certificates [signer, CA, root] and refs [r0, r1] give signer to r0 and CA
            // to r1; the root takes none.
            while (itOrderedCertList.hasNext()) {
                nextCert = itOrderedCertList.next();
                // Roots are skipped and take no ref.
                if (!nextCert.isRoot()) {
                    String msg;
                    if (!itRevRefs.hasNext()) {
                        msg = String.format("В електронному підписі відсутнє посилання на відповідь OCSP. Індекс посилання %d.",
                                Integer.valueOf(index));
                        DebugHelper.println(methodName + msg);
                        DebugHelper.println(methodName + "Пов'язаний сертифікат: " +
                                nextCert);
                        // Under REQUIRE a missing ref is tolerated only when checking is limited
                        // to the signer and the certificate is a CA.
                        if (embeddedCertStatusUsage.required() &&
                                (!verifyOptions.getLimitRevocationCheckToSignerOnly() ||
                                        !nextCert.isCA())) {
                            throw new CCX509InvalidSignatureFormatException(msg);
                        }
                    } else {
                        // The next ref in order is taken even if it proves empty below.
                        final CrlOcspRef crlOcspRef = itRevRefs.next();
                        final OcspListID ocspListId = crlOcspRef.getOcspIds();
                        // A ref without OCSP ids fails under REQUIRE and is otherwise skipped.
                        if (null == ocspListId) {
                            msg = String.format("В електронному підписі відсутні відповіді OCSP у посиланні на інформацію про статус сертифіката. Індекс посилання %d.",
                                    Integer.valueOf(index));
                            DebugHelper.println(msg);
                            DebugHelper.println(methodName + "Пов'язаний сертифікат: " +
                                    nextCert);
                            if (embeddedCertStatusUsage.required()) {
                                throw new CCX509InvalidSignatureFormatException(msg);
                            } //else - просто пропустимо
                        } else {
                            final Collection<? extends OcspResponsesID> respIDList = ocspListId.getResponses();
                            final ArrayList<BasicOcspResponse> certOcspRespList = new ArrayList<BasicOcspResponse>();
                            // Each referenced response is looked up; one that cannot be found
                            // fails only under REQUIRE.
                            for (final OcspResponsesID ocspResponsesId : respIDList) {
                                final BasicOcspResponse resp = findOcspResponse(allOcspRespList, ocspResponsesId);
                                if (null == resp) {
                                    msg = "В електронному підписі не знайдено відповідь OCSP, на яку є посилання: " +
                                            ocspResponsesId.toString();
                                    DebugHelper.println(msg);
                                    if (embeddedCertStatusUsage.required()) {
                                        throw new CCX509InvalidSignatureFormatException(msg);
                                    }
                                } else {
                                    certOcspRespList.add(resp);
                                }
                            }
                            // A certificate appears in the map only when at least one of its
                            // responses was found.
                            if (!certOcspRespList.isEmpty()) {
                                certToRespMap.put(nextCert, certOcspRespList);
                            }
                        }
                    }
                }
                // The index counts every certificate, roots included, so messages show the
                // position in the ordered list.
                index++;
            }
            return certToRespMap;
        }

        public void addSignatureTimestamp(final SignatureCreateOptions sigCreateOptions,
                final CCX509Certificate signingCert) throws CCX509TimeStampException {
            SignedDocumentImpl.this.assertClosed();
            final Collection<? extends String> serverList =
                    sigCreateOptions.getTimestampOptions().getTSAServers();
            CCX509Certificate useTSAServersFromThisCert = null;
            // Here the default for using the signer certificate's TSA servers is true, while
            // sign's content timestamp falls back to the configured value.
            if (sigCreateOptions.getTimestampOptions().getUseTSAFromSigningCertificate().asBoolean(true)) {
                useTSAServersFromThisCert = signingCert;
            }
            // The manager combines the servers in the options with the certificate's.
            final TimestampRequestOptions tsaRequestOptions = x509Mgr.createTSARequestOptions(serverList, useTSAServersFromThisCert);
            addSignatureTimestamp(tsaRequestOptions, signingCert);
        }

        public void addSignatureTimestamp(final TimestampRequestOptions tsaRequestOptions, final CCX509Certificate signingCert) throws CCX509TimeStampException {
            try {
                // The timestamp covers the signature value octets, which getEncryptedDigest reads
                // from the wrapped structure.
                final byte[] stampedData = getEncryptedDigest().getOctets();
                final CryptoConfig cryptoConfig = SignedDocumentImpl.this.getX509Mgr().getConfig().getCryptoConfig();
                // The digest for the request is chosen by the crypto configuration for the signing
                // certificate.
                final AlgorithmIdentifier tsaDigestAlgId = cryptoConfig.getDigestAlgId(signingCert, true);
                final TimestampImpl timestampToken =
                        x509Mgr.createTimestamp(tsaRequestOptions, tsaDigestAlgId, stampedData);
                // Timestamps build up as values of one signatureTimeStampToken attribute.
                X509Attribute attribute = unauthAttributes.getFirst(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
                if (null == attribute) {
                    attribute = new X509Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, timestampToken);
                } else {
                    attribute.addValue(timestampToken);
                }
                unauthAttributes.add(attribute);
                setModified();
            } catch (CCX509TimeStampException e) {
                throw new CCX509TimeStampException(
                        String.format("Помилка отримання позначки часу електронного підпису: %s", e.getLocalizedMessage()),
                        e);
            } catch (CCX509UnsupportedAlgorithmException e) {
                throw new CCX509TimeStampException(
                        String.format("Непідтримуваний алгоритм дайджесту для формування позначки часу електронного підпису: %s",
                                e.getLocalizedMessage()));
            }
        }


        public boolean removeAllSigTimestamps() {
            SignedDocumentImpl.this.assertClosed();
            boolean removed = false;
            while (true) {
                // Removes one attribute per pass until none is left, so every signature timestamp
                // goes.
                X509Attribute attribute = unauthAttributes.removeFirst(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
                if (null == attribute) {
                    break;
                }
                removed = true;
            }
            if (removed) setModified();
            return removed;
        }


        public boolean removeRevocationInfo() {
            SignedDocumentImpl.this.assertClosed();
            boolean removed = false;
            // Only the first revocationValues attribute is removed.
            X509Attribute attribute = unauthAttributes.removeFirst(PKCSObjectIdentifiers.id_aa_ets_revocationValues);
            if (null != attribute) {
                removed = true;
            }
            // Only the first revocationRefs attribute is removed; the result is true if either
            // removal found something.
            attribute = unauthAttributes.removeFirst(PKCSObjectIdentifiers.id_aa_ets_revocationRefs);
            if (null != attribute) {
                removed = true;
            }
            if (removed) {
                setModified();
            }
            return removed;
        }

        @Override
        public boolean removeEmbeddedCertificates(boolean removeAlsoSignerCertificate, boolean removeRefs) {
            SignedDocumentImpl.this.assertClosed();
            boolean removed = false;
            // The signer certificate is removed from the document only when no other signer has
            // the same certificate id.
            if (removeAlsoSignerCertificate) {
                // The cast assumes getCertIdInfo returns a CertificateIdentifier, which the
                // version in this class does.
                final CertificateIdentifier signerCertId = (CertificateIdentifier) getCertIdInfo();
                // Let's see if there are other signers with the same certid
                int sameSignersCount = 0;
                // Counting stops at two, which is enough to know the certificate is shared.
                for (final SignerInfo si : signer_infos) {
                    final CertificateIdentifier cid = (CertificateIdentifier) si.getCertIdInfo();
                    if (signerCertId.equals(cid)) {
                        if (++sameSignersCount > 1) {
                            break;
                        }
                    }
                }
                // This signer counts itself, so a total of one means it is the only user.
                Iterator<CCX509Certificate> itCerts =
                        certificates.iterator();
                // With a shared certificate the loop does not run and the certificate stays.
                while (sameSignersCount <= 1 && itCerts.hasNext()) {
                    CCX509Certificate cert = itCerts.next();
                    CertificateIdentifierInfo certId = cert.getCertificateId();
                    if (signerCertId.equals(certId)) {
                        itCerts.remove();
                        removed = true;
                    }
                }
            }
            // certValues is removed on every call, even when the signer certificate is kept.
            X509Attribute attribute = unauthAttributes.removeFirst(PKCSObjectIdentifiers.id_aa_ets_certValues);
            if (null != attribute) {
                removed = true;
                setModified();
            }
            // certificateRefs is removed only on request.
            if (removeRefs) {
                attribute = unauthAttributes.removeFirst(PKCSObjectIdentifiers.id_aa_ets_certificateRefs);
                if (null != attribute) {
                    removed = true;
                    setModified();
                }
            }
            return removed;
        }


        @Override
        public boolean verifyAndUpgradeSigToType(final SignatureVerifyOptions verifyOptions,
                final SignatureCreateOptions.Quirks quirks, final SignedDocumentSigType newSigType) throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotFoundException, CCX509CertificateNotValidException, CCX509TimeStampException, IllegalArgumentException, IllegalStateException, CCX509SignatureException, CCX509OCSPException, CCX509InvalidSignatureException {
            SignedDocumentImpl.this.assertClosed();
            // Requires embedded content, which is hashed through a digest function.
            if (encap_content_data == null) {
                throw new IllegalStateException("Документ було створено з відкрипленими підписуваними даними.");
            }
            // Quirks and verify options are packed into the options form the main overload takes.
            final UpgradeSigToTypeOptions upgradeOptions =
                    UpgradeSigToTypeOptions.getBuilder().
                            setQuirks(quirks).setSignatureVerifyOptions(verifyOptions).build();
            // An in-memory stream cannot fail on read, so its IOException becomes an internal
            // signature error.
            final ByteArrayInputStream is = new ByteArrayInputStream(encap_content_data);
            final MessageDigestFunction digestFunction =
                    new MessageDigestFunctionImpl(is);
            try {
                return verifyAndUpgradeSigToType(digestFunction, newSigType, upgradeOptions);
            } catch (final CCX509UnsupportedAlgorithmException e) {
                throw new CCX509SignatureException(
                        "Помилка при перевірці електронного підпису: " +
                                e.getLocalizedMessage(), e);
            } catch (final IOException e) {
                throw new CCX509SignatureException("Внутрішня помилка: " +
                        e.getLocalizedMessage(), e);
            }
        }

        @Override
        public boolean verifyAndUpgradeSigToType(final SignatureVerifyOptions verifyOptions,
                final SignatureCreateOptions.Quirks quirks, final InputStream is,
                final SignedDocumentSigType newSigType) throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotFoundException, CCX509CertificateNotValidException, CCX509TimeStampException, CCX509SignatureException, IOException, IllegalArgumentException, CCX509OCSPException, CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException {
            // Same packing as above, with the caller's stream supplying the content.
            final UpgradeSigToTypeOptions upgradeOptions =
                    UpgradeSigToTypeOptions.getBuilder().
                            setQuirks(quirks).setSignatureVerifyOptions(verifyOptions).build();
            final MessageDigestFunction digestFunction = new MessageDigestFunctionImpl(is);
            return verifyAndUpgradeSigToType(digestFunction, newSigType, upgradeOptions);
        }

        @Override
        public boolean verifyAndUpgradeSigToType(final SignatureVerifyOptions verifyOptions,
                final SignatureCreateOptions.Quirks quirks, final MessageDigestFunction digestFunction,
                final SignedDocumentSigType newSigType) throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotFoundException, CCX509CertificateNotValidException, CCX509TimeStampException, IOException, IllegalArgumentException, CCX509SignatureException, CCX509OCSPException, CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException {
            // Same packing, with the caller's digest function.
            final UpgradeSigToTypeOptions upgradeOptions =
                    UpgradeSigToTypeOptions.getBuilder().
                            setQuirks(quirks).setSignatureVerifyOptions(verifyOptions).build();
            return verifyAndUpgradeSigToType(digestFunction, newSigType, upgradeOptions);
        }


		@Override
		public boolean verifyAndUpgradeSigToType(MessageDigestFunction digestFunction, SignedDocumentSigType aNewSigType,
				UpgradeSigToTypeOptions upgradeOptions) throws CCX509InvalidSignatureFormatException,
				CCX509CertificateLoadException, CCX509CertificateNotFoundException, CCX509CertificateNotValidException,
				CCX509TimeStampException, CCX509SignatureException, IOException, IllegalArgumentException,
				CCX509OCSPException, CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException {

			SignedDocumentImpl.this.assertClosed();

			// The target is reduced to its B-level equivalent before comparison, so only
			// attributes this class writes are considered.
			SignedDocumentSigType newSigType = aNewSigType.getBLevelEquivalent();

			SignatureVerifyOptions verifyOptions = upgradeOptions.getSignatureVerifyOptions();
			// getSigType infers the current form from the attributes present.
			SignedDocumentSigType currentSigType = getSigType();

			// Перевіряємо підпис на відповідність поточному рівню
			if (newSigType == currentSigType) {
				// Не потрібно робити оновлення, тільки перевірку

				return verify(verifyOptions, digestFunction);
			}

			// Далі перевіряємо, що апгрейд підтримується
			if (newSigType.compareTo(SignedDocumentSigType.CAdES_X_Long) > 0) {
				// Forms above CAdES_X_Long are not built here.
				throw new IllegalArgumentException(String.format("Не підтримується тип електронного підпису складніший ніж CAdES_X_Long: запитуваний тип %s, існуючий тип: %s", newSigType, currentSigType));
			}

			// Lowering is refused here; downgradeSignature does that.
			if (newSigType.compareTo(currentSigType) < 0) {
				throw new IllegalArgumentException(String.format("Не підтримується пониження типу електронного підпису до %s, існуючий тип: %s", newSigType, currentSigType));
			}

			// CAdES_C is refused as a target, because the branches below write references only
			// together with values.
			if (newSigType == SignedDocumentSigType.CAdES_C) {
				throw new IllegalArgumentException("Непідтримуваний тип цифрового підпису: " + newSigType);
			}

			// Якщо є потреба, створимо мітку часу на підписі

			if (newSigType.hasSigTimestamp()) {
				// The signature timestamp is added before verification, so if verification then
				// fails the document keeps the new timestamp.
				Collection<? extends CCX509Timestamp> sigTimestamps = getSignatureTimestamps();
				if (sigTimestamps.isEmpty()) {
					// The signer certificate found through the document or builder supplies its
					// TSA servers.
					CCX509Certificate signerCert = (CCX509Certificate) get_signing_certificate_info();

					TimestampRequestOptions tsaRequestOptions = TimestampRequestOptions.getBuilder()
							.addServer(x509Mgr.getConfig().getTsaServer())
							.addServerList(signerCert.getTSAServers())
							.enableRequestServerCertificate(x509Mgr.getConfig().getTsaRequestCertificates())
							.build();

					addSignatureTimestamp(tsaRequestOptions, signerCert);
				}
			}

			// Full revocation checking is always requested, so the result holds statuses for the
			// whole path.
			Set<VerifyWithResultOptions> verifyWithResultOptions = new HashSet<VerifyWithResultOptions>();
			verifyWithResultOptions.add(VerifyWithResultOptions.COMPLETE_REV_CHECK);

			if (upgradeOptions.getSkipSignatureVerify()) { verifyWithResultOptions.add(VerifyWithResultOptions.SKIP_SIGNATURE_VERIFICATION); }
			if (upgradeOptions.getSkipSigTimestampVerify()) { verifyWithResultOptions.add(VerifyWithResultOptions.SKIP_SIG_TIMESTAMP_VERIFICATION); }
			if (upgradeOptions.getSkipDataTimestampVerify()) { verifyWithResultOptions.add(VerifyWithResultOptions.SKIP_DATA_TIMESTAMP_VERIFICATION); }

			// When revocation values will be written, the OCSP cache is bypassed so only fresh
			// responses are stored.
			if (newSigType.hasRevocationValues()) {
				verifyWithResultOptions.add(VerifyWithResultOptions.NO_CACHE_OCSP);
			}

			// Перевіряємо, що вхідний підпис справді відповідає зазначеному рівню
			SignatureVerifyOptions.Builder builder = SignatureVerifyOptions.getBuilder().set(verifyOptions);

			// Мітку часу на підписі перевіряємо в будь-якому разі, якщо вона присутня
			if (verifyOptions.getSignatureTimestampOption() == SignatureVerifyOptions.TimestampOption.IGNORE) {
				// IGNORE is raised to VERIFY_IF_PRESENT, so a timestamp that exists, including one
				// just added, is verified.
				builder.setSignatureTimestampOption(SignatureVerifyOptions.TimestampOption.VERIFY_IF_PRESENT);
			}

			SignatureVerifyOptions verifyOptionsMod = builder
					.build();

			// The verification result supplies both the path and the revocation statuses written
			// below.
			SigVerificationResult verificationResult = verifyWithResult(verifyOptionsMod, digestFunction, verifyWithResultOptions);
			// An invalid signature returns false before any references or values are written.
			if (!verificationResult.isSigValid()) {
				return false;
			}

			// The path from verification decides which CA certificates are referenced.
			CertificationPath certPath = verificationResult.getCertPath();

			SignatureCreateOptions.Quirks quirks = upgradeOptions.getQuirks();
			// Ефективне значення режиму сумісності для посилань на CA сертифікати з урахуванням конфігурації
			boolean caCertRefsIITQuirksEnabled = SignatureCreateOptions.Quirks.getCaCertRefsIITQuirksEffectiveValue(quirks, x509Mgr.getConfig());

			// Forms with certificate values also embed the signer certificate and write
			// certValues.
			boolean addCertValues = newSigType.hasCertValues();
			boolean addCertRefs = newSigType.hasCertRefs();

			// Forms without certificate references skip both references and values.
			if (addCertRefs)
			{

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

			// Revocation data is written only for forms that carry values.
			boolean addRevCheckValues = newSigType.hasRevocationValues();

			if (addRevCheckValues) {

				CertificateRevocationCheckResult revCheckResult = verificationResult.getRevocationCheckResult();

				// 3. Записуємо відповіді сервера у підпис
				try {
					// An unsupported algorithm here becomes a signature exception with the cause
					// kept.
					setRevocationInfo(quirks, certPath, revCheckResult);
				} catch (CCX509UnsupportedAlgorithmException e) {
					throw new CCX509SignatureException("Помилка додавання інформації про статус сертифіката до електронного підпису: " + e.getLocalizedMessage(), e);
				}
			}

			return true;
		}

		@Override
		public boolean baselineUpgradeSignatureLevel(SignatureLevel newSigLevel,
				MessageDigestFunction digestFunc, TimestampRequestOptions tsaRequestOptions)
				throws CCX509InvalidSignatureFormatException, CCX509CertificateNotFoundException,
				CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509SignatureException,
				CCX509TimeStampException, CCX509OCSPException, IllegalArgumentException,
				CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException,
				IOException {

			// Loaded first, because it supplies the default TSA servers.
			CCX509Certificate signerCert = (CCX509Certificate) get_signing_certificate_info();

			// Without request options, the configured TSA plus the signer certificate's servers
			// are used.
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
			// The new level has to be strictly higher; for example B_T to B_T throws.
			if (currentSigLevel.compareTo(newSigLevel) >= 0) {
				throw new IllegalArgumentException(String.format("Новий рівень підпису (%s) повинен бути вищим за наявний (%s)", newSigLevel, currentSigLevel));
			}

			/// 1. Перевіримо, що документ був підписаний справжнім ключем
			SignatureVerifyOptions verifyOptions = SignatureVerifyOptions.getBuilder()
					.setSigLevel(currentSigLevel)
					.setLimitRevocationCheckToSignerOnly(false)
					.setSkipValidityCheck(false)
					.build();

			// Data timestamps are skipped while checking the current level.
			Set<VerifyWithResultOptions> verifyWithResultOptions = new HashSet<VerifyWithResultOptions>();
			verifyWithResultOptions.add(VerifyWithResultOptions.SKIP_DATA_TIMESTAMP_VERIFICATION);
			// Verifies at the current level with revocation checked over the whole path and
			// validity checks on.
			SigVerificationResult verificationResult = verifyWithResult(verifyOptions, digestFunc, verifyWithResultOptions);
			if (!verificationResult.isSigValid()) {
				return false;
			}

			// 2. Вносимо мітку часу на підпис
			if (newSigLevel.hasSignatureTimestamp() && ! currentSigLevel.hasSignatureTimestamp()) {
				// Необхідно додати мітку часу на підпис
				Collection<? extends CCX509Timestamp> sigTimestamps = getSignatureTimestamps();
				// Adds a signature timestamp only if none exists.
				if (sigTimestamps.isEmpty()) {
					addSignatureTimestamp(tsaRequestOptions, signerCert);
				}
			}

			// 3. Вносимо в підпис архівну мітку часу або інформацію про підтвердження статусу сертифікатів
			if (newSigLevel.hasArchiveTimeStamp()) {
				// Archive timestamps and B_LT validation data are alternatives; the archive path
				// adds validation data itself.
				addArchiveTimeStamp(tsaRequestOptions);
			} else if (newSigLevel.compareTo(SignatureLevel.LEVEL_B_LT) == 0) {
				// B_LT only merges the collected validation data into the document.
				baselineAddValidationInfo();
			}

			return true;
		}

		@Override
		public void baselineDowngradeSignatureLevel(SignatureLevel newSigLevel) {
			// Перевіримо чи запитуваний рівень належить до базових
			if (newSigLevel == SignatureLevel.LEVEL_UNKNOWN) {
				throw new IllegalArgumentException(String.format("Неприпустимий затребуваний рівень підпису: %s.", newSigLevel));
			}

			// Визначаємо поточний рівень підпису
			SignatureLevel currentSigLevel = getSignatureLevel();
			// The new level has to be strictly lower.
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
				// Long-term data lives at document level and may serve other signers, so removing
				// it is refused when there are several signers.
				if (sdoc.get_signers_count() > 1) {
					throw new IllegalStateException("Неможливо видалити інформацію для довготривалого зберігання, оскільки існує ще один або декілька підписів, які можуть її використовувати.");
				}
			}

			// Виконуємо дії по зниженню рівня підпису

			if (removeArchTimeStamps) {

				// All v3 archive timestamp attributes are removed.
				if (unauthAttributes.removeAll(DSTUObjectIdentifiers.id_aa_ets_archiveTimestampV3)) {
					setModified();
				}
			}

			if (removeLongTermInfo) {
				// Видаляємо список CRL листів, якщо є

				crls.clear();

				// Видаляємо сертифікати, що не є корисними при перевірці цього підпису
				CertificateIdentifier signerCertId = getSignerCertId();

				// Only embedded certificates matching this signer's identifier stay; CA
				// certificates and all revocation data go.
				CertificateSelector selector = new CertificateSelector();
				selector.setSignerIdentifier(signerCertId);

				Iterator<CCX509Certificate> embeddedCertList = getSdoc().certificates.iterator();
				while (embeddedCertList.hasNext()) {
					CCX509Certificate embeddedCert = embeddedCertList.next();

					// The removal works on the document's live list through its iterator.
					if (!selector.matches(embeddedCert)) {
						embeddedCertList.remove();
					}
				}
			}

			if (removeSigTimeStamps) {
				// All signature timestamp attributes are removed.
				if (unauthAttributes.removeAll(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken)) {
					setModified();
				}
			}
		}


		public boolean addCompleteValidationInfo() throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509TimeStampException, CCX509SignatureException, CCX509OCSPException, IllegalArgumentException, CCX509UnsupportedAlgorithmException, IOException, CCX509InvalidSignatureException {

			// Nothing is added when revocationValues already exist; the result is then false.
			RevocationValues revValues = getCompleteRevocationValues();

			if (null != revValues) {
				// Якщо в підписи вже є валідаційні дані то нічого не можемо зробить
				return false;
			}

			// The options switch off timestamp checks and limit nothing, so verification only
			// gathers the path and full revocation results.
			SignatureVerifyOptions verifyOptions = SignatureVerifyOptions.getBuilder()
					.setDataTimestampOption(SignatureVerifyOptions.TimestampOption.IGNORE)
					.setSignatureTimestampOption(SignatureVerifyOptions.TimestampOption.IGNORE)
					.setEmbeddedCertStatusUsage(IgnoreUseRequire.USE)
					.setEmbeddedCertStatusUsage(IgnoreUseRequire.USE)
					.setLimitRevocationCheckToSignerOnly(false)
					.build();

			// Skipping the signature and timestamp checks leaves path validation as the only real
			// check; bypassing the cache gives fresh OCSP responses to store.
			Set<VerifyWithResultOptions> verifyWithResultOptions = new HashSet<VerifyWithResultOptions>();
			verifyWithResultOptions.add(VerifyWithResultOptions.COMPLETE_REV_CHECK);
			verifyWithResultOptions.add(VerifyWithResultOptions.SKIP_SIGNATURE_VERIFICATION);
			verifyWithResultOptions.add(VerifyWithResultOptions.SKIP_SIG_TIMESTAMP_VERIFICATION);
			verifyWithResultOptions.add(VerifyWithResultOptions.SKIP_DATA_TIMESTAMP_VERIFICATION);
			verifyWithResultOptions.add(VerifyWithResultOptions.NO_CACHE_OCSP);

			// The embedded content is hashed for the call, even though the signature check itself
			// is skipped.
			ByteArrayInputStream is = new ByteArrayInputStream(encap_content_data);
			MessageDigestFunction digestFunction  = new MessageDigestFunctionImpl(is);

			// Path validation throws on an invalid path, so this method never records data for an
			// invalid one.
			SigVerificationResult verificationResult = verifyWithResult(verifyOptions, digestFunction, verifyWithResultOptions);

			// The statuses from this run are the ones written below.
			CertificateRevocationCheckResult revCheckResult = verificationResult.getRevocationCheckResult();
			// Default quirks are used, combined with the configuration for the reference format.
			SignatureCreateOptions.Quirks quirks =SignatureCreateOptions.Quirks.getDefaults();

			CertificationPath certPath = verificationResult.getCertPath();
			// Ефективне значення режиму сумісності для посилань на CA сертифікати з урахуванням конфігурації
			boolean caCertRefsIITQuirksEnabled = SignatureCreateOptions.Quirks.getCaCertRefsIITQuirksEffectiveValue(quirks, x509Mgr.getConfig());

			// 1. Записуємо у підпис сертифікат підписувача
			CCX509Certificate signerCert = certPath.getUserCert();
			// The signer certificate goes to the document level, then references, values and
			// revocation info are added to this signer.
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


        /**
         * Видалення атрибутів
         * id_aa_ets_revocationValues
         * id_aa_ets_revocationRefs.
         */
        public void removeRevocationValues()
        {
            // revocation values
            unauthAttributes.removeFirst(PKCSObjectIdentifiers.id_aa_ets_revocationValues);

            // revocation refs
            unauthAttributes.removeFirst(PKCSObjectIdentifiers.id_aa_ets_revocationRefs);

            // The signer is marked modified even when neither attribute existed.
            setModified();
        }

        @Override
        public void downgradeSignature( SignedDocumentSigType aNewSigType ) throws IllegalArgumentException
        {
            // Trims a CAdES form down without adding anything.
            assertClosed();

            // визначаємо еквівалентний тип B-рівня (даний метод лише обрізає підпис, але не добудовує його)
            SignedDocumentSigType newSigType = aNewSigType.getBLevelEquivalent();
            // The current form is inferred from the attributes, as in the upgrade path.
            SignedDocumentSigType currentSigType = getSigType();

            // Equal forms leave the signature unchanged.
            if (newSigType == currentSigType) {
                return; // нічого понижувати
            }

            // перевіряємо, що новий тип не вищий за поточний
            if (newSigType.compareTo(currentSigType) > 0)
                throw new IllegalArgumentException("Неприпустиме значення типу електронного підпису: " + newSigType);

            // знаємо, що тип існуючого підпису - повинен на рівні самому /або вищим/ нового підпису

            if (newSigType == SignedDocumentSigType.CAdES_C)
                throw new IllegalArgumentException("Непідтримуваний тип електронного підпису: " + newSigType);

            // видаляємо лише зайві частки
            boolean removeCertRefs = false;
            boolean removeCertValues = false;
            boolean removeSigTimestamp = false;

            boolean removeRevRefs = false;
            boolean removeRevValues = false;

            // Removing references also removes values, since values without references are not
            // kept.
            if (currentSigType.hasCertRefs() && !newSigType.hasCertRefs()) {
                removeCertValues = true;
                removeCertRefs = true;
            }

            // Values can be removed while the references stay.
            if (currentSigType.hasCertValues() && !newSigType.hasCertValues()) {
                removeCertValues = true;
            }

            // All signature timestamps go when the target form has none.
            if (currentSigType.hasSigTimestamp() && !newSigType.hasSigTimestamp())
                removeSigTimestamp = true;

            // Revocation refs and values are removed together in both cases.
            if (currentSigType.hasRevocationRefs() && !newSigType.hasRevocationRefs()) {
                removeRevValues = true;
                removeRevRefs = true;
            }

            // Losing values also removes refs, so no refs remain that point to missing responses.
            if (currentSigType.hasRevocationValues() && !newSigType.hasRevocationValues()) {
                removeRevValues = true;
                removeRevRefs = true;
            }

            // спочатку - refs
            if (removeCertRefs) {
                unauthAttributes.removeAll(PKCSObjectIdentifiers.id_aa_ets_certificateRefs);
                setModified();
            }

            if (removeCertValues) {
                unauthAttributes.removeAll(PKCSObjectIdentifiers.id_aa_ets_certValues);
                setModified();
            }

            if (removeSigTimestamp) {
                unauthAttributes.removeAll(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
                setModified();
            }

            if (removeRevRefs) {
                unauthAttributes.removeAll(PKCSObjectIdentifiers.id_aa_ets_revocationRefs);
                setModified();
            }

            if (removeRevValues) {
                unauthAttributes.removeAll(PKCSObjectIdentifiers.id_aa_ets_revocationValues);
                setModified();
            }
        }

        @Override
        public String toString()
        {
            // A closed document prints a marker instead of reaching fields that are gone.
            if (closed)
                return "<Документ було закрито>";

            StringBuffer sb = new StringBuffer();

            try {
                // Building the path can fail or need the network; any failure is replaced by a
                // placeholder text.
                CCX509Certificate cc = getSignerCertPath().getUserCert();
                sb.append(X509CertHelper.getCertNamesSerialAndKeyIdText(cc));

            } catch (Exception e) {
                DebugHelper.println("SignerInfo: " + e.getLocalizedMessage());
                DebugHelper.println(e);
                sb.append("<Інформація про сертифікат не може бути отримана>");
            }

            sb.append('\n');

            Date signing_time = null;

            try {
                // A malformed signing time shows as missing rather than failing toString.
                signing_time = get_signing_time();
            } catch (Exception e) { }

            sb.append("Час підпису:\t");
            if (signing_time == null)
                sb.append("н/д");
            else
                sb.append(signing_time.toString());

            return sb.toString();
        }

        public List<TimestampImpl> getTimeStampsFromUnauthAttributes( ASN1ObjectIdentifier attrOid )
        {
            // Parsing is done by a shared helper using this document's manager.
            return CAdESUtils.getTimeStamps(x509Mgr, unauthAttributes, attrOid);
        }

        @Override
        public List<? extends CCX509Timestamp> getArchiveTimeStamps()
        {
            return getArchiveTimeStampsV3();
        }

        /**
         * Повернути масив атрибутів id-aa-ets-archiveTimestampV3
         *
         * @return Зустрінуті позначки часу архівної версії 3.
         */
        public List<TimestampImpl> getArchiveTimeStampsV3()
        {
            assertClosed();

            @SuppressWarnings("UnnecessaryLocalVariable")
            List<TimestampImpl> tsList = getTimeStampsFromUnauthAttributes(DSTUObjectIdentifiers.id_aa_ets_archiveTimestampV3);

            return tsList;
        }

        @Override
        public List<TimestampImpl> getSignatureTimestamps()
        {
            assertClosed();

            // Only the unsigned signatureTimeStampToken attributes are read.
            return getTimeStampsFromUnauthAttributes(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        }

        @Override
        public List<TimestampImpl> getContentTimestamps()
        {
            // Content timestamps sit in the signed attributes, unlike signature timestamps.
            return CAdESUtils.getTimeStamps(x509Mgr, authAttributes, PKCSObjectIdentifiers.id_aa_ets_contentTimestamp);
        }

        /**
         * Повернути першу позначку часу id-aa-ets-contentTimestamp з переданих атрибутів.
         *
         * @return Зустрінуту перше позначку часу, або null, якщо не було жодної позначки часу.
         */
        @Override
        public TimestampImpl getContentTimestamp() {

            // The first timestamp in attribute order, or null when there is none.
            List<TimestampImpl> timeStampList = getContentTimestamps();
            if (timeStampList.isEmpty())
                return null;

            return timeStampList.get(0);
        }

        public AlgorithmIdentifier getDigestAlgorithm()
        {
            // Goes through getSignerInfo, so it reads a rebuilt structure when attributes changed.
            return getSignerInfo().getDigestAlgorithm();
        }

        public AlgorithmIdentifier getDigestEncryptionAlgorithm()
        {
            return getSignerInfo().getDigestEncryptionAlgorithm();
        }

        public ASN1OctetString getEncryptedDigest()
        {
            // Reads the wrapped structure directly; attribute edits never change the signature
            // value.
            return signerInfo.getEncryptedDigest();
        }

        public ply.bouncycastle.asn1.cms.SignerIdentifier getSID()
        {
            return signerInfo.getSID();
        }

        public ply.bouncycastle.asn1.cms.SignerInfo getSignerInfo()
        {
            // Rebuilding keeps SID, algorithms and the signature value and takes only the
            // attributes from the sets. Example: after one added timestamp the count is 1, the
            // structure is rebuilt once and the count goes back to 0.
            if (modificationCount > 0) { // після змін атрибутів SignerInfo перебудовується
                // An empty signed set is written as absent.
                ASN1Set authAttrs = authAttributes == null || authAttributes.isEmpty() ? null : authAttributes.toASN1Set();

                ASN1Set unauthAttrs = null;
                // An empty unsigned set is written as absent, so the optional field is left out.
                if (!unauthAttributes.isEmpty())
                    unauthAttrs =  unauthAttributes.toASN1Set();

                ply.bouncycastle.asn1.cms.SignerInfo signerInfo =
                        new ply.bouncycastle.asn1.cms.SignerInfo(
                                this.signerInfo.getSID(),
                                this.signerInfo.getDigestAlgorithm(),
                                authAttrs,
                                this.signerInfo.getDigestEncryptionAlgorithm(),
                                this.signerInfo.getEncryptedDigest(),
                                unauthAttrs);
                // The rebuilt structure replaces the old one, and later calls return it without
                // rebuilding.
                this.signerInfo = signerInfo;
                modificationCount = 0;
            }

            return this.signerInfo;
        }

        @Override
        public DERObject toASN1Object()
        {
            // The encoding reflects pending attribute edits.
            return getSignerInfo().getDERObject();
        }

        /**
         * Отримати значення атрибута id_aa_ets_revocationRefs.
         * @return rrefs
         * @throws CCX509InvalidSignatureFormatException
         */
        public CompleteRevocationRefs getCompleteRevocationRefs() throws CCX509InvalidSignatureFormatException
        {
            assertClosed();

            // Only the first revocationRefs attribute and its first value are read.
            X509Attribute attr = this.unauthAttributes.getFirst(PKCSObjectIdentifiers.id_aa_ets_revocationRefs);
            if (null == attr || attr.isEmpty())
                return null; // атрибут відсутній

            // An absent or empty attribute returns null rather than an error.
            DEREncodable obj = attr.getValues().iterator().next();
            if (null == obj)
                return null;

            try {

                CompleteRevocationRefs refs = CompleteRevocationRefs.getInstance(obj);
                return refs;

            } catch (IllegalArgumentException e) {
                throw new CCX509InvalidSignatureFormatException("Помилка у форматі атрибута id-aa-ets-revocationRefs: " + e.getLocalizedMessage(), e);
            }
        }

        /**
         * Отримати значення атрибута id_aa_ets_revocationValues.
         * @return rvals
         * @throws CCX509InvalidSignatureFormatException
         */
        public RevocationValues getCompleteRevocationValues() throws CCX509InvalidSignatureFormatException
        {
            assertClosed();

            // Same rule for revocationValues: first attribute, first value, null when absent.
            X509Attribute attr = this.unauthAttributes.getFirst(PKCSObjectIdentifiers.id_aa_ets_revocationValues);
            if (null == attr || attr.isEmpty())
                return null; // атрибут відсутній

            DEREncodable obj = attr.getValues().iterator().next();
            if (null == obj)
                return null;

            try {

                RevocationValues revValues = RevocationValues.getInstance(obj);
                return revValues;

            } catch (IllegalArgumentException e) {
                String errorMsg = "Помилка у форматі атрибута id-aa-ets-revocationValues: " + e.getLocalizedMessage();
                DebugHelper.println(errorMsg);
                throw new CCX509InvalidSignatureFormatException(errorMsg, e);
            }
        }

        /**
         * Верифікація позначки часу по-частки підпису.
         *
         * @param ts            Позначки часу, що треба верифікувати.
         * @throws CCX509TimeStampException Помилка верифікації позначки часу.
         * @throws CCX509CertificateNotFoundException Сертифікат цифрового підпису не знайдено.
         * @throws CCX509CertificateLoadException Помилка при завантаженні сертифікату завірки підпису.
         * @throws CCX509CertificateNotValidException Сертифікат цифрового підпису недійсний.
         * @throws CCX509OCSPException CCX509OCSPException
         * @throws CCX509UnsupportedAlgorithmException CCX509UnsupportedAlgorithmException
         * @throws java.lang.IllegalStateException Помилка використання документу, якого було закрито.
         * @throws IllegalArgumentException IllegalArgumentException
         * @throws CCX509InvalidSignatureException Помилка: неправильний електронний підпис.
         */
        public void verifySignatureTimestamp(
                TimestampImpl ts,
                SignatureVerifyOptions options
        )
                throws CCX509TimeStampException,
                        CCX509CertificateNotFoundException,
                        CCX509CertificateLoadException,
                        CCX509CertificateNotValidException,
                        CCX509OCSPException,
                        CCX509UnsupportedAlgorithmException,
                        IllegalStateException,
                        IllegalArgumentException,
                        CCX509InvalidSignatureException
        {
            assertClosed();

            // The stamped data is the signature value octets, as in addSignatureTimestamp.
            byte[] encryptedDigest = getEncryptedDigest().getOctets();

            // перший крок - перевірка валідності підпису

            boolean sigValid = false;
            try {
                // First the token's own signature is checked; a check error and an invalid result
                // both become timestamp exceptions.
                sigValid = ts.verifySignature(options);
            } catch (CCX509SignatureException e) {
                throw new CCX509TimeStampException("Неможливо перевірити електронний підпис позначки часу: " + e.getLocalizedMessage(), e);
            }

            if (!sigValid)
                throw new CCX509TimeStampException("Недійсний електронний підпис позначки часу електроннго підпису.");

            // другий крок -- перевірка відповідності хешу підпису

            MessageImprint msgImprint = ts.getMessageImprint();
            byte[] tsContentHash = msgImprint.getHashedMessage();

            try {
                // Second, the signature value is hashed with the token's imprint algorithm and
                // compared with the imprint.
                Digest digest = DigestFactory.getInstance(msgImprint.getHashAlgorithm());
                digest.update(encryptedDigest, 0, encryptedDigest.length);

                byte[] digestValue = new byte[digest.getDigestSize()];
                digest.doFinal(digestValue, 0);

                // A validly signed token over other data is rejected.
                if (!Arrays.equals(digestValue, tsContentHash))
                    throw new CCX509TimeStampException("Позначка часу електронного підпису дійсна, але вона не відповідає даним.");
            } catch (CCX509UnsupportedAlgorithmException e) {
                throw new CCX509TimeStampException("Непідтримуваний алгоритм гешування у позначці часу.", e);
            }
        }

        /**
         * Верифіковує всі позначки часу у списку і повертає найдавнішу.
         * В разі виявлення помилки у будь-якій з позначок буде кинуто помилку.
         *
         * @param tsList Список позначок часу електронного підпису.
         * @param skipSigTimestampVerification
         *      Пропустити перевірку позначок часу.
         * @return Найдавнішу позначку часу, або null якщо список порожній.
         * @throws CCX509TimeStampException Недійсний електронний підпис позначки часу електронного підпису.
         * @throws CCX509CertificateNotFoundException Сертифікат цифрового підпису не знайдено.
         * @throws CCX509CertificateLoadException Помилка при завантаженні сертифікату завірки підпису.
         * @throws CCX509CertificateNotValidException Сертифікат цифрового підпису недійсний.
         * @throws CCX509OCSPException CCX509OCSPException
         * @throws CCX509UnsupportedAlgorithmException CCX509UnsupportedAlgorithmException
         * @throws IllegalArgumentException IllegalArgumentException
         * @throws CCX509InvalidSignatureException Недійсний електронний підпис позначки часу електронного підпису.
         */
        public TimestampImpl verifyAllSignatureTimestamps(
                Collection<? extends CCX509Timestamp> tsList,
                SignatureVerifyOptions verifyOptions,
                boolean skipSigTimestampVerification
        )
                throws CCX509TimeStampException,
                        CCX509CertificateNotFoundException,
                        CCX509CertificateLoadException,
                        CCX509CertificateNotValidException,
                        CCX509OCSPException,
                        CCX509UnsupportedAlgorithmException,
                        IllegalStateException,
                        IllegalArgumentException,
                        CCX509InvalidSignatureException {
            assertClosed();

            // Checks each token unless skipping was requested, stopping at the first failure, and
            // returns the earliest by getTime.
            TimestampImpl oldestTimestamp = null;
            Date oldestDate = null;

            ArrayList<CCX509Timestamp> sortedTsList = new ArrayList<CCX509Timestamp>(tsList);
            Collections.sort(sortedTsList, new Comparator<CCX509Timestamp>(){
                @Override
                public int compare(CCX509Timestamp left, CCX509Timestamp right) {
                    long timeLeft = left.getTime().getTime();
                    long timeRight = right.getTime().getTime();
                    return Long.compare(timeLeft, timeRight);
                }
            });


            // Tokens are visited in the collection's order, and the earliest is tracked with a
            // strict before test.
            for (CCX509Timestamp t : tsList) {
                TimestampImpl ts = (TimestampImpl)t;

                // With skipping, tokens are only compared by time.
                if (!skipSigTimestampVerification)
                    verifySignatureTimestamp(ts, verifyOptions);

                Date date = ts.getTime();

                boolean isOldest = false;

                // Equal times keep the token seen first.
                if (oldestDate == null)
                    isOldest = true;
                else if (date.before(oldestDate))
                    isOldest = true;

                if (isOldest) {
                    oldestDate = date;
                    oldestTimestamp = ts;
                }
            }

            return oldestTimestamp;
        }

        /**
         * Перевірка коректності підпису зі збереження результатів перевірки ланцюга сертифікації.
         *
         * @param options
         * @param detached_data Дані документа.
         * @param verifyOptions Параметри перевірки.
         * @return Результат перевірки підпису.
         * @throws CCX509InvalidSignatureFormatException
         * @throws CCX509CertificateLoadException CCX509CertificateLoadException
         * @throws CCX509CertificateNotValidException CCX509CertificateNotValidException
         * @throws CCX509TimeStampException CCX509TimeStampException
         * @throws CCX509SignatureException CCX509SignatureException
         * @throws IOException Помилка читання даних документа
         * @throws CCX509OCSPException CCX509OCSPException
         * @throws IllegalArgumentException IllegalArgumentException
         * @throws CCX509UnsupportedAlgorithmException CCX509UnsupportedAlgorithmException
         */
        SigVerificationResult verifyWithResult(SignatureVerifyOptions options,
                                               InputStream detached_data,
                                               Set<? extends VerifyWithResultOptions> verifyOptions
        )
                throws CCX509InvalidSignatureFormatException,
                        CCX509CertificateLoadException,
                        CCX509CertificateNotValidException,
                        CCX509TimeStampException,
                        CCX509SignatureException,
                        IOException,
                        CCX509OCSPException,
                        IllegalArgumentException,
                        CCX509UnsupportedAlgorithmException,
                        CCX509InvalidSignatureException
        {
            // Wraps the stream as a digest function and delegates.
            MessageDigestFunction digestFunction = new MessageDigestFunctionImpl(detached_data);

            return verifyWithResult(options, digestFunction, verifyOptions);
        }

        
        public SigVerificationResult verifyWithResult(
                SignatureVerifyOptions options, 
                MessageDigestFunction digestFunction,
                Set<? extends VerifyWithResultOptions> verifyOptions
            )
            throws 
                CCX509InvalidSignatureFormatException,
                CCX509CertificateLoadException, 
                CCX509CertificateNotValidException, 
                CCX509TimeStampException, 
                CCX509SignatureException, 
                IOException, 
                CCX509OCSPException,
                IllegalArgumentException,
                CCX509UnsupportedAlgorithmException,
                CCX509InvalidSignatureException
        {
            // Checks the signature in order: signed attributes, certification path, ESS hash,
            // timestamps, path validation with revocation, content digest, content timestamps, and
            // finally the cryptographic signature. A digest or signature mismatch returns an
            // invalid result; structural and validation errors throw.
            SignedDocumentImpl.this.assertClosed(); 
            
            // Baseline options are handled by the separate baseline path.
            if (options.isBaselineLevelSig()) {
                return baselineVerifyWithResult(options, digestFunction, verifyOptions);
            }
            
            final String methodName = "verifyWithResult: ";
            
            // The flags come from the caller's set; an empty set means a full check.
            boolean skipSignatureVerification = verifyOptions.contains(VerifyWithResultOptions.SKIP_SIGNATURE_VERIFICATION);
            boolean skipDataTimestampVerification = verifyOptions.contains(VerifyWithResultOptions.SKIP_DATA_TIMESTAMP_VERIFICATION);
            boolean skipSigTimestampVerification = verifyOptions.contains(VerifyWithResultOptions.SKIP_SIG_TIMESTAMP_VERIFICATION);
            boolean nocacheOcsp = verifyOptions.contains(VerifyWithResultOptions.NO_CACHE_OCSP);

            ValidationRelatedInfo vri = options.getValidationRelatedInfo();
            CryptoConfig cryptoConfig = SignedDocumentImpl.this.getX509Mgr().getConfig().getCryptoConfig();
            
            if (DebugHelper.debugging()) {
                DebugHelper.println(methodName + "verifyOptions: " + options);
            }

            // The digest algorithm is read from the SignerInfo, the same one the signer hashed the
            // content with.
            AlgorithmIdentifier digest_alg_id = getDigestAlgorithm();
            
            DigestInfo contentDigestInfo;

            // Without signed attributes there is no message-digest, so the signature cannot be
            // tied to the content.
            if (authAttributes.isEmpty()) {
                throw new CCX509InvalidSignatureFormatException("Відсутні підписані атрибути.");
            }

            // Counter-signatures sign another signature rather than the content, so their content
            // type is not compared.
            if (!counterSignature) {
                ASN1ObjectIdentifier content_type = get_content_type();

                if (!content_type.equals(encap_content_type)) {
                    throw new CCX509InvalidSignatureFormatException("У підписаних атрибутах значення content-type не співпадає"
                            + " з тим, що вказане у SignedData.");
                }
            }

            // Read before the path is built, so a missing message-digest fails early.
            byte[] messageDigestBytes = get_message_digest();

            // The attribute's time is used only when options allow untrusted times and the
            // signature is not PAdES-compatible. The final time follows this order: attribute or
            // now, then the oldest signature timestamp, then the VRI time. Example: attribute
            // 10:00, timestamp 10:05, VRI 12:00 gives 12:00.
            Date signing_time = (options.getUseUntrustedSigType() && !options.isPAdESCompatibleSignature()) ? get_signing_time() : null;

            IgnoreUseRequire embeddedCertUsage = options.getEmbeddedCertsUsage();
            // The path is built from embedded and VRI certificates as the options allow.
            CertificationPath certPath = this.getSignerCertPath(embeddedCertUsage, options, vri);

            CCX509Certificate signer_cert = certPath.getUserCert();
            ESSCertIDv2[] cert_id_v2_list = null;

            // Compares signingCertificateV2 entry 0 with the found certificate, hashed with the
            // same algorithm.
            if (!relaxed_attribute_checking) {
                try {
                    cert_id_v2_list = get_cert_id_v2();
                    // get_cert_id_v2 guarantees an entry at index 0.
                    ESSCertIDv2 signerCertId = cert_id_v2_list[0];
                    ESSCertIDv2 loadedSignerCertId = signer_cert.get_ESSCertIDv2(cryptoConfig, signerCertId.getHashAlgorithm());

                    byte[] signerCertHash = signerCertId.getCertHash();
                    byte[] loadedSignerCertHash = loadedSignerCertId.getCertHash();

                    if (!Arrays.equals(signerCertHash, loadedSignerCertHash)) {
                        throw new CCX509SignatureException("Завантажений сертифікат підписувача не відповідає тому, що вказаний в підписі в ідентифікаторі ESSCertIDv2.");
                    }
                } catch (Exception e) {
                    throw new CCX509SignatureException("Помилка у структурі ідентифікатора сертифіката підписувача ESSCertIDv2: " + e.getLocalizedMessage(), e);
                }
            }

            // Without a trusted time, validation uses the current time.
            if (null == signing_time) {
                signing_time = new Date();
            }
            
            // IGNORE skips signature timestamps entirely.
            TimestampOption sigTimestampOption = options.getSignatureTimestampOption();
            
            if (sigTimestampOption != TimestampOption.IGNORE) {
                // Signature timestamps come from the unsigned attributes.
                Collection<? extends CCX509Timestamp> tsList = getSignatureTimestamps();

                TimestampImpl oldestTimestamp = null;
                
                if (!tsList.isEmpty()) {
                    
                    // Timestamp options are derived from the signature options.
                    SignatureVerifyOptions tsVerifyOptions = CAdESUtils.deriveTimestampVerifyOptions(options);
                    oldestTimestamp = verifyAllSignatureTimestamps(tsList, tsVerifyOptions, skipSigTimestampVerification);
                } else {
                    // An absent timestamp is an error only with VERIFY_OR_FAIL_IF_NOT_PRESENT.
                    if (sigTimestampOption == TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT) {
                        throw new CCX509TimeStampException("Електронний підпис не був завірений позначкою часу.");
                    }
                }

                // The oldest timestamp's time replaces the previous signing time.
                if (null != oldestTimestamp) { // якщо є позначка часу підпису, то...
                    signing_time = oldestTimestamp.getTime(); // ... вважаємо датою підпису час timestamp-у.
                }
            }

            // A VRI validation time takes priority over any time found before.
            if (null != vri && null != vri.getValidationTime()) { // але у випадку, якщо нам наперед відоме бажаний час валідації... 
                signing_time = vri.getValidationTime();  // ... то ми його й використовуємо.
            }     
            
            // Validate the signer's certification path at the signing time.
            CertificateRevocationCheckResult revCheckResult = null;

            // Path validation is skipped only when the options ask for it; the result is then
            // empty.
            if (!options.getSkipCertValidityCheck()) {
                CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
                CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.SIGN_VERIFY;
                CertificationPathValidator certPathValidator = x509Mgr.getCertPathValidator(op);
                CertificationPathValidatorParameters validatorParams = certPathValidator.getParameters();
                // The validator gets the manager's builder, which the VRI branch may extend with
                // certificates.
                validatorParams.setCertPathBuilder(pathBuilder);
                
                CertificateRevocationCheckerParameters revParams = validatorParams.getRevocationCheckerParams();
                boolean revParamsModified = false;
                
                // Full revocation checking applies unless checking is limited to the signer, and
                // COMPLETE_REV_CHECK overrides that limit.
                if (!options.getLimitRevocationCheckToSignerOnly() || verifyOptions.contains(VerifyWithResultOptions.COMPLETE_REV_CHECK)) {
                    validatorParams.setSkipRevocationCheck(false);
                    
                    revParams.removeOptions(
                        CertificateRevocationCheckerParameters.Option.PREFER_CRLS,
                        CertificateRevocationCheckerParameters.Option.ONLY_END_ENTITY,
                        CertificateRevocationCheckerParameters.Option.SOFT_FAIL
                    );
                    revParamsModified = true;
                }

                // Without the cache, responses come from the OCSP service.
                if (nocacheOcsp) {
                    revParams.setOption(CertificateRevocationCheckerParameters.Option.NO_OCSP_CACHE);
                    revParamsModified = true;
                }

                // Without a VRI, the revocation data stored in the signature's attributes is used.
                if (null == vri) { // first way, without VRI: take revocation info embedded in the signature
                    if (options.getEmbeddedCertStatusUsage().enabled()) {
                        try {
                            // The embedded refs and values become a certificate-to-response map
                            // for the checker.
                            Map<CCX509Certificate, List<BasicOcspResponse>> ocspResponses = buildRevocationCheckerInfo(options, certPath);
                            revParams.setOcspResponses(ocspResponses);
                            
                            // With a limit to the signer, only the end entity is checked.
                            if (options.getLimitRevocationCheckToSignerOnly() && !verifyOptions.contains(VerifyWithResultOptions.COMPLETE_REV_CHECK)) {
                                revParams.setOption(CertificateRevocationCheckerParameters.Option.ONLY_END_ENTITY);
                            }
                            
                            // REQUIRE forbids going online for status.
                            if (options.getEmbeddedCertStatusUsage().required()) {
                                revParams.setOption(CertificateRevocationCheckerParameters.Option.OFFLINE_ONLY);
                            }
                            revParamsModified = true;
                        } catch (Exception e) {
                            if (DebugHelper.debugging()) {
                            }
                            
                            DebugHelper.println(String.format("%s: %s", methodName, e.getLocalizedMessage()));
                            DebugHelper.println(e);
                            
                            // Errors in the embedded data are fatal only under REQUIRE; otherwise
                            // validation goes online.
                            if (options.getEmbeddedCertStatusUsage() == IgnoreUseRequire.REQUIRE) {
                                throw new CCX509InvalidSignatureFormatException("Помилка у форматі вбудованої інформації про статус сертифіката: " + e.getLocalizedMessage(), e);
                            }
                            // ignore otherwise
                        }
                    }
                } else { // second way: grab from VRI
                    // The matcher ties VRI responses to path certificates.
                    OcspResponseAndCertificateMatcher.Thorough matcher = new OcspResponseAndCertificateMatcher.Thorough(vri.getOcspResponses());
                    // Each certificate's matches carry the BasicOcspResponse they came from.
                    Map<CCX509Certificate, List<OcspSingleResponseAndParent>> matchMap = matcher.match(certPath);
                    Map<CCX509Certificate, List<BasicOcspResponse>> ocspRespMap = new LinkedHashMap<>();

                    for (CCX509Certificate cert : matchMap.keySet()) {
                        List<OcspSingleResponseAndParent> respList = matchMap.get(cert);
                        // Certificates without a match get no entry.
                        if (null != respList && !respList.isEmpty()) {
                            ArrayList<BasicOcspResponse> basicRespList = new ArrayList<>();
                            for (OcspSingleResponseAndParent osrp : respList) {
                                basicRespList.add(osrp.getParent());
                            }
                            ocspRespMap.put(cert, basicRespList);
                        }
                    }
                    
                    revParams.setOcspResponses(ocspRespMap);
                    if (options.getLimitRevocationCheckToSignerOnly() && !verifyOptions.contains(VerifyWithResultOptions.COMPLETE_REV_CHECK)) {
                        revParams.setOption(CertificateRevocationCheckerParameters.Option.ONLY_END_ENTITY);
                    }
                    
                    if (options.getEmbeddedCertStatusUsage().required()) {
                        revParams.setOption(CertificateRevocationCheckerParameters.Option.OFFLINE_ONLY);
                    }
                    revParamsModified = true;

                    // проихсодить "усиление" (пополнение) возможного CertPath внутренними сертификатами VRI. 
                    // это нужно для того, чтобы тот же CertPathBuilder из работы не ушёл, даже если сертификаты есть только в VRI.
                    CertificationPathBuilderParameters pathBuilderParams = pathBuilder.getParameters();
                    // VRI certificates join the builder pool.
                    pathBuilderParams.addCertificates(vri.getCertificates());
                    pathBuilder.setParameters(pathBuilderParams);
                }

                // Parameters are set back only when changed.
                if (revParamsModified) {
                    validatorParams.setRevocationCheckerParams(revParams);
                }
                
                certPathValidator.setParameters(validatorParams);
                
                // Throws on an invalid path at signing_time.
                certPathValidator.validate(op, certPath, signing_time);
                // The result keeps the statuses the upgrade methods store.
                revCheckResult = certPathValidator.getRevocationCheckResult();
            } else {
                // A skipped check gives an empty result.
                revCheckResult = CertificateRevocationCheckResult.getEmptyInstance();
            }

            // Digest and content-timestamp checks run only when the signature is checked.
            if (!skipSignatureVerification) {
                // The content is hashed with the signer's digest algorithm.
                contentDigestInfo = calculateMessageDigestFunction(digest_alg_id, digestFunction);

                // A mismatch returns an invalid result rather than throwing.
                if (!Arrays.equals(contentDigestInfo.getDigest(), messageDigestBytes)) {
                    DebugHelper.println("Геш даних не співпадає з гешем у атрибуті message-digest.");
                    return new SigVerificationResult(false, certPath, revCheckResult);
                }

                // Content timestamps can be skipped on their own.
                if (!skipDataTimestampVerification) {
                    TimestampOption dataTimestampOption = options.getDataTimestampOption();
                    if (dataTimestampOption != TimestampOption.IGNORE) {
                        Collection<? extends TimestampImpl> tsList = getContentTimestamps();

                        if (!tsList.isEmpty()) {
                            
                            SignatureVerifyOptions tsVerifyOptions = CAdESUtils.deriveTimestampVerifyOptions(options);

                            for (TimestampImpl ts : tsList) {
                                // Null entries are skipped.
                                if (null != ts) {
                                    boolean dataTimestampSigValid = false;

                                    try {
                                        dataTimestampSigValid = ts.verifySignature(tsVerifyOptions);
                                    } catch (Exception e) {
                                        throw new CCX509TimeStampException("Помилка при перевірці електронний підпису позначки часу підписаних даних: " + e.getLocalizedMessage(), e);
                                    }

                                    if (!dataTimestampSigValid) {
                                        throw new CCX509TimeStampException("Недійсний електронний підпис позначки часу підписаних даних.");
                                    }

                                    // Each token's imprint must equal the content digest bytes;
                                    // only the bytes are compared.
                                    byte[] tsContentHash = ts.getMessageImprint().getHashedMessage();

                                    // A mismatch throws rather than returning invalid.
                                    if (!Arrays.equals(contentDigestInfo.getDigest(), tsContentHash)) {
                                        throw new CCX509TimeStampException("Недійсна позначка часу підписаних даних.");
                                    }
                                }
                            }
                        } else if (dataTimestampOption == TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT) {
                            throw new CCX509TimeStampException("Відсутня позначка часу підписаних даних.");
                        }
                    }
                }
            }
            
            // The cryptographic check comes last, after all the data it depends on has been
            // checked.
            if (!skipSignatureVerification) {
                KeyMediaProvider media_provider = x509Mgr.getKeyMedia();
                ASN1ObjectIdentifier sigAlgOid = getDigestEncryptionAlgorithm().getAlgorithm();
                // The verifier is set up from the signer certificate's public key and the
                // signature algorithm.
                SignatureProvider sign_provider = media_provider.initVerify(sigAlgOid, signer_cert);

                // The signed bytes are rebuilt exactly as sign built them, with the SET tag below.
                DERTaggedObject tagged_authenticated_attributes = new DERTaggedObject(false, 0, authAttributes);
                byte[] signed_attributes_bytes = tagged_authenticated_attributes.getDEREncoded();
                signed_attributes_bytes[0] = 0x31; // заменить implicit tagged attributes tag на SET tag
                sign_provider.update(signed_attributes_bytes);

                byte[] signature;

                // DSTU 4145 verifiers take the DER-encoded OCTET STRING, as produced when signing.
                if (JCEHelper.isDSTU4145AlgOid(sigAlgOid)) {
                    signature = getEncryptedDigest().getDEREncoded();

                    // With short DER lengths, byte 0 is the outer 0x04 tag, byte 1 its length,
                    // byte 2 an inner 0x04 and byte 3 the inner length. Example: a 68-byte
                    // encoding with inner length 64 matches, since 68 - 4 = 64.
                    if (signature[2] == (byte) 0x04 && signature[3] == signature.length - 4) {
                        DebugHelper.println("'signature' field seems contain signature value enveloped in OCTET STRING - wrong!");
                        // When allowed, dropping the outer tag and length leaves the inner OCTET
                        // STRING encoding, 66 bytes in that example.
                        if (options.getAllowDoubleEnvelopedSig()) {
                            byte[] newSignature = new byte[signature.length - 2];
                            System.arraycopy(signature, 2, newSignature, 0, signature.length - 2);
                            signature = newSignature;
                            if (DebugHelper.debugging()) {
                                DebugHelper.println("New signature value: " + DSTUUtils.toHex(signature));
                            }
                        }
                    }
                } else {
                    // Other algorithms take the raw octets.
                    signature = getEncryptedDigest().getOctets();
                }

                // The verifier's answer becomes the result's validity flag.
                boolean signature_valid = sign_provider.verify(signature);

                return new SigVerificationResult(signature_valid, certPath, revCheckResult);
            } else {
                // With the signature check skipped, the result reports valid with whatever path
                // validation produced.
                return new SigVerificationResult(true, certPath, revCheckResult);
            }
        }


		public SigVerificationResult baselineVerifyWithResult(
					SignatureVerifyOptions options, MessageDigestFunction digestFunction,
					Set<? extends VerifyWithResultOptions> verifyOptions)
			throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotValidException, 
			CCX509TimeStampException, CCX509SignatureException, IOException, CCX509OCSPException, IllegalArgumentException, 
			CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException {
			
			// Same checks as verifyWithResult, but the certificates, revocation data and
			// validation time come from the document level, or, for B_LTA, from the archive
			// timestamp's validated data.
			SignedDocumentImpl.this.assertClosed();
			final String methodName = "verifyWithResult: ";
			final String illegArgText = "Тип електронного підпису не може бути вказаним в параметрах підпису для рівня BASELINE.";
			// Baseline verification takes a level, not a CAdES form.
			if (options.getSigType() != null)
				throw new IllegalArgumentException(illegArgText);

			boolean skipSignatureVerification = verifyOptions.contains(VerifyWithResultOptions.SKIP_SIGNATURE_VERIFICATION);
			boolean skipDataTimestampVerification = verifyOptions.contains(VerifyWithResultOptions.SKIP_DATA_TIMESTAMP_VERIFICATION);
			boolean skipSigTimestampVerification = verifyOptions.contains(VerifyWithResultOptions.SKIP_SIG_TIMESTAMP_VERIFICATION);
			boolean nocacheOcsp = verifyOptions.contains(VerifyWithResultOptions.NO_CACHE_OCSP);
			
			ValidationRelatedInfo vri = options.getValidationRelatedInfo();
			// B_LTA always verifies offline; other levels follow the option.
			boolean offlineMode = options.getVerifyOfflineMode() ? true :
				options.getSigLevel() == SignatureLevel.LEVEL_B_LTA;
			
			CryptoConfig cryptoConfig = SignedDocumentImpl.this.getX509Mgr().getConfig().getCryptoConfig();

			if (DebugHelper.debugging())
				DebugHelper.println(methodName + "verifyOptions: " + options);
			
			//Extract data from embedded signature
			AlgorithmIdentifier digest_alg_id = getDigestAlgorithm();

			//4.Check authenticatedAttributes
			if (authAttributes.isEmpty())
				throw new CCX509InvalidSignatureFormatException("Відсутні підписані атрибути.");
			
			if(!counterSignature) {
				//5.Check the value of the content-type attribute
				ASN1ObjectIdentifier content_type = get_content_type();
				if (!content_type.equals(SignedDocumentImpl.this.encap_content_type)) {
					throw new CCX509InvalidSignatureFormatException(
						"У підписаних атрибутах значення content-type не співпадає з тим, що вказане у SignedData.");
				}
			}

			//6.Check signedData content
			byte[] messageDigestBytes = get_message_digest();
			Date signing_time = null;
			if (options.getUseUntrustedSigType() && !options.isPAdESCompatibleSignature())
				signing_time = get_signing_time();

			// Collect certificates and revocation info used for verification
			HashSet<CCX509Certificate> effectiveCertList = new HashSet<>(SignedDocumentImpl.this.getEmbeddedSignerCertificates());
			
			// The effective sets start from the document-level certificates and revocation info.
			HashSet<RevocationInfoChoice> effectiveRevInfoChoices = 
				new HashSet<>(SignedDocumentImpl.this.getEmbeddedRevocationInfo().getRevInfo());
			
			// Unsigned attributes may be replaced by the archive-validated set.
			X509AttributeSet effectiveUnsignedAttrs = unauthAttributes;
			// Validation time defaults to now.
			Date effectiveValidationTime = new Date();
			
			// For B_LTA the archive timestamps are verified first, and their validated data
			// replaces the effective sets.
			if (options.getSigLevel() == SignatureLevel.LEVEL_B_LTA) {
				// The validation time becomes the archive timestamp's time.
				ATSValidationResult atsValidationResult = ArchiveTimeStampHelper.verifyArchiveTimeStamps(this);
				effectiveCertList = new HashSet<>(atsValidationResult.getValidatedCerts());
				effectiveRevInfoChoices = new HashSet<>(atsValidationResult.getValidatedRevInfo());
				effectiveUnsignedAttrs = atsValidationResult.getValidatedUnsignedAttributes();
				effectiveValidationTime = atsValidationResult.getATS().getTime();
			} else {
				// effectiveCertList already holds the embedded certificates; this branch adds the
				// REQUIRE check on them.
				if (options.getEmbeddedCertsUsage() != IgnoreUseRequire.IGNORE) {
					Collection<? extends CCX509Certificate> embeddedCerts = SignedDocumentImpl.this.getEmbeddedSignerCertificates();
					// REQUIRE with no embedded certificates throws.
					if (embeddedCerts.isEmpty() && options.getEmbeddedCertsUsage() == IgnoreUseRequire.REQUIRE)
						throw new CCX509InvalidSignatureFormatException("Відсутні вбудовані сертифікати.");
					effectiveCertList.addAll(embeddedCerts);
				}
				
				// REQUIRE with no embedded OCSP responses throws.
				if (options.getEmbeddedCertStatusUsage() != IgnoreUseRequire.IGNORE) {
					RevocationInfoChoices embeddedRevInfo = SignedDocumentImpl.this.getEmbeddedRevocationInfo();
					// Only OCSP responses count for this check.
					if (options.getEmbeddedCertStatusUsage() == IgnoreUseRequire.REQUIRE &&
						embeddedRevInfo.getOcspResponses().isEmpty())
						throw new CCX509InvalidSignatureFormatException("Відсутня вбудована інформація про статус сертифікатів.");
					effectiveRevInfoChoices.addAll(embeddedRevInfo.getRevInfo());
				}
				
				// A VRI time replaces now.
				if (null != vri && null != vri.getValidationTime())
					effectiveValidationTime = vri.getValidationTime();
			}
			
			//8. Check Signer Certificate
			IgnoreUseRequire embeddedCertUsage = options.getEmbeddedCertsUsage();
			// The path comes from embedded and VRI certificates.
			CertificationPath certPath = getSignerCertPath(embeddedCertUsage, options, vri);
			CCX509Certificate signer_cert = certPath.getUserCert();
			
			// The ESS hash check is the same as in verifyWithResult.
			if (!SignedDocumentImpl.this.relaxed_attribute_checking){
				ESSCertIDv2[] cert_id_v2_list = null;
				try {
					cert_id_v2_list = get_cert_id_v2();
					ESSCertIDv2 signerCertId = cert_id_v2_list[0];
					ESSCertIDv2 loadedSignerCertId = signer_cert.get_ESSCertIDv2(cryptoConfig, signerCertId.getHashAlgorithm());

					byte[] signerCertHash = signerCertId.getCertHash();
					byte[] loadedSignerCertHash = loadedSignerCertId.getCertHash();

					if (!Arrays.equals(signerCertHash, loadedSignerCertHash))
						throw new CCX509SignatureException("Завантажений сертифікат підписувача не відповідає тому, що вказаний в підписі в ідентифікаторі ESSCertIDv2.");
				} catch(Exception e) {
					throw new CCX509SignatureException("Помилка у структурі ідентифікатора сертифіката підписувача ESSCertIDv2: " + e.getLocalizedMessage(), e);
				}
			}

			// Default signing time when none was taken from the signature
			if (null == signing_time)
				signing_time = new Date();

			// Signature timestamps are read from the effective unsigned attributes.
			SignatureVerifyOptions.TimestampOption sigTimestampOption = options.getSignatureTimestampOption();
			if (sigTimestampOption != SignatureVerifyOptions.TimestampOption.IGNORE) {
				// For B_LTA these are the archive-validated attributes.
				Collection<? extends CCX509Timestamp> tsList  = CAdESUtils.getSignatureTimeStamps(
						SignedDocumentImpl.this.x509Mgr, effectiveUnsignedAttrs);
				TimestampImpl oldestTimestamp = null;
				if (!tsList.isEmpty()) {
					// Timestamps are verified with a VRI built from the effective sets and time.
					List<BasicOcspResponse> ocspResponses = RevocationInfoChoices.filterOcspResponses(effectiveRevInfoChoices);
					// The VRI lets timestamp verification use the embedded data.
					ValidationRelatedInfo tsVri = new ValidationRelatedInfo(effectiveCertList, ocspResponses, effectiveValidationTime);
					SignatureVerifyOptions tsVerifyOptions = 
							CAdESUtils.deriveTimestampVerifyOptions(options);
					// Offline mode and the VRI are added to the derived options.
					tsVerifyOptions = 
						SignatureVerifyOptions.getBuilder().
						set(tsVerifyOptions).
						setVerifyOffline(offlineMode).
						setValidationRelatedInfo(tsVri).
						build();
					oldestTimestamp = verifyAllSignatureTimestamps(tsList, tsVerifyOptions, skipSigTimestampVerification);
				} else if (sigTimestampOption == SignatureVerifyOptions.TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT)
					throw new CCX509TimeStampException("Електронний підпис " +
							"не був завірений позначкою часу."); //$NON-NLS-1$
				
				// The signing time follows the oldest timestamp.
				if (null != oldestTimestamp)
					signing_time = oldestTimestamp.getTime();
			}
			//verify certificate chain
			CertificateRevocationCheckResult revCheckResult = null;
			// Path validation, as above, with responses taken from the effective sets.
			if (!options.getSkipCertValidityCheck()) {
				CertificationPathBuilder pathBuilder = SignedDocumentImpl.this.x509Mgr.getCertPathBuilder();
				CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.SIGN_VERIFY;
				CertificationPathValidator certPathValidator = SignedDocumentImpl.this.x509Mgr.getCertPathValidator(op);
				CertificationPathValidatorParameters validatorParams = certPathValidator.getParameters();

				validatorParams.setCertPathBuilder(pathBuilder);
				CertificateRevocationCheckerParameters revParams = validatorParams.getRevocationCheckerParams();
				boolean revParamsModified = false;
				// COMPLETE_REV_CHECK overrides the limit to the signer.
				if (!options.getLimitRevocationCheckToSignerOnly() ||
					verifyOptions.contains(VerifyWithResultOptions.COMPLETE_REV_CHECK)) {
					validatorParams.setSkipRevocationCheck(false);
					revParams.removeOptions(
						CertificateRevocationCheckerParameters.Option.PREFER_CRLS,
						CertificateRevocationCheckerParameters.Option.ONLY_END_ENTITY,
						CertificateRevocationCheckerParameters.Option.SOFT_FAIL);
					revParamsModified = true;
				}
				if (nocacheOcsp) {
					revParams.setOption(CertificateRevocationCheckerParameters.Option.NO_OCSP_CACHE);
					revParamsModified = true;
				}
				// Only OCSP responses are handed to the checker.
				List<BasicOcspResponse> ocspResponses = RevocationInfoChoices.filterOcspResponses(effectiveRevInfoChoices);
				OcspResponseAndCertificateMatcher.Thorough matcher = new OcspResponseAndCertificateMatcher.Thorough(ocspResponses);
				// The matcher ties responses to path certificates.
				Map<CCX509Certificate, List<OcspSingleResponseAndParent>> matchMap = matcher.match(certPath);
				Map<CCX509Certificate, List<BasicOcspResponse>> ocspRespMap = new LinkedHashMap<>();
				// Certificates without a match get no entry.
				for (CCX509Certificate cert : matchMap.keySet()) {
					List<OcspSingleResponseAndParent> respList = matchMap.get(cert);
					if (null != respList && !respList.isEmpty()) {
						ArrayList<BasicOcspResponse> basicRespList = new ArrayList<>();
						respList.forEach(osrp -> basicRespList.add(osrp.getParent()));
						ocspRespMap.put(cert, basicRespList);
					}
				}
				// The map is set even when empty.
				revParams.setOcspResponses(ocspRespMap);
				// With a limit to the signer, only the end entity is checked.
				if (options.getLimitRevocationCheckToSignerOnly() &&
					!verifyOptions.contains(VerifyWithResultOptions.COMPLETE_REV_CHECK))
					revParams.setOption(CertificateRevocationCheckerParameters.Option.ONLY_END_ENTITY);
				// REQUIRE makes the check offline only.
				if (options.getEmbeddedCertStatusUsage().required())
					revParams.setOption(CertificateRevocationCheckerParameters.Option.OFFLINE_ONLY);
				revParamsModified = true;

				CertificationPathBuilderParameters pathBuilderParams = pathBuilder.getParameters();
				// The effective certificates join the builder pool.
				pathBuilderParams.addCertificates(effectiveCertList);

				pathBuilder.setParameters(pathBuilderParams);

				if (revParamsModified)
					validatorParams.setRevocationCheckerParams(revParams);

				certPathValidator.setParameters(validatorParams);
				// Validation uses effectiveValidationTime: now, the VRI time, or the archive
				// timestamp's time.
				certPathValidator.validate(op, certPath, effectiveValidationTime);
				revCheckResult = certPathValidator.getRevocationCheckResult();
			} else {
				revCheckResult = CertificateRevocationCheckResult.getEmptyInstance();
			}

			//10.Message Digest Verification
			DigestInfo contentDigestInfo = null;
			// The digest and content timestamps are checked as in verifyWithResult.
			if (!skipSignatureVerification) {
				contentDigestInfo = SignedDocumentImpl.calculateMessageDigestFunction(digest_alg_id, digestFunction);

				// A mismatch returns an invalid result.
				if (!Arrays.equals(contentDigestInfo.getDigest(), messageDigestBytes)){
					DebugHelper.println("Хеш даних не співпадає з хешем у атрибуті message-digest.");
					return new SigVerificationResult(false, certPath, revCheckResult);
				}
				
				//11. Check data timestamps if any
				if (!skipDataTimestampVerification) {
					SignatureVerifyOptions.TimestampOption dataTimestampOption = options.getDataTimestampOption();
					if (dataTimestampOption != SignatureVerifyOptions.TimestampOption.IGNORE) {
						Collection<? extends TimestampImpl> tsList = getContentTimestamps();
						if (!tsList.isEmpty()) {
							// Content timestamps are verified with the same VRI-based options as
							// signature timestamps.
							List<BasicOcspResponse> ocspResponses = RevocationInfoChoices.filterOcspResponses(effectiveRevInfoChoices);
							ValidationRelatedInfo tsVri = new ValidationRelatedInfo(effectiveCertList, ocspResponses, effectiveValidationTime);
							SignatureVerifyOptions tsVerifyOptions =
								CAdESUtils.deriveTimestampVerifyOptions(options);
							tsVerifyOptions = 
								SignatureVerifyOptions.
								getBuilder().
								set(tsVerifyOptions).
								setVerifyOffline(offlineMode).
								setValidationRelatedInfo(tsVri).
								build();
							// Each non-null token must verify and match the digest.
							for (Iterator<? extends TimestampImpl> it = tsList.iterator(); it.hasNext();) {
								TimestampImpl ts = it.next();
								if (null != ts) {
									boolean dataTimestampSigValid = false;
									try {
										dataTimestampSigValid = ts.verifySignature(tsVerifyOptions);
									} catch (Exception e) {
										throw new CCX509TimeStampException("Помилка при перевірці електронний підпису позначки часу підписаних даних: " + e.getLocalizedMessage(), e);
									}

									if(!dataTimestampSigValid) {
										throw new CCX509TimeStampException("Недійсний електронний підпис позначки часу підписаних даних.");
									}
									byte[] tsContentHash = ts.getMessageImprint().getHashedMessage();
									// Only the digest bytes are compared.
									if(!Arrays.equals(contentDigestInfo.getDigest(), tsContentHash)) {
										throw new CCX509TimeStampException("Недійсна позначка часу підписаних даних.");
									}
								}
							}
						} else if (dataTimestampOption == SignatureVerifyOptions.TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT)
							throw new CCX509TimeStampException("Відсутня позначка часу підписаних даних.");
					}
				}
			}

			//12. Verify signed attributes signature
			if (!skipSignatureVerification) {
				// Cryptographic check, the same as in verifyWithResult.
				KeyMediaProvider media_provider = SignedDocumentImpl.this.x509Mgr.getKeyMedia();
				ASN1ObjectIdentifier sigAlgOid = getDigestEncryptionAlgorithm().getAlgorithm();
				SignatureProvider sign_provider = media_provider.initVerify(sigAlgOid, signer_cert);
				//Feed DER-encoded signed attributes to the verifier
				DERTaggedObject tagged_authenticated_attributes = new DERTaggedObject(false, 0, authAttributes);
				// The SET tag replaces the first byte below.
				byte[] signed_attributes_bytes = tagged_authenticated_attributes.getDEREncoded();
				// Replace the implicit [0] tag with the universal SET tag (0x31)
				signed_attributes_bytes[0] = 49;
				sign_provider.update(signed_attributes_bytes);

				byte[] signature;
				
				// DSTU 4145 takes the DER form.
				if (JCEHelper.isDSTU4145AlgOid(sigAlgOid)) {
					signature = getEncryptedDigest().getDEREncoded();
					// The same double-envelope check and option as in verifyWithResult.
					if (signature[2] == 0x04 && signature[3] == signature.length - 4) {
						DebugHelper.println("'signature' field seems contain signature value enveloped in OCTET STRING - wrong!");
						if (options.getAllowDoubleEnvelopedSig()) {
							byte[] newSignature = new byte[signature.length - 2];
							System.arraycopy(signature, 2, newSignature, 0, signature.length - 2);
							signature = newSignature;
							if (DebugHelper.debugging()) {
								DebugHelper.println("New signature value: " + DSTUUtils.toHex(signature));
							}
						}
					}
				} else
					signature = getEncryptedDigest().getOctets();
				
				// The verifier's answer is returned together with the path.
				boolean signature_valid = sign_provider.verify(signature);
				return new SigVerificationResult(signature_valid, certPath, revCheckResult);
			} else
				return new SigVerificationResult(true, certPath, revCheckResult);
		}


    @Override
    public boolean verify(SignatureVerifyOptions options, InputStream detached_data)
            throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException,
                    CCX509CertificateNotValidException, CCX509CertificateNotFoundException,
                    CCX509SignatureException, IOException, CCX509TimeStampException,
                    CCX509OCSPException, IllegalArgumentException,
                    CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException {
      // No extra flags, so a full check runs.
      Set<? extends VerifyWithResultOptions> verifyWithResultOptions = Collections.emptySet();
      MessageDigestFunction digestFunction = new MessageDigestFunctionImpl(detached_data);
      SigVerificationResult verifyResult = verifyWithResult(options, digestFunction, verifyWithResultOptions);
      return verifyResult.getSigValid();
    }    

    @Override
    public boolean verify(SignatureVerifyOptions options, MessageDigestFunction digestFunction)
            throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException,
                    CCX509CertificateNotValidException, CCX509CertificateNotFoundException,
                    CCX509SignatureException, IOException, CCX509TimeStampException,
                    CCX509OCSPException, IllegalArgumentException,
                    CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException {
      // Same, with a caller-supplied digest function.
      Set<? extends VerifyWithResultOptions> verifyWithResultOptions = Collections.emptySet();
      SigVerificationResult verifyResult = verifyWithResult(options, digestFunction, verifyWithResultOptions);
      return verifyResult.getSigValid();
    }

    @Override
    public boolean verify(SignatureVerifyOptions options)
            throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException,
                    CCX509CertificateNotValidException, CCX509TimeStampException,
                    IllegalStateException, CCX509SignatureException, CCX509OCSPException,
                    IllegalArgumentException, CCX509UnsupportedAlgorithmException,
                    CCX509InvalidSignatureException {
    	SignedDocumentImpl.this.assertClosed();
      // Embedded content is required.
      byte[] encapsulatedContentData = getEncapContentData();
      if (null == encapsulatedContentData) {
        throw new IllegalStateException(
                "Документ було створено з відкрипленими підписуваними даними.");
      }
      ByteArrayInputStream is = new ByteArrayInputStream(encapsulatedContentData);
      try {
        return verify(options, is);
      } catch (IOException e) {
        throw new CCX509SignatureException("Внутрішня помилка: " + e.getLocalizedMessage(), e);
      }
    }

    @Override
    public CertificateIdentifierInfo getCertIdInfo() {
    	SignedDocumentImpl.this.assertClosed();
      ply.bouncycastle.asn1.cms.SignerIdentifier sid = getSID();
      // A new identifier is built from the SID on each call.
      CertificateIdentifier certId = new CertificateIdentifier(sid);
      return certId;
    }

    public CertificateIdentifier getSignerCertId() {
    	SignedDocumentImpl.this.assertClosed();
      ply.bouncycastle.asn1.cms.SignerIdentifier sid = getSID();
      // Same as getCertIdInfo, typed as CertificateIdentifier.
      CertificateIdentifier certId = new CertificateIdentifier(sid);
      return certId;
    }

    @Override
    public SignedDocumentSigType getSigType() {
    	SignedDocumentImpl.this.assertClosed();
      
      // The form is inferred from the attributes present: BES, then EPES with a policy id, T with
      // a signature timestamp, C adding certificate and revocation refs, X_Long adding values and
      // an embedded signer certificate.
      boolean hasSigPolicyId = false;
      boolean hasCACertRefs = false;
      boolean hasCACertValues = false;
      boolean hasRevocationRefs = false;
      boolean hasRevocationValues = false;
      boolean hasSignatureTimestamp = false;
      boolean hasSignerCert = false;
      
      try {
        // Lookup errors count as no embedded signer certificate.
        CCX509Certificate signerCert = getEmbeddedSignerCertificate();
        if (null != signerCert) {
          hasSignerCert = true;
        }
      } catch (Exception e) {
      }
      
      // Шукаємо атрибут id-aa-ets-sigPolicyId, який є маркером того, що підпис є CAdES-EPES.
      if (null != authAttributes) {
        X509Attribute sigPolicyAttr = authAttributes.getFirst(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId);
        if ((null != sigPolicyAttr) && !sigPolicyAttr.isEmpty()) {
          hasSigPolicyId = true;
        }
      }

      // A malformed certificateRefs attribute makes the result BES.
      try {
        // Помилки у каталозі сертифікатів не є критичними для визначення типу підпису.
        Collection<? extends OtherCertIdWithQuirks> certRefs = getCompleteCertificateRefs(false);
        // Only explicit CA references count; false leaves the signer reference out.
        if (certRefs.size() > 0) {
          hasCACertRefs = true;
        }
        
        // Parsed CA certificate values count only when the set is non-empty.
        Set<? extends CCX509Certificate> certValues = get_embedded_ca_certificates();
        if (certValues.size() > 0) {
          hasCACertValues = true;
        }
        
        
      } catch (CCX509InvalidSignatureFormatException e) {
        DebugHelper.println("getSigType: error in complete certificate refs: " + e.getLocalizedMessage());
        DebugHelper.println(e);
        // Returns BES at once, even if other markers are present.
        return SignedDocumentSigType.CAdES_BES;
      }

      try {
        // Malformed revocation refs count as absent.
        CompleteRevocationRefs revRefs = getCompleteRevocationRefs();
        if (null != revRefs && (!revRefs.isEmpty())) {
          hasRevocationRefs = true;
        }
      } catch (CCX509InvalidSignatureFormatException e) {
        DebugHelper.println("Error in complete revocation references: " + e.getLocalizedMessage());
        DebugHelper.println(e);
      }
      
      
      
      
      // Revocation values are read only when refs exist.
      if ( hasRevocationRefs ) {
        
      try {
        // Only OCSP values count.
        RevocationValues revValues = getCompleteRevocationValues();
        if (null != revValues && revValues.hasOcspVals()) {
          hasRevocationValues = true;
        }
      } catch (CCX509InvalidSignatureFormatException e) {
        DebugHelper.println("Error in complete revocation values: " + e.getLocalizedMessage());
        DebugHelper.println(e);
      }     
      
      
      
      
      }

      // id-aa-signatureTimestampToken

      Collection<? extends CCX509Timestamp> sigTimestamps = getSignatureTimestamps();
      // Any signature timestamp counts.
      if (! sigTimestamps.isEmpty()) {
        hasSignatureTimestamp = true;
      }

      // Each level builds on the one before; for example, a timestamp with values but no refs
      // stays at T.
      SignedDocumentSigType sigType = SignedDocumentSigType.CAdES_BES;

      if (hasSigPolicyId) {
        sigType = SignedDocumentSigType.CAdES_EPES;
      }

      // Without a timestamp, the form stays BES or EPES whatever else is present.
      if (hasSignatureTimestamp) {
        sigType = SignedDocumentSigType.CAdES_T;

        // C needs both kinds of refs.
        if (hasCACertRefs && hasRevocationRefs) {
          sigType = SignedDocumentSigType.CAdES_C;

          // X_Long also needs the signer certificate at document level.
          if (hasCACertValues && hasRevocationValues && hasSignerCert) {
            sigType = SignedDocumentSigType.CAdES_X_Long;
          }
        }
      }

      return sigType;
    }

    @Override
    public SignatureLevel getSignatureLevel() {
      return getSignatureLevel(false, null);
    }
    

    @Override
    public SignatureLevel getSignatureLevel(boolean thorough, Collection<String> report) {
      // The level is worked out by the checker for the CADES form.
      CAdESSignatureLevelChecker checker = new CAdESSignatureLevelChecker(SignatureForm.CADES, this, null);
      // The report collection may be null.
      return checker.getBaselineLevel(report);
    }
    
    
    public ATSHashIndexV3 getATSHashIndexV3() throws CCX509InvalidSignatureFormatException {
      // An absent attribute set returns null.
      if (null == unauthAttributes) return null;
      // The first index attribute is used.
      List<X509Attribute> attrList = unauthAttributes.getAll(ATSHashIndexV3.id_aa_ATSHashIndexV3);
      if (attrList.isEmpty()) {
        return null;
      }
      
      if (attrList.isEmpty()) {
        return null;
      }
      
      // Будемо вважати, що такий атрибут повинен зустрічатися лише один раз.
      X509Attribute attr = attrList.get(0);
      // Кожний такий атрибут містить рівно одне значення.
      DEREncodable derEnc = attr.getFirstValue();
      
      try {
        // A malformed attribute becomes a format exception.
        ATSHashIndexV3 atsHashIndex = ATSHashIndexV3.getInstance(derEnc);
        return atsHashIndex;
      } catch (IllegalArgumentException e) {
        throw new CCX509InvalidSignatureFormatException("Помилка у форматі атрибута id-aa-ats-hash-index.");
      }
    }

    /**
     * Збирає дані для перевірки з підпису (або з останньої архівної позначки часу,
     * якщо вона є) та додає їх до документа.
     */
    public void baselineAddValidationInfo() throws CCX509InvalidSignatureFormatException, CCX509CertificateNotFoundException, CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509OCSPException, IllegalArgumentException, CCX509UnsupportedAlgorithmException {
      // Validation data is collected from the newest archive timestamp's signer, or from this
      // signer when there are none.
      List<TimestampImpl> archiveTimeStampList = getArchiveTimeStampsV3();
      ValidationRelatedInfo vri;
      // Without archive timestamps, this signer's data is collected.
      if (archiveTimeStampList.isEmpty()) {
        // Якщо архівних підписів часу немає, то використовуємо лише данні підписувача.
        vri = CMSCertificateAndRevocationInfoCollector.createVri(this);
      } else {
        // Сортуємо архівні підписи часу так, щоб найновіші були на початку 
        archiveTimeStampList.sort(CCX509Timestamp.descendingTimeComparator);
        
        // Sorted newest first, so index 0 is the latest.
        TimestampImpl lastArchTimeStamp = archiveTimeStampList.get(0);
        // The timestamp's own signer info supplies the data.
        SignerInfo lastArchTimeStampSignerInfo = lastArchTimeStamp.getSignerInfo();
        if (null == lastArchTimeStampSignerInfo) {
          throw new CCX509InvalidSignatureFormatException("Помилка у форматі останньої архівної позначки часу: відсутній цифровий пілпис.");
        }
        // A timestamp without a signer info throws above.
        vri = CMSCertificateAndRevocationInfoCollector.createVri(lastArchTimeStampSignerInfo);
      }

      // The collected data is merged into the document.
      SignedDocumentImpl.this.updateLongTermInfo(vri);     
    }
    
    
    /**
     * Добавляє один атрибут v3 типу archive-time-stamp для підпису.
     * @param tsReqOptions 
     */
    public void addArchiveTimeStamp(TimestampRequestOptions tsReqOptions, 
            boolean updateVri) throws CCX509InvalidSignatureFormatException, 
            CCX509CertificateNotFoundException, CCX509CertificateLoadException, 
            CCX509CertificateNotValidException, CCX509OCSPException, 
            CCX509UnsupportedAlgorithmException, CCX509TimeStampException {
      
      // A signature timestamp is added first if there is none, with a null signing certificate.
      if (getSignatureTimestamps().isEmpty()) {
        addSignatureTimestamp(tsReqOptions, null);
      }
      // The optional VRI update runs before stamping, so the stamp covers it.
      if (updateVri) {
        baselineAddValidationInfo();
      }

      // The stamp is created over the current state of the signature.
      TimestampImpl archTimeStamp = this.createArchiveTimeStamp(tsReqOptions);
    // Stored as a v3 archive timestamp attribute.
    X509Attribute archTimeStampAttr = new X509Attribute(DSTUObjectIdentifiers.id_aa_ets_archiveTimestampV3, archTimeStamp);
    unauthAttributes.add(archTimeStampAttr);

    // The count is raised so the next encoding includes the stamp.
    setModified();
    }
    
    @Override
    public void addArchiveTimeStamp(TimestampRequestOptions tsReqOptions) throws CCX509InvalidSignatureFormatException, CCX509CertificateNotFoundException, CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509OCSPException, CCX509UnsupportedAlgorithmException, CCX509TimeStampException {
      // A null argument fails before any change.
      Objects.requireNonNull(tsReqOptions);
      this.addArchiveTimeStamp(tsReqOptions, true);
    }

    /**
     * Створює архівну позначку часу, але не добавляє її у документ.
     * @param timeStampOptions
     * @return 
     */
    public TimestampImpl createArchiveTimeStamp(TimestampRequestOptions timeStampOptions) throws CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureFormatException, CCX509TimeStampException {
      // The request asks for the server certificate and no validation info.
      TimestampRequestOptions archTsReqOptions = TimestampRequestOptions.getBuilder().deriveFrom(timeStampOptions)
        .setAddValidationInfo(false)
        .enableRequestServerCertificate(true)
        .build();

      // The hash index is built first, then the hash covers it.
      ATSHashIndexV3 atsHashIndex = ATSHashIndexV3.createNew(this);
      // The hash covers the signature and its data as listed in the index.
      DigestInfo digest = ArchiveTimeStampHelper.createHash(this, atsHashIndex);
      X509Manager x509Mgr = getSdoc().getX509Mgr();
      // The manager requests the stamp over that hash.
      TimestampImpl timeStamp = x509Mgr.createTimestamp(archTsReqOptions, digest);
      SignerInfo timeStampSignerInfo = timeStamp.getSignerInfo();
      // A stamp without a signer info cannot carry the index.
      if (null == timeStampSignerInfo ) {
        throw new CCX509TimeStampException("В отриманій архівній позначці часу відсутній електронний підпис.");
      }
      
      // The index goes into the stamp's unsigned attributes, so the TSA's signature is not
      // affected.
      X509Attribute atsAttr = new X509Attribute(ATSHashIndexV3.id_aa_ATSHashIndexV3, atsHashIndex);
      
      // Добавляє атрибут в підпис, що входить в archiveTimeStamp.
      timeStampSignerInfo.addUnsignedAttribute(atsAttr);
      return timeStamp;
    }
    
    /**
     * Добавляє атрибут до неавторизованих атрибутів підпису. Метод встановлює прапорець "змінений"
     * на документі.
     * @param attr 
     */
    public void addUnsignedAttribute(X509Attribute attr) {
      // Marks the signer modified so the attribute reaches the encoding.
      unauthAttributes.add(attr);
      setModified();
    }

    @Override
    public String getSignatureAlgOid() {
      // The signature algorithm OID as a dotted string.
      ASN1ObjectIdentifier sigAlgOid = getDigestEncryptionAlgorithm().getAlgorithm();
      return sigAlgOid.getId();
    }
    
    /**
     * Повертає ім'я алгоритма, який використано для формування цифрового
     * підпису.
     * @return 
     * @throws com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException
     */
    @Override
    public String getSignatureAlgName() throws CCX509UnsupportedAlgorithmException {
      ASN1ObjectIdentifier sigAlgOid = getDigestEncryptionAlgorithm().getAlgorithm();
      // Returns null for an OID the configuration does not describe.
      CryptoAlgsConfig.SigAlgDescriptor sigAlgDesc = CryptoAlgsConfig.getSigAlgDescriptor(sigAlgOid);
      if (null == sigAlgDesc) {
        return null;
      }
      String sigAlgName = sigAlgDesc.getSigAlgName();
      return sigAlgName;
    }

    }

//----------------------------------------------------------------------------------------------
  
  /**
   * Контрсигнатура на одиничним підписом.
   * Об'єкт цього класу створюється з об'єкту SignerInfo, який є в DER-представленні документу.
   * A signer info nested inside another one; the parent is kept so that the counter-signature
   * can be related back to the signature it signs.
   */
  class CounterSignerInfo extends SignerInfo {
    
    /**
     * The signature this counter-signature signs; it is not part of the encoding.
     */
    SignerInfo parentSignerInfo; // контрпідписується даний підпис

    public CounterSignerInfo(SignerInfo parentSignerInfo, ASN1Sequence seq) {
      // The second argument to the superclass constructor marks this signer info as a
      // countersignature read from the document's DER form.
      // The true flag marks this signer info as a counter-signature.
      super(seq, true);
      // The parent lets callers go from a counter-signature back to the signature it signs.
      this.parentSignerInfo = parentSignerInfo;
    }
    
  }
  
//----------------------------------------------------------------------------------------------

}
