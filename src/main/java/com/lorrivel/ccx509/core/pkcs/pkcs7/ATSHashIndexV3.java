package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.ccx509.CCX509InvalidSignatureException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.crypto.digests.Hash;
import com.lorrivel.ccx509.core.pkcs.X509Attribute;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.utils.ByteArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * <p>
 * Елемент довготривалого збереження CAdES-A {@code ATSHashIndexV3}.
 * </p>
 * 
 * <p>
 * <code>        ATSHashIndexV3 ::= SEQUENCE {
 *              hashIndAlgorithm AlgorithmIdentifier,
 *              certificatesHashIndex SEQUENCE OF OCTET STRING,
 *              crlsHashIndex SEQUENCE OF OCTET STRING,
 *              unsignedAttrValuesHashIndex SEQUENCE OF OCTET STRING }
 * </code>
 * </p>
 */

public class ATSHashIndexV3 extends ASN1Encodable {

	/**
	 * {@link ASN1ObjectIdentifier}: {@code id-aa-ATSHashIndexV3}.
	 */
	public static final ASN1ObjectIdentifier id_aa_ATSHashIndexV3 = new ASN1ObjectIdentifier("0.4.0.19122.1.5");

	/**
	 * Парсинг {@link ASN1Sequence} до списку {@link ByteArray};
	 * 
	 * @param seq
	 *            - послідовність, типізована за {@link ASN1OctetString}
	 * @return
	 *         <ul>
	 *         <li>cписок хеш-індексів у відповідному форматі</li>
	 *         </ul>
	 * @throws IllegalArgumentException
	 *             <ul>
	 *             <li>елемент послідовності не є {@link ASN1OctetString};</li>
	 *             </ul>
	 */
	private static List<ByteArray> parseSequenceOfOctetStrings(ASN1Sequence seq) {
		// Pre-sizing to seq.size() is only an allocation hint; an empty SEQUENCE yields an empty
		// list, which counts as a valid index.
		ArrayList<ByteArray> list = new ArrayList<>(seq.size());
		for (int index = 0; index < seq.size(); index++) {
			DEREncodable der = seq.getObjectAt(index);
			// Every element must be an OCTET STRING, because each one is a raw digest value. Any
			// other element type aborts the whole parse instead of being skipped.
			if (!(der instanceof ASN1OctetString)) {
				throw new IllegalArgumentException(String.format("Непідтримуваний тип даних: "
						+ "очікується OCTET STRING, знайден %s", der.getClass().getName()));
			}
			list.add(new ByteArray(((ASN1OctetString) der).getOctets()));
		}
		return list;
	}

