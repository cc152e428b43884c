/*
 * Builds PKCS#11 attribute templates and a mechanism for DSTU 4145, ECDSA or RSA key pairs,
 * generates the pair on the token and wraps it as an AscmKeyPair. generateKeyPair picks a builder
 * from the key algorithm OID. It then adds the subject to both templates, checks that the token
 * lists the mechanism and calls C_GenerateKeyPair. Finally it sets or reads key IDs and the
 * private key label. For DSTU 4145 on plastic cards, the builder first searches for an existing
 * private key and, when one is found, puts its ID and usage flags into the new templates. The
 * lists in AscmKeyGenParameters are held by reference, and generateKeyPair adds to them after the
 * builder returns.
 */
package com.lorrivel.ccx509.core.ascm;

import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.*;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.AsymKeyGenerationParameters;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.CryptoOids;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmHelper;
import ua.lorrivel.scm.ScmMediaType;
import ua.lorrivel.scm.ScmPKCS11Session;

/**
 * Обслуговуючий клас для генерації ключів на ASCM носіях.
 *
 */
public class AscmKeyGen {

	/** Механізм генерації ключової пари ДСТУ 4145 (визначений виробником). */
	private static final long CKM_DSTU4145_KEY_PAIR_GEN = 2151809090L;
	/** Тип ключа ДСТУ 4145 (визначений виробником). */
	private static final long CKK_DSTU4145 = 2151809329L;
	/** Атрибут з DER-кодованими параметрами алгоритму ДСТУ 4145. */
	private static final long CKA_DSTU4145_DER_PARAMS = 384L;

	/**
	 * Параметри генерації ключів для ASCM носія.
	 */
	public static class AscmKeyGenParameters {

		/**
		 * Both template lists are stored as given, not copied, so anything a caller adds to the
		 * list returned by a getter goes into the template kept here; generateKeyPair relies on
		 * this to append CKA_SUBJECT.
		 */
		private List<CK_ATTRIBUTE> priKeyAttrs;
		private List<CK_ATTRIBUTE> pubKeyAttrs;
		/**
		 * The builders in this class set only the mechanism field of this object and supply no
		 * mechanism parameter.
		 */
		private final CK_MECHANISM keyGenMechanism;
		/**
		 * Algorithm used to compute a key identifier from the public key info once the pair
		 * exists; it is carried here unchanged from the request.
		 */
		private final AlgorithmIdentifier keyIdAlgId;

		/**
		 * Конструктор.
		 *
		 * @param keyGenMechanism Механізм генерації ключів.
		 * @param priKeyAttrs Набір атрибутів для генерації закритого ключа.
		 * @param pubKeyAttrs Набір атрибутів для генерації відкритого ключа.
		 * @param keyIdAlgId Алгоритм обчислення ідентифікатора ключа.
		 */
		public AscmKeyGenParameters(CK_MECHANISM keyGenMechanism,
				List<CK_ATTRIBUTE> priKeyAttrs,
				List<CK_ATTRIBUTE> pubKeyAttrs,
				AlgorithmIdentifier keyIdAlgId) {

			// Only keyIdAlgId is checked; a null mechanism or null list is stored as given.
			if (null == keyIdAlgId) {
				throw new NullPointerException("Null keyIdAlgId value is not allowed.");
			}
			this.priKeyAttrs = priKeyAttrs;
			this.pubKeyAttrs = pubKeyAttrs;
			this.keyGenMechanism = keyGenMechanism;
			this.keyIdAlgId = keyIdAlgId;
		}

		/**
		 * Повернути набір атрибутів для генерації закритого ключа.
		 *
		 * @return набір атрибутів закритого ключа.
		 */
		public List<CK_ATTRIBUTE> getPrivateKeyAttrs() {
			return priKeyAttrs;
		}

		/**
		 * Повернути набір атрибутів для генерації відкритого ключа.
		 *
		 * @return набір атрибутів відкритого ключа.
		 */
		public List<CK_ATTRIBUTE> getPublicKeyAttrs() {
			return pubKeyAttrs;
		}

		/**
		 * Повернути алгоритм генерації ключа.
		 *
		 * @return алгоритм генерації ключа.
		 */
		public CK_MECHANISM getKeyGenMechanism() {
			return keyGenMechanism;
		}

		/**
		 * Повернути ідентифікатор алгоритму генерації ідентифікатора ключа.
		 * @return ідентифікатор алгоритму генерації ідентифікатора ключа.
		 */
		public AlgorithmIdentifier getKeyIdAlgId() {
			return keyIdAlgId;
		}

	}

