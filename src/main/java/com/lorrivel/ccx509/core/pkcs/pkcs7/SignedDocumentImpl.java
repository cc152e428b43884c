package com.lorrivel.ccx509.core.pkcs.pkcs7;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.IgnoreUseRequire;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CertificateIdentifier;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckResult;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilder;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilderParameters;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.cms.SignedData;
import ply.bouncycastle.asn1.ess.ESSCertIDv2;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class SignedDocumentImpl extends ASN1Encodable implements SignedDocument
{

	/**
	 * Опції перевірки підписаних даних.
	 */
	public static enum VerifyWithResultOptions {
		/**
		 * Виконувати повну перевірку відкликання сертифікатів.
		 */
		COMPLETE_REV_CHECK,
		/**
		 * Пропустить проверку самой подписи.
		 */
		SKIP_SIGNATURE_VERIFICATION,
		/**
		 * Пропустить проверку метки времени подписи.
		 */
		SKIP_SIG_TIMESTAMP_VERIFICATION,
		/**
		 * Пропустить проверку метки времени встроенных данных.
		 */
		SKIP_DATA_TIMESTAMP_VERIFICATION,

		/**
		 * Запрещает использовать кешированные OCSP ответы.
		 */
		NO_CACHE_OCSP
	}

	public static PrintStream debugOut = System.out;

	public static boolean enableDebugOutput;

	private X509Manager x509Mgr;

	protected byte[] encap_content_data;
	protected ASN1ObjectIdentifier encap_content_type;
	protected ArrayList<AlgorithmIdentifier> digest_algorithms;
	protected ArrayList<CCX509Certificate> certificates;
	protected RevocationInfoChoices crls;
	protected ArrayList<SignerInfo> signer_infos;

	/**
	 * Ознака того, що документ закрито і посилання на його дані звільнено.
	 */
	protected transient volatile boolean closed;

	public X509Manager getX509Mgr()
	{
		return x509Mgr;
	}

	public RevocationInfoChoices getEmbeddedRevocationInfo()
	{
		return crls;
	}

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

		public CertificationPath getCertPath()
		{
			return certPath;
		}

		public CertificateRevocationCheckResult getRevocationCheckResult()
		{
			return revocationCheckResult;
		}

		public boolean isSigValid()
		{
			return sigValid;
		}

		public boolean getSigValid()
		{
			return sigValid;
		}
	}

	@Override
	public void encapsulateContentData(byte[] data)
	{
		if (null == data)
		{
			throw new NullPointerException();
		}
		// Embedding succeeds only once; call detachContentData() first to replace the content. The
		// array is kept by reference, not copied.
		if (null != encap_content_data)
		{
			throw new IllegalStateException("Підписувані дані вже вбудовані у документ.");
		}
		encap_content_data = data;
	}

	@Override
	public byte[] detachContentData()
	{
		// Returns the same array that was embedded and leaves the document without content, so a
		// second call throws.
		if (null == encap_content_data)
		{
			throw new IllegalStateException("Документ не містить вбудованих підписуваних даних.");
		}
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
		relaxed_attribute_checking = enable;
	}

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
		// Embedded and CA certificates go into the pool only when embedded use is enabled;
		// otherwise the builder receives an empty set and has to find the signer certificate by
		// other means.
		if (useEmbeddedCerts.enabled())
		{
			//Сертифікати, що вбудовані у документ
			if (null != certificates)
			{
				// A document with no certificates set keeps this field null only if it was built
				// without parse_certificates, which always returns a list, possibly empty.
				allCerts.addAll(certificates);
			}
			//Сертифікати ЦСК
			allCerts.addAll(caCertList);
		}
		CertificateSelector selector = new CertificateSelector();
		selector.setSignerIdentifier(signerCertId);
		// создаем построитель сертификационного пути
		CertificationPathBuilder builder = x509Mgr.getCertPathBuilder();
		CertificationPathBuilderParameters builderParams = builder.getParameters();
		builderParams.setCertificates(allCerts);

		if (null != verifyOptions)
		{
			// Offline mode is only ever switched on here, never off, so a builder whose parameters
			// already enable it keeps that setting.
			if (verifyOptions.getVerifyOfflineMode())
			{
				builderParams.enableOfflineMode(true);
			}
		}

		// The parameters are set back explicitly, because getParameters() may return a copy whose
		// changes would otherwise be lost.
		builder.setParameters(builderParams);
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
		CertificateSelector selector = new CertificateSelector();
		selector.setSignerIdentifier(signerCertId);

		// Returns null when no embedded certificate matches; when several match, the one the set's
		// iterator yields first is returned.
		Set<? extends CCX509Certificate> matchingCerts = selector.getMatches(certificates);

		if (matchingCerts.isEmpty())
		{
			return null;
		}

		CCX509Certificate signerCert = matchingCerts.iterator().next();
		return signerCert;
	}

	@Override
	public void close()
	{
		// After close() every field is null, so most methods on this object, including the
		// iterators and buildCertPathForVerify, fail with NullPointerException.
		closed = true;
		x509Mgr = null;
		encap_content_data = null;
		encap_content_type = null;
		digest_algorithms = null;
		certificates = null;
		crls = null;
		signer_infos = null;
	}

	protected class SignerInfoIterator
		implements Iterator<CCX509SignerInfo>
	{
		private int current_index = 0;

		private CCX509SignerInfo last_next_element = null;

		SignerInfoIterator()
		{
			super();
		}

		@Override
		public boolean hasNext()
		{
			// The iterator reads signer_infos live, so it sees additions and removals made through
			// other paths; after close() the list is null and this call throws
			// NullPointerException.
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
				last_next_element = signer_infos.get(current_index++);
				return last_next_element;
			}
			throw new NoSuchElementException();
		}

		@Override
		public void remove()
		{
			if (null == last_next_element)
			{
				throw new IllegalStateException();
			}
			// Steps the index back to the element last returned by next(), so the element that
			// shifts into its slot is returned by the following next() call rather than skipped.
			signer_infos.remove(--current_index);
			// Clearing the marker lets remove() succeed only once per next(); a second call throws
			// IllegalStateException.
			last_next_element = null;
		}

	}

	class SignerInfoEnumeration
		implements Enumeration<CCX509SignerInfo>
	{
		int current_index = 0;

		@Override
		public boolean hasMoreElements()
		{
			// Same live view as SignerInfoIterator, but without removal; after close() this throws
			// NullPointerException.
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
	 * A missing set yields an empty list; any element that is not an AlgorithmIdentifier rejects
	 * the whole document.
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
					// Each certificate is parsed on its own; the first failure rejects the whole
					// document rather than skipping that certificate.
					DEREncodable der = (DEREncodable) en.nextElement();
					CCX509Certificate cert = CCX509Certificate.getInstance(der);
					if (null != x509Mgr)
					{
						// With a manager, an identical certificate that is already cached replaces
						// the parsed one, so other code can share the cached instance.
						cert = x509Mgr.tryResolveAsCachedOrCacheIt(cert);
					}
					certificates.add(cert);
				}
				catch (CertificateParsingException | IllegalArgumentException e)
				{
					DebugHelper.error("Помилка у форматі вбудованого сертифіката із підписаного документа: "
							+ e.getLocalizedMessage());
					DebugHelper.error(e);
					throw new CCX509InvalidSignatureFormatException(
							"Помилка у форматі вбудованого сертифіката із підписаного документа.", e);
				}
			}
		}
		return certificates;
	}

	private static RevocationInfoChoices parse_crls(ASN1Set set)
		throws CCX509InvalidSignatureFormatException
	{
		// A missing set yields an empty container instead of null, so callers need no null check.
		if (null == set)
		{
			return new RevocationInfoChoices();
		}
		try
		{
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
	 * Accepts a raw sequence, an instance of this package's SignerInfo used as is, or the
	 * library's CMS SignerInfo, which is wrapped; any other type is a format error.
	 */
	private SignerInfo parseSignerInfo(DEREncodable obj)
		throws CCX509InvalidSignatureFormatException, IllegalArgumentException,
		ClassCastException
	{
		SignerInfo signer_info;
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

	private ArrayList<SignerInfo> parse_signer_infos(ASN1Set set)
		throws CCX509InvalidSignatureFormatException
	{
		ArrayList<SignerInfo> signer_infos = new ArrayList<>();
		// A missing signerInfos set gives an empty list rather than a format error.
		if (null == set)
		{
			return signer_infos;
		}
		Enumeration<?> en = set.getObjects();
		while (en.hasMoreElements())
		{
			try
			{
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

	public static SignedDocumentImpl open(X509Manager x509Mgr, byte[] document_bytes)
		throws CCX509InvalidSignatureFormatException
	{
		return open(x509Mgr, new ByteArrayInputStream(document_bytes));
	}

	public static SignedDocumentImpl open(X509Manager x509Mgr, InputStream document)
		throws CCX509InvalidSignatureFormatException
	{
		// Only the first ASN.1 object is read; any bytes after it are ignored.
		ASN1InputStream dis = new ASN1InputStream(document);
		DERObject document_object = null;
		try
		{
			document_object = dis.readObject();
			// readObject returns null on an empty stream, so empty input is reported as a format
			// error.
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
			// The stream is closed here even though the caller opened it; a failure while closing
			// is ignored so it does not hide the result or the exception.
			try
			{
				dis.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	public static SignedDocumentImpl open(X509Manager x509Mgr, ContentInfo document_content)
		throws CCX509InvalidSignatureFormatException
	{
		try
		{
			// Only the signedData content type is accepted; for anything else its OID appears in
			// the message.
			if (!document_content.getContentType().equals(PKCSObjectIdentifiers.signedData))
			{
				throw new CCX509InvalidSignatureFormatException(
						"Дані не є підписаними даними: " + document_content.getContentType().getId());
			}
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

	public static SignedDocumentImpl open(X509Manager x509Mgr, ASN1Encodable document)
		throws CCX509InvalidSignatureFormatException
	{
		try
		{
			// The object is reinterpreted as ContentInfo; a structure with the wrong shape becomes
			// a format error instead of a runtime exception.
			ContentInfo ci = ContentInfo.getInstance(document);
			return open(x509Mgr, ci);
		}
		catch (IllegalArgumentException | ClassCastException e)
		{
			throw new CCX509InvalidSignatureFormatException("Неприпустимий формат підписаних даних.",
					e);
		}
	}

	public static SignedDocumentImpl open(X509Manager x509Mgr, SignedData signed_data)
		throws CCX509InvalidSignatureFormatException
	{
		try
		{
			// Digests, certificates and CRLs are parsed here, while the signer infos are passed on
			// raw and left to the constructor.
			ArrayList<AlgorithmIdentifier> digest_algorithms = parse_digests(signed_data.getDigestAlgorithms());
			ArrayList<CCX509Certificate> certificates = parse_certificates(x509Mgr, signed_data.getCertificates());
			RevocationInfoChoices crls = parse_crls(signed_data.getCRLs());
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

	public static SignedDocumentImpl create(X509Manager x509Mgr, byte[] encap_content)
	{
		// Content created this way is given the plain data content type.
		return create(x509Mgr, PKCSObjectIdentifiers.data, encap_content);
	}

}
