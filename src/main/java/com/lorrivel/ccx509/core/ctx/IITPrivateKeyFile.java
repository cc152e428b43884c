/*
 * Decrypts and parses a password-protected private key container. A password is hashed into a key,
 * or staticDecryptionKey is used when the password is blank. The encrypted OCTET STRING of the
 * outer SEQUENCE is then decrypted with G28147, using the MAC and aux bytes from its algorithm
 * parameters. A MAC computed over the plaintext decides whether the password was right. The
 * plaintext is parsed as a PrivateKeyInfo that holds the signature key; its attributes may also
 * carry key identifiers, DH domain parameters and a bit-reversed DH private key. The constructor
 * pairs each non-zero key with an identifier into a PrivateKeyWithId, and the getInstance
 * overloads run these steps in that order.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.pkcs.PrivateKeyInfo;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.pkix.PKIAttributes;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.ixrodor.security.G28147;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147Sblock;
import com.ixrodor.security.G3411Hash;
import com.ixrodor.util.PLYUtils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class IITPrivateKeyFile
{
	/**
	 * Set only by the constructor, and only when the signature scalar is non-zero and an
	 * identifier was found; otherwise it stays null.
	 */
	protected PrivateKeyWithId sign_pri_key;

	/**
	 * Set only when the attributes hold both DH parameters and a non-zero DH key, and an
	 * identifier can be found for that key.
	 */
	protected PrivateKeyWithId dh_pri_key;

	/**
	 * Assigned only when a DH key was decoded from the attributes, so a DH identifier attribute
	 * with no usable DH key leaves this null.
	 */
	protected KeyIdentifier dhKeyId;

	protected KeyIdentifier sigKeyId;
	
	// OID атрибутов ключевого контейнера IIT.
	public final static ASN1ObjectIdentifier id_sign_skid 
			= new ASN1ObjectIdentifier("1.3.6.1.4.1.19398.1.1.2.1");

	public final static ASN1ObjectIdentifier id_dh_params 
			= new ASN1ObjectIdentifier("1.3.6.1.4.1.19398.1.1.2.2");

	public final static ASN1ObjectIdentifier id_dh_pri_key 
			= new ASN1ObjectIdentifier("1.3.6.1.4.1.19398.1.1.2.3");

	public final static ASN1ObjectIdentifier id_dh_skid 
			= new ASN1ObjectIdentifier("1.3.6.1.4.1.19398.1.1.2.5");

	// Ключ расшифрования, используемый при пустом пароле.
	public static final byte[] staticDecryptionKey;
	static
	{
		staticDecryptionKey = new byte[]{
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
		};
	}
	
	public PrivateKey get_signature_private_key()
	{
		if(null != sign_pri_key)
		{
			return sign_pri_key.getPrivateKey();
		}
		return null;
	}
	
	/**
	 * Only valid after a signature key was loaded, that is when get_signature_private_key()
	 * returns non-null; otherwise sign_pri_key is null here.
	 */
	public AlgorithmIdentifier getSigAlgId()
	{
		return sign_pri_key.getAlgId();
	}

	public PrivateKey get_dh_private_key()
	{
		if(dh_pri_key != null){
			return dh_pri_key.getPrivateKey();
		}
		return null;
	}
	
	/**
	 * Разворачивает порядок битов в каждом байте.
	 * 
	 * @param in
	 * @return
	 */
	public static byte[] reverseByteBitOrder(byte[] in)
	{
		byte[] out = new byte[in.length];
		for(int i=0; i<in.length; ++i) {
			int b = in[i] & 0xFF;
			int o = 0;
			// Bit j of the output takes bit 7-j of the input, so 0x01 becomes 0x80 and 0xC0
			// (11000000) becomes 0x03; byte order and array length stay the same.
			for(int j=0; j<8; ++j) {
				int bit = (b >>> (7-j)) & 1;
				o |= bit << j;
			}
			out[i] = (byte)o;
		}
		return out;
	}

	/**
	 * Expects the already decrypted container sequence; any key that is missing, zero or without
	 * an identifier leaves its field null, so a container may yield no keys at all.
	 */
	public IITPrivateKeyFile(ASN1Sequence seq)
			throws CCX509InvalidKeyContainerException
	{
		final String methodName = "IITPrivateKeyFile:ctr: ";

		DebugHelper.println(methodName+"Loading KEY6.DAT key container...");

		try {
			PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo(seq);

			KeyIdentifier sigPriKeyId = privateKeyInfo.getLocalKeyId();
			if(DebugHelper.debugging()){
				DebugHelper.println(methodName+"sigPriKeyId: "
						+(sigPriKeyId==null?"n/a":sigPriKeyId.toString()));
			}

			byte[] sigPriKeyBytes = privateKeyInfo.getKeyBytes();
			if(DebugHelper.debugging()){
				DebugHelper.println(methodName+"sigPriKeyBytes: "+sigPriKeyBytes.length);
			}
			// The bytes are read as an unsigned big-endian number; a zero scalar marks an empty
			// signature slot and clears sigPriKeyBytes, so no signature key is created below.
			BigInteger d = new BigInteger(1, sigPriKeyBytes);
			if(d.equals(BigInteger.ZERO)) {
				sigPriKeyBytes = null;
			}

			KeyIdentifier sigKeyId = null;
			KeyIdentifier dhKeyId = null;
			X509AttributeSet attributes = privateKeyInfo.getAttributes();
			if (null != attributes) {
				PKIAttributes pkiAttributes = PKIAttributes
						.getInstance(attributes.toASN1Set());

				// These identifiers are looked up independently of the keys; an absent or
				// malformed attribute gives null.
				sigKeyId = getKeyIdentifier(pkiAttributes, id_sign_skid);
				dhKeyId = getKeyIdentifier(pkiAttributes, id_dh_skid);

				if(DebugHelper.debugging()){
					DebugHelper.println(methodName + "sigKeyId: "
							+ (sigKeyId == null ? "n/a" : sigKeyId.toString()));
					DebugHelper.println(methodName + "dhKeyId: "
							+ (dhKeyId == null ? "n/a" : dhKeyId.toString()));
				}

				PrivateKeyInfo dhPrivateKeyInfo 
						= getDHPrivateKeyInfoFromAttributes(pkiAttributes);
				if(DebugHelper.debugging()){
					DebugHelper.println(methodName + "dhPrivateKeyInfo: "
							+ (dhPrivateKeyInfo == null ? "n/a" : "present"));
				}
				if (null != dhPrivateKeyInfo) {
					// The attribute identifier wins, and the DH PrivateKeyInfo's own local id is
					// only a fallback.
					if (null == dhKeyId) {
						dhKeyId = dhPrivateKeyInfo.getLocalKeyId();
					}
					if (null != dhKeyId) {
						dh_pri_key = new PrivateKeyWithId(dhPrivateKeyInfo, dhKeyId);
					}else{
						DebugHelper.println(methodName+"Missing DH private key identifier. The key is ignored.");
					}
					this.dhKeyId = dhKeyId;
				}
			}
			
			// For the key object the local key id wins and the attribute id is the fallback, which
			// is the reverse of the rule for the field below; when both exist and differ,
			// getSignKeyIdentifier() reports the attribute id while sign_pri_key carries the local
			// id.
			if (sigPriKeyId == null) {
				sigPriKeyId = sigKeyId;
			}
			// This stores the attribute value, or the local key id when the attribute is absent.
			this.sigKeyId = (null != sigKeyId) ? sigKeyId : sigPriKeyId;
			
			if(null != sigPriKeyBytes)
			{
				if(null != sigPriKeyId)
				{
					PrivateKeyWithId sigPriKeyWithId 
						= new PrivateKeyWithId(privateKeyInfo, sigPriKeyId);
					sign_pri_key = sigPriKeyWithId;
				}else{
					DebugHelper.println(methodName+"Missing signature private key identifier. The key is ignored.");
				}
			}

			if(DebugHelper.debugging()){
				DebugHelper.println(methodName+"done.");
			}
		} 
		catch (IllegalArgumentException e) {
			throw new CCX509InvalidKeyContainerException(
					"Неприпустимий формат ключового контейнера: "
					+ e.getLocalizedMessage(), e);
		} catch (ClassCastException e) {
			throw new CCX509InvalidKeyContainerException(
					"Неприпустимий формат ключового контейнера: "
					+ e.getLocalizedMessage(), e);
		}
	} // ctr

	// Идентификатор ключа хранится в атрибуте как OCTET STRING.
	public static KeyIdentifier getKeyIdentifier(PKIAttributes attributes,
			ASN1ObjectIdentifier keyIdOid)
	{
		DEREncodable enc = get_attribute_single_value(attributes, keyIdOid);
		if (null != enc) {
			try {
				// A value that is not an OCTET STRING makes getInstance throw
				// IllegalArgumentException, which is treated like an absent attribute rather than
				// a format error.
				ASN1OctetString ostr = ASN1OctetString.getInstance(enc);
				if (null == ostr) {
					return null;
				}

				return new KeyIdentifier(ostr.getOctets());
			} catch (IllegalArgumentException e) {
				return null;
			}
		} else {
			return null;
		}
	}

	public KeyIdentifier getDHKeyIdentifier()
	{
		return dhKeyId;
	}

	public KeyIdentifier getSignKeyIdentifier()
	{
		return sigKeyId;
	}

	/**
	 * @return Коллекция ключей с идентификаторами подписи и DH. Обе пары могут
	 *         отсутствовать, поэтому не факт, что в контейнере будет два ключа.
	 */
	public Collection<? extends PrivateKeyWithId> getPrivateKeys()
	{
		// Holds 0, 1 or 2 entries, signature key first; each key object is only ever set together
		// with its identifier, so these checks do not drop a loaded key.
		ArrayList<PrivateKeyWithId> list = new ArrayList<PrivateKeyWithId>();

		KeyIdentifier keyId = getSignKeyIdentifier();
		if(null != keyId){
			if(null != sign_pri_key){
				list.add(sign_pri_key);
			}
		}

		keyId = getDHKeyIdentifier();
		if(null != keyId){
			if(null != dh_pri_key){
				list.add(dh_pri_key);
			}
		}
		
		return list;
	}

	/**
	 * Извлечь из атрибутов контейнера DH-приватный ключ.
	 * 
	 * @param attributes
	 *            Атрибуты.
	 * @return Описание DH-ключа или null, если в атрибутах нет данных для DH.
	 */
	public static PrivateKeyInfo getDHPrivateKeyInfoFromAttributes(PKIAttributes attributes)
	{
		if(null == attributes)
			return null;

		try {
			// Both the DH parameters attribute and the DH key attribute are required; if either is
			// missing, null is returned without error.
			DSTU4145AlgorithmIdentifier dh_alg_id = get_dh_alg_id_from_attributes(attributes);
			if(null == dh_alg_id){
				return null;
			}
			
			DEREncodable der_enc = attributes.getFirstValue(id_dh_pri_key);
			if (null == der_enc)
				return null;

			// The key is stored as a BIT STRING with the bits of each byte reversed, so a stored
			// byte 0x01 yields 0x80; the reversed bytes are tested for zero and passed on as the
			// key.
			DERBitString pri_key_bits = DERBitString.getInstance(der_enc);
			byte[] pri_key_bits_value = pri_key_bits.getBytes();
			if(pri_key_bits_value.length < 1){
				return null;
			}

			byte[] priKeyBytes = reverseByteBitOrder(pri_key_bits_value);
			BigInteger d = new BigInteger(1, priKeyBytes);
			// нулевой ключ игнорируется
			if(d.equals(BigInteger.ZERO)){
				return null;
			}

			PrivateKeyInfo priKeyInfo = new PrivateKeyInfo(dh_alg_id, priKeyBytes, (X509AttributeSet)null);
			return priKeyInfo;
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException while decoding is logged and treated as no DH key, so
			// such a damaged DH attribute does not stop the signature key from loading.
			DebugHelper.println(e);
			DebugHelper.print("IITPrivateKeyContainer: invalid DH private key: "+e.getLocalizedMessage());
			return null;
		}
	}

	public static
	DSTU4145AlgorithmIdentifier get_dh_alg_id_from_attributes(PKIAttributes attributes)
	{
		if(null == attributes)
			return null;

		DSTU4145AlgorithmIdentifier alg_id = null;

		// Only the first value of the parameters attribute is used; without it no algorithm
		// identifier is built and null is returned.
		DEREncodable der_enc = get_attribute_single_value(attributes, id_dh_params);
		if(null != der_enc){
			ASN1Sequence seq_all_params = ASN1Sequence.getInstance(der_enc);
			// Sequences of one or two elements pass through unchanged; longer ones are cut to
			// their first two elements, and only then is the field description normalised.
			if(seq_all_params.size() > 2){
				// оставляем только первые два элемента, нормализуя параметры поля
				ASN1EncodableVector v = new ASN1EncodableVector();
				ASN1Sequence seq_params = ASN1Sequence.getInstance(seq_all_params.getObjectAt(0));
				// A 5-element parameter sequence is rebuilt with a normalised first element and
				// elements 1 to 4 copied as they are; any other size keeps the original first
				// element.
				if(seq_params.size() == 5){
					ASN1EncodableVector v_params = new ASN1EncodableVector();
					
					//field
					ASN1EncodableVector v_field = new ASN1EncodableVector();
					ASN1Sequence seq_field = ASN1Sequence.getInstance(seq_params.getObjectAt(0));
					DERInteger m = DERInteger.getInstance(seq_field.getObjectAt(0));
					v_field.add(m);
					// The second field item is either a single INTEGER, copied as is, or a
					// sequence of three INTEGERs.
					if(seq_field.getObjectAt(1) instanceof DERInteger){
						v_field.add(seq_field.getObjectAt(1));
					}
					else{
						ASN1EncodableVector v_ljk = new ASN1EncodableVector();
						ASN1Sequence seq_ljk = ASN1Sequence.getInstance(seq_field.getObjectAt(1));
						DERInteger l = DERInteger.getInstance(seq_ljk.getObjectAt(0));
						DERInteger j = DERInteger.getInstance(seq_ljk.getObjectAt(1));
						DERInteger k = DERInteger.getInstance(seq_ljk.getObjectAt(2));
						// первый показатель должен быть не больше последнего
						if(l.getPositiveValue().compareTo(k.getPositiveValue()) > 0){
							v_ljk.add(k);
							v_ljk.add(j);
							v_ljk.add(l);
						}else{
							v_ljk.add(l);
							v_ljk.add(j);
							v_ljk.add(k);
						}
						seq_ljk = new DERSequence(v_ljk);
						v_field.add(seq_ljk);
					}
					v_params.add(new DERSequence(v_field));

					for(int i=1; i<5; ++i){
						v_params.add(seq_params.getObjectAt(i));
					}
					
					seq_params = new DERSequence(v_params);
				}
				v.add(seq_params);
				v.add(seq_all_params.getObjectAt(1));
				seq_all_params = new DERSequence(v);
			}
			// The result carries the dstu4145_pb_dstu algorithm OID whatever the attribute held.
			alg_id = new DSTU4145AlgorithmIdentifier(DSTUObjectIdentifiers.dstu4145_pb_dstu, seq_all_params);
		}
		
		return alg_id;
	}
	
	/**
	 * Returns only the first value of the attribute and ignores any others; attributes must be
	 * non-null.
	 */
	protected static DEREncodable get_attribute_single_value( PKIAttributes attributes, ASN1ObjectIdentifier attr_type)
	{
		DEREncodable der = attributes.getFirstValue(attr_type);
		return der;
	}
	
	/**
	 * Конвертировать пароль под ключ.
	 * 
	 * @param password
	 *            Пароль.
	 * @return Ключ.
	 */
	protected static byte[] password_to_key(String password)
	{
		// Null, empty and whitespace-only passwords all select staticDecryptionKey. Trimming
		// applies only to this test, and the untrimmed password's default-charset bytes are
		// hashed. Each of the 10000 rounds hashes the previous digest, so the key length is the
		// digest length, not the password length.
		if ((null != password) && !password.trim().isEmpty()) {

			byte[] key = password.getBytes();
			G3411Hash hasher = new G3411Hash();

			for (int i = 0; i < 10000; ++i) {
				hasher.Begin();
				hasher.Update(key, 0, key.length);
				hasher.Final();
				key = hasher.GetHash();
			}
			return key;
		} else {
			return staticDecryptionKey;
		}
	}

	protected static byte[] password_to_key(char[] passwordChars)
	{
		String password = new String(passwordChars);
		return password_to_key(password);
	}

	protected static byte[] decrypt_data(byte[] data, G28147Key key,
			G28147Sblock sbox, byte[] aux) throws InvalidKeyException
	{
		byte[] last_block = new byte[8];

		// All full 8-byte blocks are decoded in one call; for example, 37 bytes give blocks=4
		// covering bytes 0 to 31 and leave 5 trailing bytes.
		int blocks = data.length / 8;
		byte[] decrypted_data = new byte[data.length];

		G28147.CoderSS(1, data, decrypted_data, 0, blocks, 0, key,
				sbox);

		int incomplete_block_length = data.length - blocks * 8;
		// The trailing bytes are completed to one 8-byte block with the aux bytes, that block is
		// decoded, and only the first incomplete_block_length bytes are kept, so the output is as
		// long as the input. aux must fit in the free 8-incomplete_block_length bytes or arraycopy
		// throws.
		System.arraycopy(data, blocks * 8, last_block, 0,
				incomplete_block_length);
		System.arraycopy(aux, 0, last_block, incomplete_block_length,
				aux.length);
		G28147.CoderSS(1, last_block, last_block, 0, 1, 0, key,
				sbox);
		System.arraycopy(last_block, 0, decrypted_data, blocks * 8,
				incomplete_block_length);

		return decrypted_data;
	}

	protected static
		boolean check_mac( byte[] data, G28147Key key, G28147Sblock sbox, byte[] org_mac_bytes)
			throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		byte[] last_block = new byte[8];
		
		// The MAC accumulates in mac, first over all full blocks and then over the trailing bytes
		// zero-padded to 8; 37 bytes give Imit over 4 blocks plus one padded block, while a
		// multiple of 8 adds no padded block.
		int blocks = data.length/8;
		int[] mac = new int[2]; mac[0] = 0; mac[1] = 0;
		G28147.Imit( data, 0, blocks, mac, key, sbox);

		int remaining_bytes_count = data.length - blocks*8;
		if(remaining_bytes_count > 0){
			System.arraycopy( data, blocks*8, last_block, 0, remaining_bytes_count);
			G28147.Imit( last_block, 0, 1, mac, key, sbox);
		}

		byte[] mac_bytes = PLYUtils.intsToBytes(mac, 0, 1);
		// The stored MAC must match these bytes exactly, length included.
		if(!Arrays.equals(mac_bytes, org_mac_bytes)){
			return false;
		}else{
			return true;
		}
	}
	
	/*
	 * Дешифрация данных ключевого контейнера.
	 */
	protected static byte[] decrypt_private_key_container( InputStream is, byte[] decryptKey)
			throws IOException, CCX509InvalidKeyContainerException, CCX509InvalidPasswordException
	{
		try {
			ASN1InputStream dis = new ASN1InputStream(is);
			// The stream must start with a SEQUENCE; any other object type fails the cast and is
			// reported as a format error.
			ASN1Sequence seq = (ASN1Sequence)dis.readObject();
			dis.close();
			return decrypt_private_key_container(seq, decryptKey);
		}
		catch(ClassCastException e){
			throw new CCX509InvalidKeyContainerException("Неприпустимий формат ключового контейнера.", e);
		}
		catch(IllegalArgumentException e){
			throw new CCX509InvalidKeyContainerException("Неприпустимий формат ключового контейнера.", e);
		}
	}

	protected static
	byte[] decrypt_private_key_container( ASN1Sequence seq, byte[] decrypt_key_bytes)
			throws CCX509InvalidKeyContainerException, CCX509InvalidPasswordException
	{
		try {
			// Element 0 must be an AlgorithmIdentifier whose parameters are a SEQUENCE of two
			// OCTET STRINGs, MAC then aux, and element 1 the encrypted OCTET STRING; elements past
			// the second are ignored.
			if (seq.size() < 2) {
				throw new CCX509InvalidKeyContainerException(MessageFormat.format(
										"Неприпустима кількість об'єктів у SEQUENCE: {0, number}.",
										seq.size()));
			}

			AlgorithmIdentifier alg_id = AlgorithmIdentifier.getInstance(seq.getObjectAt(0)); 
			if(!alg_id.getAlgorithm().equals(new ASN1ObjectIdentifier("1.3.6.1.4.1.19398.1.1.1.2"))){
				throw new CCX509InvalidKeyContainerException(MessageFormat.format(
							"Непідтримуваний алгоритм шифрування ключового контейнера: {0}.", 
							alg_id.getAlgorithm().getId()));
			}

			byte[] encrypted_key = ASN1OctetString.getInstance(seq.getObjectAt(1)).getOctets();

			ASN1Sequence seq_param = (ASN1Sequence) alg_id.getParameters();
			if(null == seq_param
			|| seq_param.size() != 2)
			{
				throw new CCX509InvalidKeyContainerException(
					MessageFormat.format("Неприпустима кількість об'єктів у SEQUENCE: {0, number}.",
										 null == seq_param ? 0 : seq_param.size()));
			}

			byte[] mac = ASN1OctetString.getInstance(seq_param.getObjectAt(0)).getOctets();
			byte[] aux = ASN1OctetString.getInstance(seq_param.getObjectAt(1)).getOctets();

			try {
				G28147Key key = new G28147Key(decrypt_key_bytes);
				G28147Sblock sbox = new G28147Sblock();

				// The MAC is computed over the decrypted bytes with the same key, and a mismatch
				// is reported as CCX509InvalidPasswordException rather than as a format error.
				byte[] decrypted_key = decrypt_data(encrypted_key, key, sbox, aux);

				boolean mac_ok = check_mac(decrypted_key, key, sbox, mac);
				if(!mac_ok){
					throw new CCX509InvalidPasswordException(
							"Помилка розшифрування ключового контейнера.");
				}else{
					return decrypted_key;
				}
			} catch (InvalidKeyException e) {
				throw new IllegalArgumentException("Помилка розшифрування ключового контейнера.", e);
			} catch (InvalidAlgorithmParameterException e) {
				throw new IllegalArgumentException("Помилка розшифрування ключового контейнера.", e);
			}
		}
		catch(IllegalArgumentException e){
			throw new CCX509InvalidKeyContainerException("Неприпустимий формат ключового контейнера.", e);
		}
	}

	public static 
	IITPrivateKeyFile getInstance( InputStream is, String password)
			throws IOException, CCX509InvalidKeyContainerException, CCX509InvalidPasswordException
	{
		byte[] decrypt_key_bytes = password_to_key(password);
		byte[] decrypted_container = decrypt_private_key_container(is, decrypt_key_bytes);
		ASN1Sequence seq = ASN1Sequence.getInstance(decrypted_container);
		return new IITPrivateKeyFile(seq);
	}


	public static 
	IITPrivateKeyFile getInstance( InputStream is, char[] password)
			throws IOException, CCX509InvalidKeyContainerException, CCX509InvalidPasswordException
	{
		byte[] decrypt_key_bytes = password_to_key(password);
		byte[] decrypted_container = decrypt_private_key_container(is, decrypt_key_bytes);
		ASN1Sequence seq = ASN1Sequence.getInstance(decrypted_container);
		return new IITPrivateKeyFile(seq);
	}

	public static 
	IITPrivateKeyFile getInstance(InputStream is, byte[] decryptionKey)
			throws IOException, CCX509InvalidKeyContainerException, CCX509InvalidPasswordException
	{
		// Uses decryptionKey as given, with no password hashing, so the caller supplies derived
		// key bytes directly.
		byte[] decrypted_container = decrypt_private_key_container(is, decryptionKey);
		ASN1Sequence seq = ASN1Sequence.getInstance(decrypted_container);
		return new IITPrivateKeyFile(seq);
	}
	
	/**
	 * Takes the still-encrypted outer sequence, not a decrypted one.
	 */
	public static 
	IITPrivateKeyFile getInstance(ASN1Sequence seq, String password)
			throws CCX509InvalidKeyContainerException, CCX509InvalidPasswordException
	{
		byte[] decrypt_key_bytes = password_to_key(password);
		byte[] decrypted_container = decrypt_private_key_container(seq, decrypt_key_bytes);
		ASN1Sequence decSeq = ASN1Sequence.getInstance(decrypted_container);
		return new IITPrivateKeyFile(decSeq);
	}
}
