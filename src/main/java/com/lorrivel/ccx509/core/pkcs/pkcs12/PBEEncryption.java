package com.lorrivel.ccx509.core.pkcs.pkcs12;

import com.lorrivel.ccx509.CCX509CipherException;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.crypto.CryptoOids;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.pkcs.EncryptedData;
import ply.bouncycastle.asn1.pkcs.PBEParameter;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Password-based encryption for PKCS#12 content: PBES2 is handed to PKCS12Utils, and the PKCS#12
 * PBES1 algorithms are run through the JCA, with the object identifier string used as the
 * algorithm name.
 */
public class PBEEncryption {
	/**
	 * The PBES1 identifiers that decrypt accepts. encrypt and encryptPBES do not check this set,
	 * so any identifier other than id_PBES2 goes to encryptPBES1 and fails there only if the JCA
	 * has no matching algorithm.
	 */
	private static final Set<ASN1ObjectIdentifier> pbe1AlgSet;

	static {
		Set<ASN1ObjectIdentifier> set = new HashSet<>();
		set.add(PKCSObjectIdentifiers.pbeWithSHAAnd128BitRC4);
		set.add(PKCSObjectIdentifiers.pbeWithSHAAnd40BitRC4);
		set.add(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC);
		set.add(PKCSObjectIdentifiers.pbeWithSHAAnd2_KeyTripleDES_CBC);
		set.add(PKCSObjectIdentifiers.pbeWithSHAAnd128BitRC2_CBC);
		set.add(PKCSObjectIdentifiers.pbewithSHAAnd40BitRC2_CBC);
		pbe1AlgSet = set;
	}

	/**
	 * Decrypts data with PBES2 if the algorithm identifier is id_PBES2, otherwise
	 * with PBES1 if the algorithm is one of the known PBES1 algorithms.
	 * 
	 * @param encAlgId PBE algorithm identifier
	 * @param encryptedData data to decrypt
	 * @param password decryption password
	 * @return decrypted data
	 * @throws CCX509UnsupportedAlgorithmException if the algorithm is neither PBES2 nor a known PBES1 algorithm
	 * @throws CCX509CipherException
	 * @throws CCX509InvalidFormatException
	 */
	public static byte[] decrypt(AlgorithmIdentifier encAlgId, byte[] encryptedData, char[] password)
			throws CCX509UnsupportedAlgorithmException, CCX509CipherException, CCX509InvalidFormatException {
		// PBES2 is checked first because its identifier is not in the PBES1 set. Its parameters
		// carry their own key derivation and cipher, so the whole identifier is passed on.
		if (encAlgId.getAlgorithm().equals(PKCSObjectIdentifiers.id_PBES2)) {
			return PKCS12Utils.decryptPBES2(encAlgId, encryptedData, password);
		} else if (pbe1AlgSet.contains(encAlgId.getAlgorithm())) {
			return decryptPBES1(encAlgId, encryptedData, password);
		}
		// Reached for every identifier that is neither PBES2 nor in the PBES1 set, so an unknown
		// scheme fails before any key derivation is attempted.
		throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм шифрування: " + encAlgId.getAlgorithm().getId());
	}