	/**
	 * Створення нового {@link ATSHashIndexV3} для заданого
	 * {@link SignedDocumentImpl.SignerInfo};
	 * 
	 * @param signerInfo
	 *            - {@link SignedDocumentImpl.SignerInfo} для якого створюється хеш-індекс;
	 * @return <ul>
	 *         <li>{@link ATSHashIndexV3};</li>
	 *         </ul>
	 * @throws CCX509UnsupportedAlgorithmException
	 *             <ul>
	 *             <li>{@link DigestFactory#getInstance(AlgorithmIdentifier)} з
	 *             {@link SignedDocumentImpl.SignerInfo#getDigestAlgorithm()};</li>
	 *             </ul>
	 */
	public static ATSHashIndexV3 createNew(SignedDocumentImpl.SignerInfo signerInfo)
			throws CCX509UnsupportedAlgorithmException {
		// The index is built with the signer's own digest algorithm. The identifier stored on line
		// 124 comes from this same Hash, so later validation uses the same algorithm.
		Hash digest = DigestFactory.getInstance(signerInfo.getDigestAlgorithm());
		List<ByteArray> certificatesHashIndex = new ArrayList<>();
		List<ByteArray> crlsHashIndex = new ArrayList<>();
		List<ByteArray> unsignedAttributesHashIndex = new ArrayList<>();
		// Entries are appended in the order the collection returns them. The validate methods look
		// hashes up by value, so order does not affect matching, but it does change the encoded
		// bytes.
		Collection<? extends CCX509Certificate> certList = signerInfo.getSdoc().getEmbeddedSignerCertificates();
		for (CCX509Certificate cert : certList) {
			// A single Hash instance is reused for every item, so it must be reset before each
			// item. Without the reset, each digest would cover all earlier items too.
			digest.reset();
			digest.update(cert.getDEREncoded());
			ByteArray hash = new ByteArray(digest.doFinal());
			certificatesHashIndex.add(hash);
		}
		// A document can have no embedded revocation data. In that case crlsHashIndex stays empty
		// and is still encoded as an empty SEQUENCE.
		RevocationInfoChoices revInfoChoices = signerInfo.getSdoc().getEmbeddedRevocationInfo();
		if (null != revInfoChoices) {
			for (RevocationInfoChoice revInfo : revInfoChoices.getRevInfo()) {
				digest.reset();
				digest.update(revInfo.getDEREncoded());
				ByteArray hash = new ByteArray(digest.doFinal());
				crlsHashIndex.add(hash);
			}
		}
		X509AttributeSet unsignedAttributes = signerInfo.getUnauthAttributes();
		// Only the unsigned attributes present at creation time are indexed. Attributes added
		// later are not covered by this index.
		for (X509Attribute attr : unsignedAttributes) {
			digest.reset();
			// Each attribute hash covers the DER of its type OID followed by the DER of its first
			// value only. validateUnsignedAttributes must feed the same two parts in the same
			// order, or no hash will match.
			digest.update(attr.getType().getDEREncoded());
			digest.update(attr.getFirstValue().getDERObject().getDEREncoded());
			ByteArray hash = new ByteArray(digest.doFinal());
			unsignedAttributesHashIndex.add(hash);
		}
		return new ATSHashIndexV3(digest.getAlgId(), certificatesHashIndex, crlsHashIndex, unsignedAttributesHashIndex);
	}

	/**
	 * Фабрика {@link ATSHashIndexV3} з поліморфічного об'єкта;
	 * 
	 * @param obj
	 *            - поліморфічний об'єкт;
	 * @return <ul>
	 *         <li>{@link ATSHashIndexV3};</li>
	 *         <li>{@code null} за {@code null};</li>
	 *         </ul>
	 * @throws IllegalArgumentException
	 *             <ul>
	 *             <li>непідтримуваний тип об'єкта або довжина послідовності;</li>
	 *             <li>помилка у структурі даних;</li>
	 *             </ul>
	 */
	public static ATSHashIndexV3 getInstance(Object obj) {
		// A null argument returns null. An existing instance is returned as is, not copied.
		if (null == obj || obj instanceof ATSHashIndexV3) {
			return (ATSHashIndexV3) obj;
		}
		if (obj instanceof ASN1Sequence) {
			ASN1Sequence seq = (ASN1Sequence) obj;
			// All four fields are mandatory, so any SEQUENCE that does not have exactly four
			// elements is rejected before parsing.
			if (seq.size() != 4) {
				throw new IllegalArgumentException(String.format(
						"ATSHashIndexV3: Очікуєтся SEQUENCE з довжиною 4, а знайдено %d.", seq.size()));
			}
			// A ClassCastException (a field is not a SEQUENCE), an AlgorithmIdentifier failure or
			// a non-OCTET-STRING element is caught here. Each is rethrown as
			// IllegalArgumentException with the cause attached.
			try {
				AlgorithmIdentifier hashIndAlgorithm = AlgorithmIdentifier.getInstance(seq.getObjectAt(0));
				List<ByteArray> certificatesHashIndex = parseSequenceOfOctetStrings((ASN1Sequence) seq.getObjectAt(1));
				List<ByteArray> crlsHashIndex = parseSequenceOfOctetStrings((ASN1Sequence) seq.getObjectAt(2));
				List<ByteArray> unsignedAttrValuesHashIndex = parseSequenceOfOctetStrings((ASN1Sequence) seq.getObjectAt(3));
				return new ATSHashIndexV3(hashIndAlgorithm, certificatesHashIndex, crlsHashIndex,
						unsignedAttrValuesHashIndex);
			} catch (Exception e) {
				throw new IllegalArgumentException(
						"ATSHashIndexV3: помилка у структурі даних: " + e.getLocalizedMessage(), e);
			}
		}
		// Reached for any non-null object that is neither an ATSHashIndexV3 nor an ASN1Sequence.
		throw new IllegalArgumentException(
				"ATSHashIndexV3: Непідтримуваний тип об'єкта у фабриці: " + obj.getClass().getName());
	}

