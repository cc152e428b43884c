package com.lorrivel.ccx509.core.pkcs.pkcs7;
import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.IgnoreUseRequire;
import com.lorrivel.ccx509.SignatureLevel;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.ValidationRelatedInfo;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CertificateIdentifier;
import com.lorrivel.ccx509.core.pkcs.X509Attribute;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilder;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilderParameters;
import com.lorrivel.ccx509.core.pkix.iitquirks.IssuerSerialWithQuirks;
import com.lorrivel.ccx509.core.pkix.iitquirks.OtherCertIdWithQuirks;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.ess.ESSCertIDv2;
import ply.bouncycastle.asn1.ess.SigningCertificateV2;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class SignedDocumentImpl extends ASN1Encodable implements SignedDocument
{
	private X509Manager x509Mgr;
	
//----------------------------------------------------------------------------------------------

	class CounterSignerInfo extends SignerInfo
	{
		SignerInfo parentSignerInfo;
		
		public CounterSignerInfo(final SignerInfo parentSignerInfo, final ASN1Sequence seq)
		{
			super(seq, true);
			this.parentSignerInfo = parentSignerInfo;
		}
	}

//----------------------------------------------------------------------------------------------

	public class SignerInfo extends ASN1Encodable implements CCX509SignerInfo
	{
		protected ply.bouncycastle.asn1.cms.SignerInfo signerInfo;
		protected Set<? extends CCX509Certificate> caCertList;
		protected X509AttributeSet authAttributes, unauthAttributes;
		protected ArrayList<CounterSignerInfo> counterSigners;
		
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
			
			// Построить путь сертификации для сертификата подписчика.
			final CertificationPath signerCertPath = buildCertPath(signerCertId, verifyOptions);
			return signerCertPath;
		}

		public CertificationPath buildCertPath(final CertificateIdentifier sid, 
				final SignatureVerifyOptions verifyOptions) throws 
		CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, 
		CCX509CertificateNotFoundException
		{
			final HashSet<CCX509Certificate> allCerts = new HashSet<CCX509Certificate>();
			final boolean baselineSignature = verifyOptions.isBaselineLevelSig();
			
			// Embedded certificates are added only when their use is enabled. With usage disabled
			// the path is built from the validation info and the builder's own sources alone.
			if (verifyOptions.getEmbeddedCertsUsage().enabled())
			{
				allCerts.addAll(getAllEmbeddedSignatureCertificates(baselineSignature));
			}
			
			final ValidationRelatedInfo vri = verifyOptions.getValidationRelatedInfo();
			// Validation info is optional. Its certificates join the same set as the embedded
			// ones, and the HashSet drops duplicates.
			if (null != vri)
			{
				allCerts.addAll(vri.getCertificates());
			}
			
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
			
			// The builder is shared through the manager, so its parameters are fetched, changed
			// and set back before every build. Offline mode is only ever switched on here, never
			// off.
			builderParams.setCertificates(allCerts);
			
			// Если использование сертификатов из подписи обязательно или задан 
			// автономный режим проверки, включить автономный режим построения пути.
			if (verifyOptions.getEmbeddedCertsUsage().required() 
					||
				verifyOptions.getVerifyOfflineMode())
			{
				builderParams.enableOfflineMode(true);
			}
			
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
			
			final CCX509Certificate signerCert = getEmbeddedSignerCertificate();
			
			// A signer certificate found in the signature is returned as is. Only otherwise is the
			// builder asked to load one, searching the embedded certificates as well.
			if (null != signerCert)
			{
				return signerCert;
			}
			else
			{
				final CertificateIdentifier signerCertId = getSignerCertId();
				final CertificateSelector selector = new CertificateSelector();
				selector.setSignerIdentifier(signerCertId);
				
				// Передать билдеру путей информацию, что поиск сертификата 
				// должен осуществляться и среди сертификатов из подписи. (Пути 
				// как таковые не строятся - ищется 1 сертификат).
				final CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
				final CertificationPathBuilderParameters pathBuilderParams = pathBuilder.getParameters();
				pathBuilderParams.setCertificates(getAllEmbeddedSignatureCertificates());
				pathBuilder.setParameters(pathBuilderParams);
				
				CCX509Certificate cert;
				try
				{
					cert = pathBuilder.loadCertificate(selector);
				}
				catch (final CCX509CertificateLoadException e)
				{
					throw new CCX509CertificateLoadException(e.getLocalizedMessage() 
							+ " Ідентифікатор сертифіката: " + selector.toString(), e);
				}
				
				// The builder may return null instead of throwing when nothing matches. That case
				// is turned into a not-found error naming the selector.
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
			
			// Unlike the message-digest and content-type getters, this one does not check
			// authAttributes for null first.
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
				
				// An empty certificate list is rejected, so callers may always index element 0 of
				// the result.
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
			
			// The cast assumes the value is an OCTET STRING. Any other type throws
			// ClassCastException, not a format error.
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
			
			// The content type must be an OBJECT IDENTIFIER. Other encodings are reported by their
			// class name.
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
			assertClosed();
			
			// Если список Counter-Signatures распарсен ранее, то вернуть его.
			if (null != counterSigners)
			{
				return counterSigners;
			}
			
			final ArrayList<CounterSignerInfo> counterSigners = new ArrayList<CounterSignerInfo>();
			
			// Проверить наличие в unsigned-attributes атрибута counter-signature.
			final X509Attribute attr = unauthAttributes.getFirst(
					PKCSObjectIdentifiers.pkcs_9_at_counterSignature);
			
			// Every value of the first counter-signature attribute is parsed. Any non-SEQUENCE
			// value or parse failure aborts the whole list and leaves nothing cached.
			if (null != attr && !attr.isEmpty())
			{
				final Iterator<DEREncodable> itValues = attr.iterator();
				
				while (itValues.hasNext())
				{
					final DEREncodable der = itValues.next();
					
					if (!(der instanceof ASN1Sequence))
					{
						throw new CCX509InvalidSignatureFormatException("Помилка у форматі " +
								"електронного підпису: очікується SEQUENCE, знайдено " + 
								der.getClass().getName());
					}
					
					try
					{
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
			return this.counterSigners;
		}
		
		/** Если класс используется в контексте X509-менеджера, то результирующим 
		 * сертификатом должен быть тот, который уже загружен в кэш.
		 * 
		 * @param orgCert
		 */
		private CCX509Certificate normalizeCert(final CCX509Certificate orgCert)
		{
			// Without a manager the parsed certificate is returned unchanged.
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
			
			final ply.bouncycastle.asn1.cms.SignerIdentifier sid = getSID();
			final Collection<? extends CCX509CertificateInfo> signerCerts = 
					getEmbeddedSignerCertificates();
			
			for (final CCX509CertificateInfo certInfo : signerCerts)
			{
				final CCX509Certificate cert = (CCX509Certificate)certInfo;
				
				// Only a certificate matching the signer identifier is returned. The first match
				// wins, and null means none of the embedded certificates matched.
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
			// Callers get a read-only view so they cannot change the cached set.
			return Collections.unmodifiableCollection(get_embedded_ca_certificates());
		}
		
		public Set<? extends CCX509Certificate> get_embedded_ca_certificates()
		{
			assertClosed();
			
			// Once computed, the set is cached, whether full or empty.
			if (null != caCertList)
			{
				return caCertList;
			}
			
			// Сертификаты из атрибута certValues в unsigned attributes.
			final X509Attribute attr = 
					unauthAttributes.getFirst(PKCSObjectIdentifiers.id_aa_ets_certValues);
			
			if (null != attr && !attr.isEmpty())
			{
				// LinkedHashSet keeps the order the certificates appear in and drops duplicates,
				// which relies on normalizeCert returning the same cached instance.
				final LinkedHashSet<CCX509Certificate> caCertSet = new LinkedHashSet<CCX509Certificate>();
				final Iterator<DEREncodable> it = attr.getValues().iterator();
				
				while (it.hasNext())
				{
					final DEREncodable obj = it.next();
					
					// Values that are not sequences are skipped silently. Bad certificates inside
					// a sequence are logged and skipped, so one bad entry does not drop the rest.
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
				
				caCertList = caCertSet;
				return caCertSet;
			}
			else
			{
				// The empty set is immutable, and an absent attribute is cached this way too.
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
			
			OtherCertIdWithQuirks signerCertId = null;
			
			if (includeSigner)
			{
				// Используется первый идентификатор из signingCertificateV2.
				final ESSCertIDv2 signerEssCertId = get_cert_id_v2()[0];
				
				// The signer entry is built from the ESS hash and issuer-serial so it has the same
				// shape as the attribute's own references.
				final IssuerSerialWithQuirks issuerSerial = new IssuerSerialWithQuirks(
						false, signerEssCertId.getIssuerSerial());
				
				signerCertId = new OtherCertIdWithQuirks(signerEssCertId.getHashAlgorithm(), 
						signerEssCertId.getCertHash(), issuerSerial);
			}
			
			final X509Attribute attr = 
					unauthAttributes.getFirst(PKCSObjectIdentifiers.id_aa_ets_certificateRefs);
			
			// With no refs attribute, the result is either empty or holds just the signer
			// reference.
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
			
			final DEREncodable obj = attr.getFirstValue();
			
			// Only the first value of the attribute is read, and it must be a SEQUENCE of
			// references.
			if (!(obj instanceof ASN1Sequence))
			{
				throw new CCX509InvalidSignatureFormatException("Неприпустиме значення " +
						"атрибута id-aa-ets-certificateRefs: " 
						+ obj.getClass().getName());
			}
			
			final ASN1Sequence seq = (ASN1Sequence)obj;
			final ArrayList<OtherCertIdWithQuirks> list = new ArrayList<OtherCertIdWithQuirks>();
			
			// The signer reference always comes first, ahead of the references in attribute order.
			if (null != signerCertId)
			{
				list.add(signerCertId);
			}
			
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
	}
	
//----------------------------------------------------------------------------------------------

}