	/**
	 * Формує об'єкт даних, що підлягають шифруванню відповідно окремих схем
	 * шифрування РKCS#5 на основі пароля, визначених стандартом PKCS#12.
	 * 
	 * @param encryptionAlgId - ідентифікатор алгоритму шифрування PBE.
	 * @param plainData - дані, що підлягають шифруванню.
	 * @param password - пароль, за яким здійснюватиметься шифрування.
	 * @return об'єкт даних, що підлягають шифруванню.
	 * @throws CCX509UnsupportedAlgorithmException 
	 * @throws CCX509CipherException 
	 * @throws CCX509InvalidFormatException 
	 */
	public EncryptedData encrypt(AlgorithmIdentifier encryptionAlgId, byte[] plainData, char[] password) 
			throws CCX509UnsupportedAlgorithmException, CCX509CipherException, CCX509InvalidFormatException {
		// Unlike decrypt, this does not check the PBES1 set, so an unknown identifier only fails
		// once the JCA lookup inside encryptPBES1 fails.
		byte[] cipherText;
		if (encryptionAlgId.getAlgorithm().equals(PKCSObjectIdentifiers.id_PBES2)) {
			cipherText = PKCS12Utils.encryptPBES2(encryptionAlgId, plainData, password);
		}
		else {
			cipherText = encryptPBES1(encryptionAlgId, plainData, password);
		}
		// The content type is always PKCSObjectIdentifiers.data. The same identifier that was used
		// for encryption is stored, so its salt and iteration count are what the reader needs to
		// decrypt.
		EncryptedData encData = new EncryptedData(PKCSObjectIdentifiers.data, encryptionAlgId, new DEROctetString(cipherText));
		return encData;
	}
	
	/**
	 * Здійснює шифрування даних, використовуючи PBES1-схему шифрування 
	 * на основі заданих користувачем алгоритму шифрування та пароля.
	 * @param encryptionAlgId - ідентифікатор PBES1-алгоритму шифрування, який будуть використано для шифрування даних.
	 * @param plainData - зашифровувані дані.
	 * @param password - пароль, що ініціює процедуру шифрування.
	 * @return зашифровані дані.
	 * @throws CCX509InvalidFormatException 
	 * @throws CCX509UnsupportedAlgorithmException 
	 * @throws CCX509CipherException 
	 */
	public static byte[] encryptPBES1(AlgorithmIdentifier encryptionAlgId, byte[] plainData, char[] password) 
			throws CCX509InvalidFormatException, CCX509UnsupportedAlgorithmException, CCX509CipherException {
	    PBEParameter pbeParams;
		try {
			// getInstance can fail with unchecked exceptions on malformed or missing parameters,
			// so every exception is caught and reported as a format error.
			pbeParams = PBEParameter.getInstance(encryptionAlgId.getParameters());
		} catch (Exception e) {
			throw new CCX509InvalidFormatException("Помилка у форматі параметрів алгоритму шифрування: " 
					+ e.getLocalizedMessage(), e);
		}
		
		// The dotted object identifier is used directly as the JCA algorithm name. This works only
		// if the installed provider registers these identifiers as aliases.
		String encryptionAlgName = encryptionAlgId.getAlgorithm().getId();
		byte[] salt = pbeParams.getSalt();
		// intValue() takes only the low 32 bits of the ASN.1 INTEGER, so an iteration count above
		// Integer.MAX_VALUE is not rejected and becomes a different number.
		int iterationCount = pbeParams.getIterationCount().intValue();
		
		PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, iterationCount);
		// The key spec holds only the password. Salt and iteration count go to the cipher through
		// PBEParameterSpec at init.
		PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
		