	/**
	 * <p>
	 * Алгоритм запису хеш-індексів.
	 * </p>
	 */
	private AlgorithmIdentifier hashIndAlgorithm;

	/**
	 * <p>
	 * Хеш-індекс сертифікатів.
	 * </p>
	 */
	private List<ByteArray> certificateHashIndex;

	/**
	 * <p>
	 * Хеш-індекс списків анульованих сертифікатів і ОКСС.
	 * </p>
	 */
	private List<ByteArray> crlsHashIndex;

	/**
	 * <p>
	 * Хеш-індекс неподписаних атрибутів.
	 * </p>
	 */
	private List<ByteArray> unsignedAttrValuesHashIndex;

	/**
	 * Створити новий об'єкт елемента незмінності архівного мітчіння;
	 * 
	 * @param hashIndAlg
	 *            - {@link #hashIndAlgorithm};
	 * @param certificatesHashIndex
	 *            - {@link #certificateHashIndex};
	 * @param crlsHashIndex
	 *            - {@link #crlsHashIndex};
	 * @param unsignedAttrValuesHashIndex
	 *            - {@link #unsignedAttrValuesHashIndex};
	 */
	public ATSHashIndexV3(AlgorithmIdentifier hashIndAlg, List<ByteArray> certificatesHashIndex,
			List<ByteArray> crlsHashIndex, List<ByteArray> unsignedAttrValuesHashIndex) {
		// All four parts are required and null is rejected at once. The lists are stored by
		// reference, so later changes to them alter this object and its encoding.
		this.hashIndAlgorithm = Objects.requireNonNull(hashIndAlg);
		this.certificateHashIndex = Objects.requireNonNull(certificatesHashIndex);
		this.crlsHashIndex = Objects.requireNonNull(crlsHashIndex);
		this.unsignedAttrValuesHashIndex = Objects.requireNonNull(unsignedAttrValuesHashIndex);
	}

	/**
	 * Отримати ідентифікатор алгоритму запису хеш-індексів з
	 * {@link #hashIndAlgorithm};
	 * 
	 * @return
	 *         <ul>
	 *         <li>ідентифікатор алгоритму запису хеш-індексів;</li>
	 *         </ul>
	 */
	public final AlgorithmIdentifier getHashIndexAlgorithm() {
		return hashIndAlgorithm;
	}

	/**
	 * Отримати хеш-індекс сертифікатів з {@link #certificateHashIndex};
	 * 
	 * @return
	 *         <ul>
	 *         <li>хеш-індекс сертифікатів;</li>
	 *         </ul>
	 */
	public List<? extends ByteArray> getCertHashIndex() {
		// Returns the internal list, not a copy.
		return this.certificateHashIndex;
	}

	/**
	 * Отримати хеш-індекс списків анульованих сертифікаті ОКСС з
	 * {@link #crlsHashIndex}
	 * 
	 * @return
	 *         <ul>
	 *         <li>хеш-індекс списків анульованих сертифікаті ОКСС</li>
	 *         </ul>
	 */
	public List<? extends ByteArray> getCrlsHashIndex() {
		return this.crlsHashIndex;
	}