	/**
	 * Метод створення параметрів генерації ключів ДСТУ 4145 для пластикових карток.
	 *
	 * @param session ASCM ссесія зʼєднання зі сховищем
	 * @param keyGenParams параметри генерації ключів.
	 * @param additionalAttributes додаткові ключеві параметри.
	 * @return набір параметрів генерації ключів.
	 * @throws ScmException Помилка обладнання.
	 */
	public static AscmKeyGenParameters createDSTU4145ParametersForPlasticCard(ScmPKCS11Session session,
			AsymKeyGenerationParameters keyGenParams,
			Collection<CK_ATTRIBUTE> additionalAttributes)
			throws ScmException, CCX509UnsupportedAlgorithmException {

		// Object searches go through AscmHelper.findObjects with the session object, while
		// attribute reads call the PKCS11 wrapper directly with the raw session handle, so both
		// forms are kept.
		long sessionHandle = session.get_session_handle();
		PKCS11 p11 = session.get_p11();
		CK_MECHANISM mech;
		mech = new CK_MECHANISM();
		mech.mechanism = CKM_DSTU4145_KEY_PAIR_GEN;
		// The key ID algorithm is only passed into the result; the searches below match on
		// attributes, not on a computed ID.
		AlgorithmIdentifier keyIdAlgId = keyGenParams.getKeyIdAlgId();
		KeyIdentifier currentKeyId = null;
		// Only the first CKA_ID among the additional attributes is used, and the loop stops there;
		// no other additional attribute is used. A null or empty collection leaves currentKeyId
		// null, which means any matching DSTU 4145 private key may be reused.
		if (null != additionalAttributes && !additionalAttributes.isEmpty()) {
			for (CK_ATTRIBUTE attr : additionalAttributes) {
				if (attr.type == CKA_ID) {
					currentKeyId = new KeyIdentifier(ScmHelper.getAttrByteArray(attr));
					break;
				}
			}
		}

		// Create or find key pair
		ArrayList<CK_ATTRIBUTE> newPriKeyAttrList = new ArrayList<>();
		// These two lists become the result in both outcomes: fresh templates when no key is
		// found, or templates built from the existing key.
		ArrayList<CK_ATTRIBUTE> newPubKeyAttrList = new ArrayList<>();
		// CKA_DERIVE is true only for KEY_AGREEMENT. The same flag goes into the search template,
		// so a signing request matches only existing keys whose CKA_DERIVE is false.
		boolean deriveEnabled = (keyGenParams.getKeyType() == KeyType.KEY_AGREEMENT);
		DEREncodable derParams = keyGenParams.getAlgorithmId().getParameters();
		// Without algorithm parameters neither the comparison with an existing key nor a new
		// template can be built, so the method fails with IllegalArgumentException before touching
		// the token.
		if (null == derParams) {
			throw new IllegalArgumentException(
					"AscmKeyGen.createECDSAParameters: відсутні параметри алгоритму (значення null).");
		}
		// These DER bytes are written into the new templates under CKA_DSTU4145_DER_PARAMS. When a
		// key exists, they are also compared byte for byte with that key's stored parameters.
		byte[] der_ec_params = derParams.getDERObject().getDEREncoded();
		// Пошук існуючого ключа
		ArrayList<CK_ATTRIBUTE> priKeyAttrList = new ArrayList<>();
		// Search template for an existing private key: class, type, private, token and the derive
		// flag, plus the ID when the caller supplied one.
		priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY));
		priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_KEY_TYPE, CKK_DSTU4145));
		priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_PRIVATE, true));
		priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_DERIVE, deriveEnabled));
		priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_TOKEN, true));
		if (null != currentKeyId) {
			priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_ID, currentKeyId.getBytes()));
		}
		CK_ATTRIBUTE[] priKeyAttrs = priKeyAttrList.toArray(new CK_ATTRIBUTE[priKeyAttrList.size()]);
		long[] priKeyHandles;
		try {
			// A failed search is rethrown with a message that keeps the original exception as its
			// cause.
			priKeyHandles = AscmHelper.findObjects(session, priKeyAttrs);
		} catch (ScmException e) {
			throw new ScmException("Помилка пошуку існуючого особистого ключа: " + e.getLocalizedMessage(), e);
		}
		// Якщо нічого не знайдено - створення нового ключа
		if (priKeyHandles.length == 0) {
			// An explicit ID that matches nothing is an error rather than a reason to create a new
			// key.
			if (currentKeyId != null) {
				throw new ScmException(String.format("Не знайден існуючий особистий ключ з id=%s.", currentKeyId.toString()));
			}
			// New-key templates: non-extractable, sensitive private key with CKA_SIGN true, public
			// key with CKA_VERIFY true, both token objects, and no CKA_ID.
			newPriKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY));
			newPriKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_KEY_TYPE, CKK_DSTU4145));
			newPriKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_PRIVATE, true));
			newPriKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_EXTRACTABLE, false));
			newPriKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_SENSITIVE, true));
			newPriKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_SIGN, true));
			newPriKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_DERIVE, deriveEnabled));
			newPriKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_TOKEN, true));
			// The parameter attribute is added only when encoding returned bytes; the same rule is
			// applied to the public template below.
			if (null != der_ec_params) {
				newPriKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_DSTU4145_DER_PARAMS, der_ec_params));
			}
			newPubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_CLASS, CKO_PUBLIC_KEY));
			newPubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_KEY_TYPE, CKK_DSTU4145));
			newPubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_VERIFY, true));
			newPubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_TOKEN, true));
			if (null != der_ec_params) {
				newPubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_DSTU4145_DER_PARAMS, der_ec_params));
			}
			return new AscmKeyGenParameters(mech, newPriKeyAttrList, newPubKeyAttrList, keyIdAlgId);
		}
		// If several private keys match, the first handle is taken; only the public key search
		// below rejects multiple matches.
		long priKeyHandle = priKeyHandles[0];

		// Отримати атрибути існуючого закритого ключа
		long[] pubKeyHandles;
		try {
			ArrayList<CK_ATTRIBUTE> keyAttrList = new ArrayList<>();
			// The order of this template fixes the indices read below: 1 is the parameters, 2 is
			// CKA_SIGN and 3 is CKA_ID. CKA_ID is requested only when no ID was supplied, so index
			// 3 exists exactly when it is read.
			keyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_DERIVE));
			keyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_DSTU4145_DER_PARAMS));
			keyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_SIGN));
			if (null == currentKeyId) {
				keyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_ID));
			}
			CK_ATTRIBUTE[] keyAttrs = keyAttrList.toArray(new CK_ATTRIBUTE[keyAttrList.size()]);
			// Fills the value fields of keyAttrs in place; a PKCS11Exception from this call
			// becomes a ScmException in the catch below.
			p11.C_GetAttributeValue(sessionHandle, priKeyHandle, keyAttrs, true);
			// With no ID from the caller, the found key's ID becomes currentKeyId and is used for
			// the public key search and both new templates.
			if (null == currentKeyId) {
				// Ідентифікатор не передавався в параметрах - взяти його зі знайденого ключа
				currentKeyId = new KeyIdentifier(ScmHelper.getAttrByteArray(keyAttrs[3]));
			}
			boolean signEnabled = ScmHelper.getAttrBoolean(keyAttrs[2]);
			byte[] currentKeyEcParams = ScmHelper.getAttrByteArray(keyAttrs[1]);
			// The parameters must be identical byte for byte. When they differ, the method refuses
			// with CCX509UnsupportedAlgorithmException and, with debugging on, logs both values in
			// hex.
			if (!Arrays.equals(der_ec_params, currentKeyEcParams)) {
				if (DebugHelper.debugging()) {
					DebugHelper.println(String.format(
							"createDSTU4145ParametersForPlasticCard: існуючі параметри алгоритму= %s, нові=%s.",
							DSTUUtils.toHex(currentKeyEcParams),
							DSTUUtils.toHex(der_ec_params)));

				}
				throw new CCX509UnsupportedAlgorithmException(
						"Перегенерація ключа неможлива, тому що параметри алгоритму існуючого ключа відрізняються від нових.");
			}
			// Replacement private template: keeps the existing key's CKA_SIGN and ID, takes
			// CKA_DERIVE from the new request, and always carries the parameters, which were just
			// shown to equal the existing ones.
			newPriKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY));
			newPriKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_KEY_TYPE, CKK_DSTU4145));
			newPriKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_PRIVATE, true));
			newPriKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_EXTRACTABLE, false));
			newPriKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_SENSITIVE, true));
			newPriKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_SIGN, signEnabled));
			newPriKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_DERIVE, deriveEnabled));
			newPriKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_TOKEN, true));
			newPriKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_ID, currentKeyId.getBytes()));
			newPriKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_DSTU4145_DER_PARAMS, der_ec_params));
			pubKeyHandles = null;
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка отримання атрибутів існуючого особистого ключа: " + e.getLocalizedMessage(),
					e);
		}

		// Find public key
		try {
			// The public key is searched by class, type and the ID of the found private key, so
			// the pair must share one CKA_ID.
			ArrayList<CK_ATTRIBUTE> pubKeyAttrList = new ArrayList<>();
			pubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_CLASS, CKO_PUBLIC_KEY));
			pubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_KEY_TYPE, CKK_DSTU4145));
			pubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_ID, currentKeyId.getBytes()));
			CK_ATTRIBUTE[] pubKeyAttrs = pubKeyAttrList.toArray(new CK_ATTRIBUTE[pubKeyAttrList.size()]);
			pubKeyHandles = AscmHelper.findObjects(session, pubKeyAttrs);
		} catch (ScmException e) {
			// A search failure is reported with the ID that was being looked for.
			throw new ScmException(
					"Помилка пошуку відкритого ключа, що відповідає особистому, id=" + currentKeyId.toString());
		}
		// Exactly one public key with this ID is required; finding none or several stops the
		// method with ScmException.
		if (pubKeyHandles.length == 0) {
			throw new ScmException("Не знайден відкритий ключ з id=" + currentKeyId.toString());
		} else if (pubKeyHandles.length > 1) {
			throw new ScmException("Знайдено декілька відкритих ключей з id=" + currentKeyId.toString());
		}

		// Get existing public key attributes
		long pubKeyHandle = pubKeyHandles[0];
		// This starting value is always replaced by the value read from the key, because a failed
		// read throws.
		boolean verifyEnabled = true;

		try {
			ArrayList<CK_ATTRIBUTE> keyAttrList = new ArrayList<>();
			keyAttrList.clear();
			// Mirrors the private key read, with CKA_VERIFY in place of CKA_SIGN; only index 2 is
			// taken from the result.
			keyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_DERIVE));
			keyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_DSTU4145_DER_PARAMS));
			keyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_VERIFY));
			CK_ATTRIBUTE[] keyAttrs = keyAttrList.toArray(new CK_ATTRIBUTE[keyAttrList.size()]);
			p11.C_GetAttributeValue(sessionHandle, pubKeyHandle, keyAttrs, true);
			verifyEnabled = ScmHelper.getAttrBoolean(keyAttrs[2]);
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка отримання атрибутів відкритого ключа з id=" + currentKeyId.toString(), e);
		}

		// Replacement public template: keeps the existing verify flag and ID and the request's
		// parameters; unlike the private template it has no CKA_DERIVE.
		newPubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_CLASS, CKO_PUBLIC_KEY));
		newPubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_KEY_TYPE, CKK_DSTU4145));
		newPubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_VERIFY, verifyEnabled));
		newPubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_TOKEN, true));
		newPubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_ID, currentKeyId.getBytes()));
		newPubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_DSTU4145_DER_PARAMS, der_ec_params));
		return new AscmKeyGenParameters(mech, newPriKeyAttrList, newPubKeyAttrList, keyIdAlgId);

	}

	/**
	 * Метод створення параметрів генерації ключів ДСТУ 4145.
	 *
	 * @param session ASCM ссесія зʼєднання зі сховищем
	 * @param keyGenParams параметри генерації ключів.
	 * @param additionalAttributes додаткові ключеві параметри.
	 * @return набір параметрів генерації ключів.
	 * @throws CCX509UnsupportedAlgorithmException не підтримуваний алгоритм.
	 * @throws ScmException помилка носія.
	 */
	private static AscmKeyGenParameters createDSTU4145Parameters(ScmPKCS11Session session,
			AsymKeyGenerationParameters keyGenParams,
			Collection<CK_ATTRIBUTE> additionalAttributes)
			throws CCX509UnsupportedAlgorithmException, ScmException {

		ScmMediaType mediaType = session.get_media_type();
		// Plastic cards use the search-and-reuse builder. Its result is returned when not null,
		// and exceptions from it propagate, so the generic templates below are not tried after a
		// failure.
		if (ScmMediaType.PLASTICCARD == mediaType) {
			AscmKeyGenParameters newKeyGenParams = createDSTU4145ParametersForPlasticCard(session, keyGenParams,
					additionalAttributes);
			if (null != newKeyGenParams) {
				return newKeyGenParams;
			}
		}

		AlgorithmIdentifier keyIdAlgId = keyGenParams.getKeyIdAlgId();
		ArrayList<CK_ATTRIBUTE> priKeyAttrs = new ArrayList<>();
		// Same parameter rule as the card builder: missing parameters stop the method with
		// IllegalArgumentException.
		DEREncodable derParams = keyGenParams.getAlgorithmId().getParameters();
		if (null == derParams) {
			throw new IllegalArgumentException(
					"AscmKeyGen.createDSTU4145Parameters: відсутні параметри алгоритму (null).");
		}
		byte[] der_ec_params = derParams.getDERObject().getDEREncoded();
		boolean deriveEnabled = (keyGenParams.getKeyType() == KeyType.KEY_AGREEMENT);
		{
			priKeyAttrs.clear();
			// Private template: non-extractable, sensitive, signing token key that can derive only
			// for key agreement, with the parameters when present. This matches the card builder's
			// new-key case.
			priKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY));
			priKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_KEY_TYPE, CKK_DSTU4145));
			priKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_PRIVATE, true));
			priKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_EXTRACTABLE, false));
			priKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_SENSITIVE, true));
			priKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_SIGN, true));
			priKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_DERIVE, deriveEnabled));
			priKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_TOKEN, true));
			if (null != der_ec_params) {
				priKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_DSTU4145_DER_PARAMS, der_ec_params));
			}
		}

		{
			ArrayList<CK_ATTRIBUTE> pubKeyAttrs = new ArrayList<>();
			pubKeyAttrs.clear();
			pubKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_CLASS, CKO_PUBLIC_KEY));
			pubKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_KEY_TYPE, CKK_DSTU4145));
			pubKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_VERIFY, true));
			pubKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_TOKEN, true));
			if (null != der_ec_params) {
				pubKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_DSTU4145_DER_PARAMS, der_ec_params));
			}

			CK_MECHANISM mech = new CK_MECHANISM();
			// CKA_DERIVE is added to the public template only for media other than plastic cards,
			// so a card gets the same public template as in the card builder's new-key case.
			if (mediaType != ScmMediaType.PLASTICCARD) {
				pubKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_DERIVE, deriveEnabled));
			}
			mech.mechanism = CKM_DSTU4145_KEY_PAIR_GEN;
			return new AscmKeyGenParameters(mech, priKeyAttrs, pubKeyAttrs, keyIdAlgId);
		}
	}

	/**
	 *
	 * Метод створення параметрів генерації ключів ECDSA.
	 *
	 * @param keyGenParams параметри генерації ключів.
	 * @return набір параметрів генерації ключів.
	 */
	private static AscmKeyGenParameters createECDSAParameters(AsymKeyGenerationParameters keyGenParams) {

		// EC templates use the standard ECDSA key type and key pair mechanism instead of the DSTU
		// 4145 constants.
		ArrayList<CK_ATTRIBUTE> priKeyAttrs = new ArrayList<>();
		DEREncodable derParams = keyGenParams.getAlgorithmId().getParameters();
		if (null == derParams) {
			throw new IllegalArgumentException(
					"AscmKeyGen.createECDSAParameters: відсутні параметри алгоритму (null).");
		}
		// The encoded curve parameters go only into the public template, as CKA_EC_PARAMS; the
		// private template carries no domain parameters.
		byte[] der_ec_params = derParams.getDERObject().getDEREncoded();
		// Here the derive flag goes into both templates, for every media type.
		boolean deriveEnabled = (keyGenParams.getKeyType() == KeyType.KEY_AGREEMENT);
		AlgorithmIdentifier keyIdAlgId = keyGenParams.getKeyIdAlgId();
		{
			priKeyAttrs.clear();
			priKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY));
			priKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_KEY_TYPE, CKK_ECDSA));
			priKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_PRIVATE, true));
			priKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_EXTRACTABLE, false));
			priKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_SENSITIVE, true));
			priKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_SIGN, true));
			priKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_DERIVE, deriveEnabled));
			priKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_TOKEN, true));
		}
		{
			ArrayList<CK_ATTRIBUTE> pubKeyAttrs = new ArrayList<>();
			pubKeyAttrs.clear();
			pubKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_CLASS, CKO_PUBLIC_KEY));
			pubKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_KEY_TYPE, CKK_ECDSA));
			pubKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_VERIFY, true));
			pubKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_DERIVE, deriveEnabled));
			pubKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_TOKEN, true));
			if (null != der_ec_params) {
				pubKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_EC_PARAMS, der_ec_params));
			}
			CK_MECHANISM mech = new CK_MECHANISM();
			mech.mechanism = PKCS11Constants.CKM_ECDSA_KEY_PAIR_GEN;
			return new AscmKeyGenParameters(mech, priKeyAttrs, pubKeyAttrs, keyIdAlgId);
		}
	}
	
	
	/**
	 * 
	 * Метод створення параметрів генерації ключів RSA.
	 * 
	 * @param keyGenParams параметри генерації ключів.
	 * @return набір параметрів генерації ключів.
	 */
	private static AscmKeyGenParameters createRSAParameters(AsymKeyGenerationParameters keyGenParams) {

		// RSA needs no algorithm parameters, so, unlike the EC builders, this one never throws for
		// missing parameters.
		ArrayList<CK_ATTRIBUTE> priKeyAttrs = new ArrayList<>();
		AlgorithmIdentifier keyIdAlgId = keyGenParams.getKeyIdAlgId();

		boolean deriveEnabled = (keyGenParams.getKeyType() == KeyType.KEY_AGREEMENT);
		{
			priKeyAttrs.clear();
			priKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY));
			priKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_KEY_TYPE, CKK_RSA));
			priKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_PRIVATE, true));
			priKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_EXTRACTABLE, false));
			priKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_SENSITIVE, true));
			priKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_SIGN, true));
			priKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_DERIVE, deriveEnabled));
			priKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_TOKEN, true));
		}
		{
			ArrayList<CK_ATTRIBUTE> pubKeyAttrs = new ArrayList<>();
			pubKeyAttrs.clear();
			pubKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_CLASS, CKO_PUBLIC_KEY));
			pubKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_KEY_TYPE, CKK_RSA));
			pubKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_VERIFY, true));
			pubKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_DERIVE, deriveEnabled));
			pubKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_TOKEN, true));
			// CKA_MODULUS_BITS is added only for a positive bit length; for example, a length of
			// 2048 adds CKA_MODULUS_BITS 2048, while zero or a negative length adds no size
			// attribute.
			if (keyGenParams.getKeyBitLength() > 0) {
				pubKeyAttrs.add(ScmHelper.getCK_ATTRIBUTE(CKA_MODULUS_BITS, keyGenParams.getKeyBitLength() & ~0));
			}

			CK_MECHANISM mech = new CK_MECHANISM();
			mech.mechanism = PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN;
			return new AscmKeyGenParameters(mech, priKeyAttrs, pubKeyAttrs, keyIdAlgId);
		}
	}
	


	/**
	 * Create key pair in the token.
	 *
	 * @param session ASCM ссесія зʼєднання зі сховищем
	 * @param keyGenParams key generation parameters.
	 * @param additionalAttributes additional key attributes.
	 * @return Key pair info after key generation.
	 * @throws ScmException Token error.
	 * @throws CCX509UnsupportedAlgorithmException The algorithm is not supported by this implementation.
	 */
	public static AscmKeyPair generateKeyPair(CryptoConfig cryptoConfig, ScmPKCS11Session session, AsymKeyGenerationParameters keyGenParams,
			Collection<CK_ATTRIBUTE> additionalAttributes) throws ScmException, CCX509UnsupportedAlgorithmException {

		String methodName = "AscmKeyGen.generateKeyPair: ";

		// -1 marks a handle as not yet created, so the cleanup in finally only destroys objects
		// that exist.
		long pub_key_handle = -1;
		long pri_key_handle = -1;
		PKCS11 p11 = session.get_p11();
		long session_handle = session.get_session_handle();

		// The request OID is first mapped by JCEHelper to a key generation OID. Only
		// id_dstu4145_pb_le, id_ecPublicKey and id_rsaEncryption are handled, and any other OID is
		// rejected before any call to generate keys.
		ASN1ObjectIdentifier keyAlgOid = JCEHelper.getKeyGenAlgOidFromOid(keyGenParams.getAlgorithmId().getAlgorithm());

		AscmKeyGenParameters ascmKeyGenParams;
		if (keyAlgOid.equals(CryptoOids.id_dstu4145_pb_le)) {
			ascmKeyGenParams = createDSTU4145Parameters(session, keyGenParams, additionalAttributes);
		} else if (keyAlgOid.equals(CryptoOids.id_ecPublicKey)) {
			ascmKeyGenParams = createECDSAParameters(keyGenParams);
		} else if (keyAlgOid.equals(CryptoOids.id_rsaEncryption)) {
			ascmKeyGenParams = createRSAParameters(keyGenParams);
		}
		else {
			throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм виробляємого ключа: " + keyAlgOid);
		}
		Collection<CK_ATTRIBUTE> priKeyAttrList = ascmKeyGenParams.getPrivateKeyAttrs();
		Collection<CK_ATTRIBUTE> pubKeyAttrList = ascmKeyGenParams.getPublicKeyAttrs();
		/* Set subject field for keys */
		X500Principal subject = keyGenParams.getSubject();
		// The same encoded subject is added to both templates; this works because the builders
		// return ArrayLists held by reference.
		if (null != subject) {
			byte[] subjectBytes = subject.getEncoded();
			priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_SUBJECT, subjectBytes));
			pubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(CKA_SUBJECT, subjectBytes));
		}

		CK_MECHANISM keyGenMechanism = ascmKeyGenParams.getKeyGenMechanism();

		// Checking the mechanism list first means an unsupported algorithm produces
		// CCX509UnsupportedAlgorithmException instead of a token error from generation.
		Set<Long> availableMechanisms = AscmHelper.getAvailableMechanisms(session);
		if (!availableMechanisms.contains(keyGenMechanism.mechanism)) {
			throw new CCX509UnsupportedAlgorithmException(
					String.format("Носій не підтримує генерацію ключів з алгоритмом %s.", keyAlgOid.getId()));
		}

		CK_ATTRIBUTE[] priKeyAttrs = priKeyAttrList.toArray(new CK_ATTRIBUTE[priKeyAttrList.size()]);
		CK_ATTRIBUTE[] pubKeyAttrs = pubKeyAttrList.toArray(new CK_ATTRIBUTE[pubKeyAttrList.size()]);

		// The templates are printed only when debugging is enabled, after the subject has been
		// added.
		if (DebugHelper.debugging()) {
			DebugHelper.println(methodName + "Private key attributes:");
			DebugHelper.println(AscmHelper.toStringAttributes(priKeyAttrs));
			DebugHelper.println(methodName + "Public key attributes:");
			DebugHelper.println(AscmHelper.toStringAttributes(pubKeyAttrs));
		}

		// Generate key pair
		boolean deleteGeneratedKeys = false;
		try {
			// PKCS#11 key pair generation takes the public template before the private one and
			// returns the handles in that order: index 0 is the public key, index 1 the private
			// key.
			long[] keyPairHandles = p11.C_GenerateKeyPair(
					session_handle,
					keyGenMechanism,
					pubKeyAttrs,
					priKeyAttrs,
					true);
			pub_key_handle = keyPairHandles[0];
			pri_key_handle = keyPairHandles[1];
			// From here on, any exit other than the successful return, including a runtime
			// exception, leaves this flag true, so finally destroys both new objects.
			deleteGeneratedKeys = true;
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка генерації ключів: " + e.getLocalizedMessage(), e);
		}
		try {

			AlgorithmIdentifier keyIdAlgId = keyGenParams.getKeyIdAlgId();
			if (DebugHelper.debugging()) {
				DebugHelper.info(String.format("%s keyIdGenAlgOid: %S", methodName, keyIdAlgId.getAlgorithm()));
			}
			
			// Public key info is read for the new public handle with keyIdAlgId. keyId is the ID
			// in that info, while requiredKeyId is computed again from its SubjectPublicKeyInfo.
			AscmPublicKeyInfo ascmPubKeyInfo = AscmHelper.readAscmPublicKeyInfo(cryptoConfig, session, pub_key_handle, keyIdAlgId);
			KeyIdentifier keyId = ascmPubKeyInfo.getKeyId();
			SubjectPublicKeyInfo spki = ascmPubKeyInfo.getPublicKeyInfo();
			KeyIdentifier requiredKeyId = KeyIdentifier.getInstance(spki, keyIdAlgId);
			// On media other than plastic cards, both new objects get CKA_ID set to the computed
			// ID, so they share it. On plastic cards the ID from the template or token is left as
			// it is.
			if (session.get_media_type() != ScmMediaType.PLASTICCARD) {
				// Встановити ідентифікатор ключа
				DebugHelper.trace(String.format("%s: Setting new key ID=%s", methodName, requiredKeyId));

				byte[] keyIdBytes = requiredKeyId.getBytes();
				CK_ATTRIBUTE[] keyIdAttrs = new CK_ATTRIBUTE[1];
				keyIdAttrs[0] = ScmHelper.getCK_ATTRIBUTE(CKA_ID, keyIdBytes);
				p11.C_SetAttributeValue(session_handle, pub_key_handle, keyIdAttrs, true);
				p11.C_SetAttributeValue(session_handle, pri_key_handle, keyIdAttrs, true);
			}

			// Only MEDIA_AUTHOR reads the info again after the ID change. Other media rebuild it
			// from the first read, keeping keyId, the label, the handle and the public key info.
			if (session.get_media_type() == ScmMediaType.MEDIA_AUTHOR) {
				// Повторно прочитати ідентифікатор ключа
				ascmPubKeyInfo = AscmHelper.readAscmPublicKeyInfo(cryptoConfig, session, pub_key_handle, keyIdAlgId);
			} else {
				// Використати id, прочитаний до встановлення нового.
				ascmPubKeyInfo = new AscmPublicKeyInfo(
						cryptoConfig,
						ascmPubKeyInfo.getLabel(),
						keyId,
						ascmPubKeyInfo.getHandle(),
						ascmPubKeyInfo.getPublicKeyInfo());
			}

			// Read private key info
			CK_ATTRIBUTE[] keyIdAttrs = new CK_ATTRIBUTE[1];
			// The private key label is read with a one-element template; a failure here is handled
			// by the PKCS11Exception catch below, like the ID writes.
			keyIdAttrs[0] = ScmHelper.getCK_ATTRIBUTE(CKA_LABEL);
			p11.C_GetAttributeValue(session_handle, pri_key_handle, keyIdAttrs, true);
			String privateKeyLabel = AscmHelper.safeCharAttrToString(keyIdAttrs[0]);

			// The derive flag is computed from the request in the same way as in the templates.
			boolean deriveEnabled = (keyGenParams.getKeyType() == KeyType.KEY_AGREEMENT);
			AlgorithmIdentifier keyAlgId = spki.getAlgorithmId();
			// The private key takes its algorithm ID from the generated public key info and its
			// hardware ID from the public key info built above.
			AscmPrivateKey ascmPriKey = new AscmPrivateKey(privateKeyLabel, ascmPubKeyInfo.getHwKeyId(),
					pri_key_handle, keyAlgId, deriveEnabled, false, true);
			// setKeyId uses keyId, the value read before any ID was written.
			ascmPriKey.setKeyId(keyId);

			// Створити об"єкт ключа
			AscmPublicKey ascmPubKey = AscmPublicKey.getInstance(cryptoConfig, ascmPubKeyInfo);
			AscmKeyPair keyPair = new AscmKeyPair(ascmPriKey, ascmPubKey);
			// Clearing the flag before the return stops finally from destroying the keys handed to
			// the caller.
			deleteGeneratedKeys = false; // ok, no need to delete keys.
			return keyPair;
		} catch (InvalidKeyException | InvalidKeySpecException e) {
			// Неможливо отримати коректний відкритий ключ.
			DebugHelper.println(methodName + "Помилка читання відкритого ключа .");
			DebugHelper.println(e);
			// Key format errors become CCX509UnsupportedAlgorithmException, while token errors
			// below become ScmException; in both cases finally still removes the generated pair.
			throw new CCX509UnsupportedAlgorithmException("Помилка обчислення ідентифікатора відкритого ключа.", e);
		} catch (PKCS11Exception e) {
			DebugHelper.println(methodName + "Помилка встановлення ідентифікатора сгенерованих ключів.");
			DebugHelper.println(e);
			throw new ScmException("Помилка встановлення ідентифікатора сгенерованих ключів.", e);
		} finally {
			// The private key is destroyed before the public key. Errors from destroying are
			// ignored, so the exception from the try block is the one the caller receives.
			if (deleteGeneratedKeys) {
				try {
					if (pri_key_handle != -1) {
						p11.C_DestroyObject(session_handle, pri_key_handle);
					}
					if (pub_key_handle != -1) {
						p11.C_DestroyObject(session_handle, pub_key_handle);
					}
				} catch (PKCS11Exception e) {
					// ignore this exception
				}
			}
		}
	}

}