		SecretKeyFactory keyFac;
		try {
			keyFac = SecretKeyFactory.getInstance(encryptionAlgName);
		} catch (NoSuchAlgorithmException e) {
			throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм шифрування PBES1: " 
					+ encryptionAlgId.getAlgorithm().getId(), e);
		}
		
		try {
			SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);
			
			Cipher pbeCipher = Cipher.getInstance(encryptionAlgName);
			pbeCipher.init(Cipher.ENCRYPT_MODE, pbeKey, pbeParamSpec);
			byte[] encryptedData = pbeCipher.doFinal(plainData);
			
			return encryptedData;
		} catch (InvalidKeySpecException e) {
			throw new CCX509InvalidFormatException("Помилка у параметрах PBES1: " 
					+ e.getLocalizedMessage(), e);
		} catch (NoSuchPaddingException e) {
			throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм доповнення блока шифра: " 
					+ e.getLocalizedMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new CCX509UnsupportedAlgorithmException(String.format("Непідтримуваний алгоритм шифрування PBES1 %s: %s", 
					encryptionAlgName, e.getLocalizedMessage()), e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new CCX509CipherException("Помилка у параметрах алгоритму шифрування PBES1: " 
					+ e.getLocalizedMessage(), e);
		} catch (InvalidKeyException e) {
			throw new CCX509CipherException("Помилка у сформованому ключі шифрування PBES1: " 
					+ e.getLocalizedMessage(), e);
		} catch (BadPaddingException e) {
			throw new CCX509CipherException("Помилка у доповненні блока шифра, можливо дані було пошкоджено: " 
					+ e.getLocalizedMessage(), e);
		} catch (IllegalBlockSizeException e) {
			throw new CCX509CipherException("Неприпустиме значення довжини блока шифрування, можливо дані було пошкоджено: " 
					+ e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Формує ідентифікатор стандартного PBES1-алгоритму, що реалізується 
	 * з'єднанням SHA1 та 3-Key Triple DES CBC.
	 * 
	 * @return ідентифікатор PBES1-алгоритму шифрування.
	 * @throws CCX509UnsupportedAlgorithmException 
	 */
	public static AlgorithmIdentifier generatePBES1AlgId() throws CCX509UnsupportedAlgorithmException {
		// SHA-1 is passed only so that PKCS12Utils can choose a salt length and iteration count.
		// The algorithm itself is fixed to SHA-1 with 3-key Triple DES CBC.
		ASN1ObjectIdentifier prfOid = CryptoOids.id_sha1;
		byte[] salt = PKCS12Utils.generateSalt(prfOid);
		int iterationCount = PKCS12Utils.getIterationCount(prfOid);
		
		// A fresh salt is made on each call, so every identifier built here derives a different
		// key from the same password.
		PBEParameter pbeParam = new PBEParameter(salt, iterationCount);
		AlgorithmIdentifier pbes1AlgId = new AlgorithmIdentifier(
				PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC, pbeParam);
		return pbes1AlgId;
	}
	
	/**
	 * Генерується ідентифікатор алгоритму PBES2 шифрування на основі запитуваного
	 * користувачем криптографічного алгоритму: для "GOST34311" формується ідентифікатор
	 * на основі ГОСТ, для решти - на основі Калини.
	 * 
	 * @param algFamilyName - назва сімейства алгоритмів, до якого відноситься 
	 * запитуваний користувачем алгоритм шифрування.
	 * @return ідентифікатор алгоритму PBES2 шифрування.
	 */
	public static AlgorithmIdentifier generatePBES2AlgId(String algFamilyName) {
		// Only the exact, case-sensitive string "GOST34311" selects GOST. Any other value,
		// including other spellings, selects Kalyna. A null argument throws NullPointerException.
		if (algFamilyName.equals("GOST34311")) {
			return PKCS12Utils.generatePBES2GostAlgId();
		} else {
			return PKCS12Utils.generatePBES2KalynaAlgId();
		}
	}

	/**
	 * Здійснює розшифрування даних, заданих у вигляді масиву байтів, використовуючи 
	 * PBES1-схему шифрування на основі заданих користувачем алгоритму шифрування та пароля.
	 * @param encryptionAlgId - ідентифікатор алгоритму шифрування даних.
	 * @param encryptedData - зашифровані дані.
	 * @param password - пароль, на якому базується ініціалізація алгоритму шифрування 
	 * для розшифрування даних. 
	 * @return дешифровані дані.
	 * @throws CCX509InvalidFormatException 
	 * @throws CCX509UnsupportedAlgorithmException 
	 * @throws CCX509CipherException 
	 */
	public static byte[] decryptPBES1(AlgorithmIdentifier encryptionAlgId, byte[] encryptedData, char[] password) 
			throws CCX509InvalidFormatException, CCX509UnsupportedAlgorithmException, CCX509CipherException {
	    PBEParameter pbeParams;
		try {
			// Every failure while reading the parameters is turned into a format error, so a
			// corrupt identifier is reported as such and not as a cipher failure.
			pbeParams = PBEParameter.getInstance(encryptionAlgId.getParameters());
		} catch (Exception e) {
			throw new CCX509InvalidFormatException("Помилка у форматі параметрів алгоритму шифрування: " 
					+ e.getLocalizedMessage(), e);
		}
		
		String encryptionAlgName = encryptionAlgId.getAlgorithm().getId();
		byte[] salt = pbeParams.getSalt();
		// The low 32 bits are kept, so very large encoded counts change their value and are not
		// rejected.
		int iterationCount = pbeParams.getIterationCount().intValue();
		
		PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, iterationCount);
		PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
		
		SecretKeyFactory keyFac;
		try {
			keyFac = SecretKeyFactory.getInstance(encryptionAlgName);
		} catch (NoSuchAlgorithmException e) {
			throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм шифрування PBES1: " 
					+ encryptionAlgId.getAlgorithm().getId(), e);
		}
		
		try {
			SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);
			
			Cipher pbeCipher = Cipher.getInstance(encryptionAlgName);
			pbeCipher.init(Cipher.DECRYPT_MODE, pbeKey, pbeParamSpec);
			byte[] decryptedData = pbeCipher.doFinal(encryptedData);
			
			return decryptedData;
		} catch (InvalidKeySpecException e) {
			throw new CCX509InvalidFormatException("Помилка у параметрах PBES1: " 
					+ e.getLocalizedMessage(), e);
		} catch (NoSuchPaddingException e) {
			throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм доповнення блока шифра: " 
					+ e.getLocalizedMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new CCX509UnsupportedAlgorithmException(String.format("Непідтримуваний алгоритм шифрування PBES1 %s: %s", 
					encryptionAlgName, e.getLocalizedMessage()), e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new CCX509CipherException("Помилка у параметрах алгоритму шифрування PBES1: " 
					+ e.getLocalizedMessage(), e);
		} catch (InvalidKeyException e) {
			throw new CCX509CipherException("Помилка у сформованому ключі шифрування PBES1: " 
					+ e.getLocalizedMessage(), e);
		} catch (BadPaddingException e) {
			// With a block cipher, a wrong password usually shows up here as a padding error,
			// because nothing checks the key before decryption.
			throw new CCX509CipherException("Помилка у доповненні блока шифра, можливо дані було пошкоджено: " 
					+ e.getLocalizedMessage(), e);
		} catch (IllegalBlockSizeException e) {
			throw new CCX509CipherException("Неприпустиме значення довжини блока шифрування, можливо дані було пошкоджено: " 
					+ e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Здійснює шифрування даних, використовуючи PBES1/PBES2-схеми шифрування на основі 
	 * заданих користувачем алгоритму шифрування та пароля.
	 * @param encryptionAlgId - ідентифікатор PBES1/PBES2-алгоритму шифрування.
	 * @param plainData - зашифровувані дані.
	 * @param password - пароль, що ініціює процедуру шифрування.
	 * @return зашифровані дані.
	 * @throws CCX509InvalidFormatException 
	 * @throws CCX509UnsupportedAlgorithmException 
	 * @throws CCX509CipherException 
	 */
	public static byte[] encryptPBES(AlgorithmIdentifier encryptionAlgId, byte[] plainData, char[] password) 
			throws CCX509InvalidFormatException, CCX509UnsupportedAlgorithmException, CCX509CipherException {
		// Same dispatch as encrypt, but the raw ciphertext is returned without an EncryptedData
		// wrapper.
		if (encryptionAlgId.getAlgorithm().equals(PKCSObjectIdentifiers.id_PBES2)) {
			return PKCS12Utils.encryptPBES2(encryptionAlgId, plainData, password);
		} else {
			return encryptPBES1(encryptionAlgId, plainData, password);
		}
	}
	
}