	/**
	 * Отримати хеш-індекс неподписаних атрибутів з
	 * {@link #unsignedAttrValuesHashIndex}
	 * 
	 * @return
	 *         <ul>
	 *         <li>хеш-індекс неподписаних атрибутів</li>
	 *         </ul>
	 */
	public List<? extends ByteArray> getUnsignedAttrValuesHashIndex() {
		return this.unsignedAttrValuesHashIndex;
	}

	/**
	 * Перезвірка {@link #certificateHashIndex};
	 * 
	 * @param certList
	 *            - список сертифікатів для перевірки;
	 * @return <ul>
	 *         <li>список перевірених сертифікатів;</li>
	 *         </ul>
	 * @throws CCX509UnsupportedAlgorithmException
	 *             <ul>
	 *             <li>{@link DigestFactory#getInstance(AlgorithmIdentifier)} з
	 *             {@link #hashIndAlgorithm};</li>
	 *             </ul>
	 * @throws CCX509InvalidSignatureException
	 *             <ul>
	 *             <li>для частини значень хеш-індексу не знайдено
	 *             відповідних сертифікатів;</li>
	 *             </ul>
	 */
	public List<CCX509Certificate> validateCertificates(Collection<? extends CCX509Certificate> certList)
			throws CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException {
		// Only certificates whose hash appears in the index are kept. Certificates added after the
		// index was built are dropped from the result, not reported.
		ArrayList<CCX509Certificate> foundList = new ArrayList<CCX509Certificate>();
		/*
		 * Копіюємо масив для знаходження тих, які вилучені; знайдені хеші
		 * видаляються з копії, тож у ній лишаються лише хеші відсутніх сертифікатів;
		 */
		ArrayList<ByteArray> certHashIndex = new ArrayList<ByteArray>(certificateHashIndex);
		Hash digest = DigestFactory.getInstance(hashIndAlgorithm);
		for (CCX509Certificate cert : certList) {
			digest.reset();
			digest.update(cert.getDEREncoded());
			ByteArray hash = new ByteArray(digest.doFinal());
			// Membership is checked against the full index, while removal happens in the copy.
			// Example: if the same certificate occurs twice with one index entry, both copies are
			// accepted; the second remove does nothing.
			int foundHashIndex = certificateHashIndex.indexOf(hash);
			if (foundHashIndex < 0) {
				continue;
			}
			foundList.add(cert);
			// List.remove(Object) removes only one occurrence. If the index lists a hash twice but
			// only one matching certificate is supplied, one entry stays and the check below
			// fails.
			certHashIndex.remove(hash);
		}
		// Any hash left over means a certificate covered by the index is missing from the input.
		// With an empty index, the check always passes.
		if (!certHashIndex.isEmpty()) {
			throw new CCX509InvalidSignatureException(String.format("При перевірці "
					+ "архівної позначки часу виявлен факт видалення сертифікатів "
					+ "із завіреного списку: %d сертифікатів видалено.", certHashIndex.size()));
		}
		return foundList;
	}

