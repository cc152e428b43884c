/*
 * Protects PKCS#12 content with a password: it derives keys with PBKDF2, computes the integrity
 * MAC over an AuthenticatedSafe, and encrypts or decrypts data and private keys under PBES2. The
 * MAC and decrypt paths get derived keys from one static PBEKeyCache shared by all callers, while
 * encryptPBES2 runs a new PBKDF2 generator on each call. PBES2 handling branches on the encryption
 * scheme OID. GOST 28147 CFB goes through Gost28147StreamProcessor, and any other OID must resolve
 * to a CipherDescriptor whose block cipher is driven block by block here, with padding added or
 * detected for CBC. The generate* methods build the nested AlgorithmIdentifier trees that the
 * PBES2 methods later parse, so the IV layout they write must stay the one those methods read.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs12;

import com.lorrivel.ccx509.CCX509CipherDataIntegrityException;
import com.lorrivel.ccx509.CCX509CipherException;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.CipherDescriptor;
import com.lorrivel.ccx509.core.crypto.CipherDescriptors;
import com.lorrivel.ccx509.core.crypto.CipherMode;
import com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig;
import com.lorrivel.ccx509.core.crypto.CryptoOids;
import com.lorrivel.ccx509.core.crypto.DSTUSecureRandom;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmIdentifier;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmParameterSpecOld;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmParameters;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147StreamProcessor;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.crypto.digests.Hash;
import com.lorrivel.ccx509.core.crypto.kdf.PBKDF2Factory;
import com.lorrivel.ccx509.core.crypto.kdf.PBKDF2Parameters;
import com.lorrivel.ccx509.core.crypto.macs.DSTU7564Mac;
import com.lorrivel.ccx509.core.pkcs.PrivateKeyInfo;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147Sblock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.function.Supplier;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.pkcs.Attribute;
import ply.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import ply.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import ply.bouncycastle.asn1.pkcs.MacData;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.ua.UAObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;
import ply.bouncycastle.crypto.BlockCipher;
import ply.bouncycastle.crypto.CipherParameters;
import ply.bouncycastle.crypto.InvalidCipherTextException;
import ply.bouncycastle.crypto.PBEParametersGenerator;
import ply.bouncycastle.crypto.macs.HMac;
import ply.bouncycastle.crypto.paddings.BlockCipherPadding;
import ply.bouncycastle.crypto.paddings.ISO10126d2Padding;
import ply.bouncycastle.crypto.paddings.ISO7816d4Padding;
import ply.bouncycastle.crypto.paddings.PKCS7Padding;
import ply.bouncycastle.crypto.params.KeyParameter;
import ply.bouncycastle.crypto.params.ParametersWithIV;

public class PKCS12Utils
{
	/**
	 * Static, so one instance is shared by every call and thread in the process. calculatePBEMac
	 * and decryptPBES2 fetch their derived keys through it rather than running PBKDF2 themselves;
	 * encryptPBES2 does not use it.
	 */
	private static final PBEKeyCache keyCache = new PBEKeyCache();
	
	/**
	 * Holds only static members, and the private constructor prevents instantiation.
	 */
	private PKCS12Utils(){}
	
	public static int getOidLastNumber(DERObjectIdentifier oid)
	{
		String strOid = oid.getId();
		int dotIndex = strOid.lastIndexOf('.');
		String strNumber = strOid.substring(dotIndex + 1);
		int number = Integer.parseInt(strNumber);
		return number;
	}
	
	/**
	 * Picks the salt size in bytes from the digest's family name: 32 for the DSTU7564 family and 8
	 * for any other family.
	 */
	public static int getSaltLength(ASN1ObjectIdentifier digestAlgOid) throws CCX509UnsupportedAlgorithmException
	{
		CryptoAlgsConfig.DigestAlgDescriptor digestDesc = CryptoAlgsConfig.getDigestDescriptor(digestAlgOid);
		if (digestDesc.getAlgFamilyName().equals("DSTU7564"))
			return 32;
		else
			return 8;
	}
	
	/**
	 * Computes the MAC over data with a key that keyCache derives from the password, salt and
	 * iteration count. Kupyna OIDs select DSTU7564Mac, whose width follows the OID. Any other OID
	 * is resolved by DigestFactory and wrapped in a standard HMac, whose output length equals that
	 * digest's size.
	 */
	public static byte[] calculatePBEMac(AlgorithmIdentifier algId, byte[] data, char[] password, int iterationCount, byte[] salt) throws CCX509UnsupportedAlgorithmException
	{
		KeyParameter params = keyCache.getPBMacKey(algId, salt, iterationCount, password, iterationCount);
		if (JCEHelper.isKupynaAlgOid(algId.getAlgorithm()))
		{
			// The width is fixed per Kupyna OID: 256, 384 or 512 bits, which the division below
			// turns into 32, 48 or 64 MAC bytes. An OID that isKupynaAlgOid accepts but that is
			// none of these three is rejected.
			int macBitSize = 0;
			if (algId.getAlgorithm().equals(CryptoOids.id_Kupyna256))
				macBitSize = 256;
			else if (algId.getAlgorithm().equals(CryptoOids.id_Kupyna384))
				macBitSize = 384;
			else if (algId.getAlgorithm().equals(CryptoOids.id_Kupyna512))
				macBitSize = 512;
			else
				throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм HMAC: " + algId.getAlgorithm());
			DSTU7564Mac hmac = new DSTU7564Mac(macBitSize);
			hmac.init(params);
			hmac.update(data, 0, data.length);
			byte[] calculatedMac = new byte[macBitSize / 8];
			hmac.doFinal(calculatedMac, 0);
			return calculatedMac;
		}
		else
		{
			// The digest is built from the whole AlgorithmIdentifier, so the output buffer is
			// sized from what that digest reports; for example, a 256-bit digest yields a 32-byte
			// MAC.
			Hash underlyingDigest = DigestFactory.getInstance(algId);
			HMac hmac = new HMac(underlyingDigest);
			hmac.init(params);
			hmac.update(data, 0, data.length);
			byte[] digestValue = new byte[hmac.getUnderlyingDigest().getDigestSize()];
			hmac.doFinal(digestValue, 0);
			return digestValue;
		}
	}
	
	/**
	 * Builds the MacData for a PFX: a fresh random salt sized by getSaltLength, a fixed 10000
	 * iterations, and the MAC over the DER encoding of authSafe. A verifier needs the prfAlgId
	 * stored in the DigestInfo, the salt and the count to recompute the MAC with calculatePBEMac
	 * over the same DER bytes.
	 */
	public static MacData createMacData(AlgorithmIdentifier prfAlgId, AuthenticatedSafe authSafe, char[] password) throws CCX509UnsupportedAlgorithmException
	{
		int iterationCount = 10000;
		DSTUSecureRandom rnd = new DSTUSecureRandom();
		// create salt
		byte[] salt = new byte[getSaltLength(prfAlgId.getAlgorithm())];
		rnd.nextBytes(salt);
		byte[] digest = calculatePBEMac(prfAlgId, authSafe.getDEREncoded(), password, iterationCount, salt);
		DigestInfo digestInfo = new DigestInfo(prfAlgId, digest);
		MacData macData = new MacData(digestInfo, salt, iterationCount);
		return macData;
	}
	
	/**
	 * Checks that the outer OID is PBES2 and the KDF is PBKDF2, then branches on the encryption
	 * scheme. An IllegalArgumentException raised while parsing nested parameters anywhere in the
	 * body reaches the outer catch and is reported as CCX509InvalidFormatException.
	 */
	public static byte[] decryptPBES2(AlgorithmIdentifier pbes2AlgId, byte[] encryptedData, char[] password) throws CCX509UnsupportedAlgorithmException, CCX509CipherException, CCX509InvalidFormatException
	{
		try
		{
			if (!pbes2AlgId.getAlgorithm().equals(PKCSObjectIdentifiers.id_PBES2))
				throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм шифрування: " + pbes2AlgId.getAlgorithm().getId());
			PBES2Parameters pbes2Params = PBES2Parameters.getInstance(pbes2AlgId.getParameters());
			AlgorithmIdentifier pbkdf2AlgId = pbes2Params.getKeyDerivationFunc();
			if (!pbkdf2AlgId.getAlgorithm().equals(PKCSObjectIdentifiers.id_PBKDF2))
				throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм формування ключа шифрування: " + pbkdf2AlgId.getAlgorithm().getId());
	
			AlgorithmIdentifier encryptionScheme = pbes2Params.getEncryptionScheme();
			if (!encryptionScheme.getAlgorithm().equals(DSTUObjectIdentifiers.gost28147_cfb))
			{
				// Every non-GOST scheme must be registered in CipherDescriptors. The descriptor
				// supplies the key length, the mode, the block cipher and, through its mode,
				// whether padding is stripped after decryption.
				CipherDescriptor cipherDesc = CipherDescriptors.getDescUnsafe(encryptionScheme.getAlgorithm());
				if (null == cipherDesc)
					throw new CCX509UnsupportedAlgorithmException("Непідтримуваний кінцевий алгоритм шифрування: " + encryptionScheme.getAlgorithm().getId());
				
				// The descriptor's key bit length is the length requested from the cache, so two
				// ciphers that use the same PBKDF2 parameters still ask for keys of their own
				// sizes.
				KeyParameter keyParam = keyCache.getPBES2Key(pbkdf2AlgId, password, cipherDesc.getKeyBitLength());
				CipherParameters cipherParams;
				if (cipherDesc.getCipherMode().needsIV()) // parameters are read only when the mode needs IV
				{
					try
					{
						// Reads the layout that generatePBES2KalynaAlgId writes: a SEQUENCE whose
						// first element is an OCTET STRING holding the IV, with any further
						// elements ignored. A non-sequence, or a first element of another type,
						// raises IllegalArgumentException or ClassCastException, which becomes a
						// format error.
						DEREncodable der = encryptionScheme.getParameters();
						ASN1Sequence seq = ASN1Sequence.getInstance(der);
						if (seq.size() < 1)
							throw new CCX509InvalidFormatException("Пуста послідовність параметрів алгоритму шифрування.");
						ASN1OctetString ostr = ASN1OctetString.getInstance(seq.getObjectAt(0)); // first parameter is the IV
						byte[] iv = ostr.getOctets();
						cipherParams = new ParametersWithIV(keyParam, iv);
					}
					catch(IllegalArgumentException | ClassCastException e)
					{
						throw new CCX509InvalidFormatException("Помилка у форматі параметрів алгоритму шифрування: " + e.getLocalizedMessage(), e);
					}
				}
				else
					cipherParams = keyParam;
				
				BlockCipher cipher = cipherDesc.getCipher();
				cipher.init(false, cipherParams);
				
				byte[] plainData = new byte[encryptedData.length];
				// processBlock is called once per whole block at matching offsets in input and
				// output. For example, 48 bytes with a 16-byte block make 3 calls covering offsets
				// 0, 16 and 32.
				int blockLength = cipher.getBlockSize();
				int blockCount = encryptedData.length / blockLength;
				for (int blockIndex = 0; blockIndex < blockCount; blockIndex++)
				{
					cipher.processBlock(encryptedData, blockIndex*blockLength, plainData, blockIndex*blockLength);
				}
				if (cipherDesc.getCipherMode() == CipherMode.CBC)
				{
					// The padding scheme is not recorded in the parameters, so it is detected by
					// trying ISO 7816-4, then PKCS#7, then ISO 10126-2, keeping the first padCount
					// that does not throw. Reordering this list can change which scheme wins when
					// several accept the same final block.
					ArrayList<Supplier<BlockCipherPadding>> paddings = new ArrayList<Supplier<BlockCipherPadding>>();
					paddings.add(ISO7816d4Padding::new);
					paddings.add(PKCS7Padding::new);
					paddings.add(ISO10126d2Padding::new);
					int padCount = -1;
					for (Supplier<BlockCipherPadding> paddingSup : paddings)
					{
						BlockCipherPadding padding = paddingSup.get();
						try
						{
							padCount = padding.padCount(plainData);
						}
						catch (InvalidCipherTextException e)
						{
							continue;
						}
						break;
					}
					// padCount is still -1 only when every scheme in the list threw
					// InvalidCipherTextException.
					if (padCount == -1)
						throw new CCX509CipherException("Помилка у розшифрованих даних: неможливо визначити алгоритм доповнення.");
					// For example, 3 blocks of 16 bytes with a padCount of 5 leave 48 - 5 = 43
					// bytes of plaintext.
					int unpaddedLength = (blockLength*blockCount - padCount);
					byte[] unpaddedPlainData = new byte[unpaddedLength];
					System.arraycopy(plainData, 0, unpaddedPlainData, 0, unpaddedLength);
					return unpaddedPlainData;
				}
				else
					return plainData;
			}
			else // Gost28147
			{
				// GOST 28147 CFB is matched by OID before any CipherDescriptors lookup. The S-box
				// and IV come from the scheme parameters parsed by Gost28147AlgorithmIdentifier,
				// and the key requested from the cache is always 256 bits.
				Gost28147AlgorithmIdentifier gost28147AlgId = Gost28147AlgorithmIdentifier.getInstance(encryptionScheme);
				DebugHelper.trace("Generating PBKDF2 key...");
				KeyParameter keyParam = keyCache.getPBES2Key(pbkdf2AlgId, password, 256);
				DebugHelper.trace("PBKDF2 key generated.");
				try
				{
					// The stream processor works entirely in memory. An IOException from it
					// becomes CCX509CipherException, while a key that G28147Key rejects becomes
					// the unchecked CCX509RuntimeException.
					G28147Key key = new G28147Key(keyParam.getKey());
					ByteArrayInputStream encryptedStream = new ByteArrayInputStream(encryptedData);
					ByteArrayOutputStream plainStream = new ByteArrayOutputStream();
					try
					{
						Gost28147StreamProcessor.cryptData(false, encryptedStream, plainStream, gost28147AlgId, key);
						byte[] plainBytes = plainStream.toByteArray();
						return plainBytes;
					}
					catch (IOException e)
					{
						throw new CCX509CipherException("Помилка при розшифруванні.", e);
					}
				}
				catch (InvalidKeyException e)
				{
					throw new CCX509RuntimeException("Помилка у ключі шифрування.", e);
				}
			}
		}
		catch(IllegalArgumentException e)
		{
			throw new CCX509InvalidFormatException("Помилка у форматі зашифрованих даних.", e);
		}
	}
	
	/**
	 * Applies the same OID checks as decryptPBES2, but for non-GOST schemes it accepts only
	 * CBC-mode descriptors. It derives the key with a new PBKDF2 generator on each call instead of
	 * through keyCache.
	 */
	public static byte[] encryptPBES2(AlgorithmIdentifier pbes2AlgId, byte[] plainData, char[] password) throws CCX509UnsupportedAlgorithmException, CCX509CipherException, CCX509InvalidFormatException
	{
		try
		{
			if (!pbes2AlgId.getAlgorithm().equals(PKCSObjectIdentifiers.id_PBES2))
				throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм шифрування: " + pbes2AlgId.getAlgorithm().getId());
			
			PBES2Parameters pbes2Params = PBES2Parameters.getInstance(pbes2AlgId.getParameters());
			AlgorithmIdentifier pbkdf2AlgId = pbes2Params.getKeyDerivationFunc();
			if (!pbkdf2AlgId.getAlgorithm().equals(PKCSObjectIdentifiers.id_PBKDF2))
				throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм формування ключа шифрування: " + pbkdf2AlgId.getAlgorithm().getId());
	
			AlgorithmIdentifier encryptionScheme = pbes2Params.getEncryptionScheme();
			if (!encryptionScheme.getAlgorithm().equals(DSTUObjectIdentifiers.gost28147_cfb))
			{
				CipherDescriptor cipherDesc = CipherDescriptors.getDescUnsafe(encryptionScheme.getAlgorithm());
				if (null == cipherDesc)
					throw new CCX509UnsupportedAlgorithmException("Непідтримуваний кінцевий алгоритм шифрування: " + encryptionScheme.getAlgorithm().getId());
				if (cipherDesc.getCipherMode() != CipherMode.CBC)
					throw new CCX509UnsupportedAlgorithmException("Непідтримуваний режим кінцевого алгоритму шифрування: " + cipherDesc.getAlgName());
				PBEParametersGenerator keyGen = PBKDF2Factory.getInstance().getGenerator(pbkdf2AlgId, password);
				// The requested key length in bits comes from the descriptor. The cast expects the
				// generator to return a plain KeyParameter; any other type throws
				// ClassCastException.
				KeyParameter keyParam = (KeyParameter) keyGen.generateDerivedParameters(cipherDesc.getKeyBitLength());
				
				CipherParameters cipherParams;
				if (cipherDesc.getCipherMode().needsIV()) // parameters are read only when the mode needs IV
				{
					try
					{
						// The IV is read exactly as decryptPBES2 reads it, so the IV stored in the
						// identifier is the one reused when decrypting.
						DEREncodable der = encryptionScheme.getParameters();
						ASN1Sequence seq = ASN1Sequence.getInstance(der);
						if (seq.size() < 1)
							throw new CCX509InvalidFormatException("Пуста послідовність параметрів алгоритму шифрування.");
						ASN1OctetString ostr = ASN1OctetString.getInstance(seq.getObjectAt(0)); // first parameter is the IV
						byte[] iv = ostr.getOctets();
						cipherParams = new ParametersWithIV(keyParam, iv);
					}
					catch(IllegalArgumentException | ClassCastException e)
					{
						throw new CCX509InvalidFormatException("Помилка у форматі параметрів алгоритму шифрування: " + e.getLocalizedMessage(), e);
					}
				}
				else
					cipherParams = keyParam;
				if (cipherDesc.getCipherMode() == CipherMode.CBC) // only CBC mode is implemented
				{
					BlockCipherPadding padding;
					// The Калина family gets ISO 7816-4 and every other family gets PKCS#7. Both
					// appear in the list that decryptPBES2 tries when it detects padding.
					if (cipherDesc.getAlgFamilyName().equals("Калина"))
						padding = new ISO7816d4Padding();
					else
						padding = new PKCS7Padding();
					
					// actual plain text is plainData + padding
					// plain text length must be divisible by block size
					int bytesToAddCount = cipherDesc.getBlockByteLength() - (plainData.length % cipherDesc.getBlockByteLength());
					int paddedCount = plainData.length + bytesToAddCount;
					byte[] plainText = new byte[paddedCount];
					System.arraycopy(plainData, 0, plainText, 0, plainData.length);
					
					// init runs before addPadding, as the BlockCipherPadding interface expects;
					// the random source matters only to schemes that fill with random bytes.
					padding.init(new DSTUSecureRandom());
					// Writes padding from index plainData.length to the end of the buffer, which
					// the copy above left zeroed.
					padding.addPadding(plainText, plainData.length); // fill plain text with padding
					
					byte[] cipherText = new byte[plainText.length];
					
					BlockCipher cipher = cipherDesc.getCipher();
					cipher.init(true, cipherParams);
					int blockLength = cipher.getBlockSize();
					// blockCount covers the whole padded buffer only when cipher.getBlockSize()
					// equals the getBlockByteLength value that was used for padding.
					int blockCount = plainText.length / blockLength;
					for (int blockIndex = 0; blockIndex < blockCount; blockIndex++)
					{
						cipher.processBlock(plainText, blockIndex*blockLength, cipherText, blockIndex*blockLength);
					}
					return cipherText;
				}
				else
					throw new CCX509UnsupportedAlgorithmException(String.format("Непідтримуваний режим шифрування: %s.", cipherDesc.getAlgName()));
			}
			else // Gost28147
			{
				// Mirrors the GOST branch of decryptPBES2: the S-box and IV come from the scheme
				// parameters, the key is 256 bits, and the ciphertext length is whatever the
				// stream processor writes.
				Gost28147AlgorithmIdentifier gost28147AlgId = Gost28147AlgorithmIdentifier.getInstance(encryptionScheme);
				PBEParametersGenerator keyGen = PBKDF2Factory.getInstance().getGenerator(pbkdf2AlgId, password);
				KeyParameter keyParam = (KeyParameter) keyGen.generateDerivedParameters(256);
				try
				{
					G28147Key key = new G28147Key(keyParam.getKey());
					ByteArrayInputStream plainStream = new ByteArrayInputStream(plainData);
					ByteArrayOutputStream encryptedStream = new ByteArrayOutputStream();
					try
					{
						Gost28147StreamProcessor.cryptData(true, plainStream, encryptedStream, gost28147AlgId, key);
						byte[] encryptedBytes = encryptedStream.toByteArray();
						return encryptedBytes;
					}
					catch (IOException e)
					{
						throw new CCX509CipherException("Помилка при зашифруванні.", e);
					}
				}
				catch (InvalidKeyException e)
				{
					throw new CCX509RuntimeException("Помилка у ключі шифрування.", e);
				}
				
			}
		}
		catch(IllegalArgumentException e)
		{
			throw new CCX509InvalidFormatException("Помилка у форматі параметрів шифрування.", e);
		}
	}
	
	/**
	 * Delegates decryption to PBEEncryption.decrypt, which receives the algorithm identifier and
	 * so chooses the scheme, then parses the result as PrivateKeyInfo. A wrong password gives
	 * effectively random bytes, which start with 0x30 only about once in 256 attempts, so the
	 * first-byte check rejects most failures early and parsing catches the rest.
	 */
	public static PrivateKeyInfo decryptPrivateKey(EncryptedPrivateKeyInfo encryptedPriKey, char[] password) throws CCX509UnsupportedAlgorithmException, CCX509CipherException, CCX509InvalidFormatException
	{
		byte[] decryptedPriKeyBytes = PBEEncryption.decrypt(encryptedPriKey.getEncryptionAlgorithm(), encryptedPriKey.getEncryptedData(), password);
		if (decryptedPriKeyBytes[0] != (byte)0x30) // decrypted data must start with a SEQUENCE tag
			throw new CCX509CipherDataIntegrityException("Помилка розшифрування особистого ключа.");

		try
		{
			ASN1InputStream ais = new ASN1InputStream(new ByteArrayInputStream(decryptedPriKeyBytes));
			DERObject obj = ais.readObject();
			ais.close();
			// This throw is inside the try, so the catch below rewraps it with its message
			// appended; every parse failure therefore reaches the caller as
			// CCX509CipherDataIntegrityException.
			if (null == obj)
				throw new CCX509CipherDataIntegrityException("Помилка у форматі розшифрованого особистого ключа.");

			PrivateKeyInfo priKey = PrivateKeyInfo.getInstance(obj);
			return priKey;
		}
		catch(Exception e)
		{
			throw new CCX509CipherDataIntegrityException("Помилка у форматі розшифрованого особистого ключа: " + e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Fills a salt of getSaltLength bytes with fresh random data, for example 32 bytes for a
	 * DSTU7564-family digest.
	 */
	public static byte[] generateSalt(ASN1ObjectIdentifier prfAlgOid) throws CCX509UnsupportedAlgorithmException
	{
		int saltLength = getSaltLength(prfAlgOid);
		byte[] salt = new byte[saltLength];
		DSTUSecureRandom rnd = new DSTUSecureRandom();
		rnd.nextBytes(salt);
		return salt;
	}
	
	/**
	 * Returns 10000 for every OID without consulting the parameter.
	 */
	public static int getIterationCount(ASN1ObjectIdentifier prfAlgOid)
	{
		return 10000;
	}
	
	/**
	 * Builds a GOST 28147 CFB PBES2 identifier from fresh random values: an 8-byte IV, a 32-byte
	 * PBKDF2 salt, 10000 iterations, id_hmacGost34311 as PRF, and the S-box of a
	 * default-constructed G28147Sblock. The gost28147_cfb OID sends both PBES2 methods into their
	 * GOST branch.
	 */
	public static AlgorithmIdentifier generatePBES2GostAlgId()
	{
		DSTUSecureRandom rnd = new DSTUSecureRandom();
		byte[] iv = new byte[8];
		byte[] pbkdf2Salt = new byte[32];
		int pbkdf2IterationCount = 10000;

		rnd.nextBytes(iv);
		rnd.nextBytes(pbkdf2Salt);
		
		Gost28147AlgorithmParameterSpecOld g28147Spec = new Gost28147AlgorithmParameterSpecOld(new G28147Sblock(), iv);
		Gost28147AlgorithmIdentifier encryptionScheme = new Gost28147AlgorithmIdentifier(DSTUObjectIdentifiers.gost28147_cfb, new Gost28147AlgorithmParameters(g28147Spec));

		PBKDF2Parameters pbkdf2Parameters = new PBKDF2Parameters(pbkdf2Salt, pbkdf2IterationCount, new AlgorithmIdentifier(DSTUObjectIdentifiers.id_hmacGost34311, new DERNull()));
		AlgorithmIdentifier pbkdf2AlgId = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBKDF2, pbkdf2Parameters);
		
		PBES2Parameters pbes2Params = new PBES2Parameters(pbkdf2AlgId, encryptionScheme);
		return new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2, pbes2Params);
	}
	
	/**
	 * Builds a PBES2 identifier for the dstu7624cbc_256 descriptor: an IV sized by that
	 * descriptor, a 32-byte PBKDF2 salt, dstu7564mac_256 as PRF, and the 10000 rounds from
	 * getIterationCount.
	 */
	public static AlgorithmIdentifier generatePBES2KalynaAlgId()
	{
		CipherDescriptor cipherDesc = CipherDescriptors.getDescUnsafe(UAObjectIdentifiers.dstu7624cbc_256);
		byte[] iv = new byte[cipherDesc.getIvByteLength()];
		byte[] key = new byte[cipherDesc.getKeyByteLength()];
		byte[] pbkdf2Salt = new byte[32];
		DSTUSecureRandom rnd = new DSTUSecureRandom();
		// generate iv, key and salt
		rnd.nextBytes(iv);
		rnd.nextBytes(key);
		rnd.nextBytes(pbkdf2Salt);
		
		// The IV is wrapped as a SEQUENCE holding one OCTET STRING, the first-element layout that
		// both PBES2 methods read.
		ASN1Encodable encryptionSchemeParams = new DERSequence(new DEROctetString(iv));
		AlgorithmIdentifier encryptionScheme = new AlgorithmIdentifier(cipherDesc.getOid(), encryptionSchemeParams);
	
		AlgorithmIdentifier prfAlgId = new AlgorithmIdentifier(UAObjectIdentifiers.dstu7564mac_256, DERNull.INSTANCE);
		int iterationCount = getIterationCount(prfAlgId.getAlgorithm());
		PBKDF2Parameters pbkdf2Parameters = new PBKDF2Parameters(pbkdf2Salt, iterationCount, prfAlgId);
		AlgorithmIdentifier pbkdf2AlgId = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBKDF2, pbkdf2Parameters);
		
		PBES2Parameters pbes2Params = new PBES2Parameters(pbkdf2AlgId, encryptionScheme);
		return new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2, pbes2Params);
	}
	
	/**
	 * DER-encodes the key, then sends PBES2 identifiers to encryptPBES2 and any other identifier
	 * to PBEEncryption.encryptPBES1. The same encryptionAlgId is stored beside the ciphertext, so
	 * its salt, iteration count and IV are what decryptPrivateKey later uses.
	 */
	public static EncryptedPrivateKeyInfo encryptPrivateKey(PrivateKeyInfo priKeyInfo, AlgorithmIdentifier encryptionAlgId, char[] password) throws CCX509UnsupportedAlgorithmException, CCX509CipherException, CCX509InvalidFormatException
	{
		byte[] priKeyInfoBytes = priKeyInfo.getDEREncoded();
		byte[] encryptedKeyBytes;
		if (encryptionAlgId.getAlgorithm().equals(PKCSObjectIdentifiers.id_PBES2))
			encryptedKeyBytes = encryptPBES2(encryptionAlgId, priKeyInfoBytes, password);
		else
			encryptedKeyBytes = PBEEncryption.encryptPBES1(encryptionAlgId, priKeyInfoBytes, password);
		return new EncryptedPrivateKeyInfo(encryptionAlgId, encryptedKeyBytes);
	}
	
	/**
	 * Returns a KeyIdentifier built from the first OCTET STRING value of the first
	 * pkcs_9_at_localKeyId attribute that has one; values of other types are skipped.
	 */
	public static KeyIdentifier getLocalKeyId(Collection<? extends Attribute> attributes)
	{
		KeyIdentifier localKeyId = null;
		for (Attribute attr: attributes)
		{
			if (!attr.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_localKeyId))
				continue;
			@SuppressWarnings("unchecked")
			Enumeration<ASN1Encodable> en = attr.getAttrValues().getObjects();
			while (en.hasMoreElements())
			{
				ASN1Encodable obj = en.nextElement();
				if (obj instanceof ASN1OctetString)
				{
					localKeyId = new KeyIdentifier(((ASN1OctetString)obj).getOctets());
					break;
				}
			}
			// If this attribute had no OCTET STRING value, the loop moves on to the remaining
			// attributes. An empty collection, or one with no usable value, returns null, so
			// callers must check the result.
			if (localKeyId != null) // otherwise keep looking in the remaining attributes
				break;
		}
		return localKeyId;
	}
}