	/**
	 * Перезвірка {@link #crlsHashIndex};
	 * 
	 * @param revInfoList
	 *            - список інформації про статус сертифікатів для перевірки;
	 * @return <ul>
	 *         <li>список перевіреної інформації про статус сертифікатів;</li>
	 *         </ul>
	 * @throws CCX509UnsupportedAlgorithmException
	 *             <ul>
	 *             <li>{@link DigestFactory#getInstance(AlgorithmIdentifier)} з
	 *             {@link #hashIndAlgorithm};</li>
	 *             </ul>
	 * @throws CCX509InvalidSignatureException
	 *             <ul>
	 *             <li>для частини значень хеш-індексу не знайдено
	 *             відповідних записів;</li>
	 *             </ul>
	 */
	public List<RevocationInfoChoice> validateRevocationInfo(Collection<? extends RevocationInfoChoice> revInfoList)
			throws CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException {
		ArrayList<RevocationInfoChoice> foundList = new ArrayList<RevocationInfoChoice>();
		// The same pattern as validateCertificates: look up in crlsHashIndex, remove from the
		// copy, and fail if anything remains.
		ArrayList<ByteArray> hashIndex = new ArrayList<>(crlsHashIndex);
		Hash digest = DigestFactory.getInstance(hashIndAlgorithm);
		for (RevocationInfoChoice revInfo : revInfoList) {
			digest.reset();
			digest.update(revInfo.getDEREncoded());
			ByteArray hash = new ByteArray(digest.doFinal());
			// Only revocation entries whose encoding matches an indexed hash are returned.
			// Unindexed entries are filtered out silently.
			int foundHashIndex = crlsHashIndex.indexOf(hash);
			if (foundHashIndex < 0) {
				continue;
			}
			foundList.add(revInfo);
			hashIndex.remove(hash);
		}
		if (!hashIndex.isEmpty()) {
			throw new CCX509InvalidSignatureException(String.format("При перевірці "
					+ "архівної позначки часу виявлен факт видалення інформації про "
					+ "статус сертифікату із завіреного списку: %d записів видалено.", hashIndex.size()));
		}
		return foundList;
	}

	/**
	 * Перезвірка {@link #unsignedAttrValuesHashIndex};
	 * 
	 * @param attrList
	 *            - список неподписаних атрибутів підпису;
	 * @return <ul>
	 *         <li>список перевірених неподписаних атрибутів підпису;</li>
	 *         </ul>
	 * @throws CCX509UnsupportedAlgorithmException
	 *             <ul>
	 *             <li>{@link DigestFactory#getInstance(AlgorithmIdentifier)} з
	 *             {@link #hashIndAlgorithm};</li>
	 *             </ul>
	 * @throws CCX509InvalidSignatureException
	 *             <ul>
	 *             <li>для частини значень хеш-індексу не знайдено
	 *             відповідних атрибутів (тип атрибута та його перше значення);</li>
	 *             </ul>
	 */
	public X509AttributeSet validateUnsignedAttributes(X509AttributeSet attrList)
			throws CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException {
		ArrayList<X509Attribute> foundList = new ArrayList<X509Attribute>();
		// The working copy of the index shrinks as attributes are matched. Whatever remains marks
		// attributes that have gone missing.
		ArrayList<ByteArray> hashIndex = new ArrayList<>(unsignedAttrValuesHashIndex);
		Hash digest = DigestFactory.getInstance(hashIndAlgorithm);
		for (X509Attribute attr : attrList) {
			digest.reset();
			digest.update(attr.getType().getDEREncoded());
			// Must mirror createNew: type DER, then the DER of the first value. Attributes that
			// differ only in later values therefore produce the same hash.
			digest.update(attr.getFirstValue().getDERObject().getDEREncoded());
			ByteArray hash = new ByteArray(digest.doFinal());
			int foundHashIndex = unsignedAttrValuesHashIndex.indexOf(hash);
			if (foundHashIndex < 0) {
				continue;
			}
			foundList.add(attr);
			hashIndex.remove(hash);
		}
		if (!hashIndex.isEmpty()) {
			throw new CCX509InvalidSignatureException(String.format("При перевірці "
					+ "архівної позначки часу виявлен факт видалення непідписаних "
					+ "атрибутів цифрового підпису із завіреного списку: %d "
					+ "атрибутів видалено.", hashIndex.size()));
		}
		// The result holds only the attributes that matched an indexed hash, in input order.
		X509AttributeSet foundAttributes = new X509AttributeSet(foundList);
		return foundAttributes;
	}

	/**
	 * Результати перевірки перевірки даних для АПЧ;
	 *
	 */
	public static class ValidationResult {

		/**
		 * Перевірені сертифікати;
		 */
		private final List<CCX509Certificate> validatedCerts;

		/**
		 * Перевірені об'єкти анульованих сертифікатів - до списку;
		 */
		private final List<RevocationInfoChoice> validatedRevInfo;

		/**
		 * Перевірені неподписані атрибути цифрового підпису;
		 */
		private final X509AttributeSet validatedUnsignedAttrs;

		/**
		 * Створення результату з посиланнями на об'єкти;
		 * 
		 * @param validatedCerts
		 * @param validatedRevInfo
		 * @param validatedUnsignedAttrs
		 * 
		 */
		public ValidationResult(List<CCX509Certificate> validatedCerts,
				List<RevocationInfoChoice> validatedRevInfo, X509AttributeSet validatedUnsignedAttrs) {
			// The references are stored without copying or null checks.
			this.validatedCerts = validatedCerts;
			this.validatedRevInfo = validatedRevInfo;
			this.validatedUnsignedAttrs = validatedUnsignedAttrs;
		}

		/**
		 * Отримати перевірені сертифікати з {@link #validatedCerts};
		 * 
		 * @return <ul>
		 *         <li>перевірені сертифікати;</li>
		 *         </ul>
		 */
		public final List<? extends CCX509Certificate> getValidatedCerts() {
			return validatedCerts;
		}

		/**
		 * Отримати перевірені об'єкти анульованих сертифікатів з
		 * {@link #validatedRevInfo};
		 * 
		 * @return <ul>
		 *         <li>перевірені об'єкти анульованих сертифікатів;</li>
		 *         </ul>
		 */
		public final List<? extends RevocationInfoChoice> getValidatedRevInfo() {
			return validatedRevInfo;
		}

		/**
		 * Отримати перевірені атрибути цифрового підпису з
		 * {@link #validatedUnsignedAttrs};
		 * 
		 * @return <ul>
		 *         <li>перевірені атрибути цифрового підпису;</li>
		 *         </ul>
		 */
		public final X509AttributeSet getValidatedUnsignedAttributes() {
			return validatedUnsignedAttrs;
		}

	}

	/**
	 * <p>
	 * Перевірка даних ATS -- початковий виклик алгоритму, коли ще не було
	 * попередніх АПЧ;
	 * </p>
	 * 
	 * @param signerInfo
	 *            - об'єкт, з якого знімаються відповідні дані;
	 * @return
	 *         <ul>
	 *         <li>результат перевірки знятих даних із атрибута;</li>
	 *         </ul>
	 * @throws CCX509UnsupportedAlgorithmException
	 *             <ul>
	 *             <li>відповідно до
	 *             {@link #validateCertificates(Collection)};</li>
	 *             <li>відповідно до
	 *             {@link #validateRevocationInfo(Collection)};</li>
	 *             <li>відповідно до
	 *             {@link #validateUnsignedAttributes(X509AttributeSet)};</li>
	 *             </ul>
	 * @throws CCX509InvalidSignatureException
	 *             <ul>
	 *             <li>відповідно до
	 *             {@link #validateCertificates(Collection)};</li>
	 *             <li>відповідно до
	 *             {@link #validateRevocationInfo(Collection)};</li>
	 *             <li>відповідно до
	 *             {@link #validateUnsignedAttributes(X509AttributeSet)};</li>
	 *             </ul>
	 * 
	 */
	public ValidationResult validate(SignedDocumentImpl.SignerInfo signerInfo)
			throws CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException {
		SignedDocumentImpl sdoc = signerInfo.getSdoc();
		// The certificates are checked first, so a missing certificate throws before revocation
		// data or attributes are examined.
		List<CCX509Certificate> validatedCerts = this.validateCertificates(sdoc.getEmbeddedSignerCertificates());
		// документ може не містити вбудованої інформації про статус сертифікатів
		RevocationInfoChoices revInfoChoices = sdoc.getEmbeddedRevocationInfo();
		// When no revocation data is embedded, an empty list is validated instead of null. This
		// passes only if crlsHashIndex is empty as well.
		Collection<? extends RevocationInfoChoice> revInfoList = Collections.<RevocationInfoChoice>emptyList();
		if (null != revInfoChoices) {
			revInfoList = revInfoChoices.getRevInfo();
		}
		List<RevocationInfoChoice> validatedRevInfo = this
				.validateRevocationInfo(revInfoList);
		// Every unsigned attribute on the signer is offered, including any added after this index
		// was built. Those unmatched attributes are then dropped from the result.
		X509AttributeSet validatedUnsignedAttrs = this.validateUnsignedAttributes(signerInfo.getUnauthAttributes());
		return new ValidationResult(validatedCerts, validatedRevInfo, validatedUnsignedAttrs);
	}

	/**
	 * <p>
	 * Перевірка даних ATS -- виклик алгоритму, коли були попередні АПЧ;
	 * </p>
	 * 
	 * @param validationResult
	 *            - результат попередньої перевірки, з якого знімаються
	 *            відповідні дані;
	 * @return
	 *         <ul>
	 *         <li>результат перевірки знятих даних із атрибута;</li>
	 *         </ul>
	 * @throws CCX509UnsupportedAlgorithmException
	 *             <ul>
	 *             <li>відповідно до
	 *             {@link #validateCertificates(Collection)};</li>
	 *             <li>відповідно до
	 *             {@link #validateRevocationInfo(Collection)};</li>
	 *             <li>відповідно до
	 *             {@link #validateUnsignedAttributes(X509AttributeSet)};</li>
	 *             </ul>
	 * @throws CCX509InvalidSignatureException
	 *             <ul>
	 *             <li>відповідно до
	 *             {@link #validateCertificates(Collection)};</li>
	 *             <li>відповідно до
	 *             {@link #validateRevocationInfo(Collection)};</li>
	 *             <li>відповідно до
	 *             {@link #validateUnsignedAttributes(X509AttributeSet)};</li>
	 *             </ul>
	 * 
	 */
	public ValidationResult validate(ValidationResult validationResult)
			throws CCX509UnsupportedAlgorithmException, CCX509InvalidSignatureException {
		// Used for chained archive timestamps: each call checks only what the previous validation
		// accepted, so the set of validated data can only shrink or stay the same.
		List<CCX509Certificate> validatedCerts = this.validateCertificates(validationResult.getValidatedCerts());
		List<RevocationInfoChoice> validatedRevInfo = this
				.validateRevocationInfo(validationResult.getValidatedRevInfo());
		X509AttributeSet validatedUnsignedAttrs = this
				.validateUnsignedAttributes(validationResult.getValidatedUnsignedAttributes());
		return new ValidationResult(validatedCerts, validatedRevInfo, validatedUnsignedAttrs);
	}

	/**
	 * Кодування списку до {@link DERSequence};
	 * 
	 * @param list
	 *            - список для кодування;
	 * @return
	 *         <ul>
	 *         <li>кодований список;</li>
	 *         </ul>
	 */
	private static final DERSequence encodeList(List<ByteArray> list) {
		ASN1EncodableVector v = new ASN1EncodableVector();
		list.forEach((bytes) -> v.add(new DEROctetString(bytes.getBytes())));
		return new DERSequence(v);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DERObject toASN1Object() {
		// The field order must follow the ASN.1 definition, because getInstance reads the fields
		// back by position 0 to 3.
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(this.hashIndAlgorithm);
		v.add(encodeList(this.certificateHashIndex));
		v.add(encodeList(this.crlsHashIndex));
		v.add(encodeList(this.unsignedAttrValuesHashIndex));
		return new DERSequence(v);
	}

}
