package ply.bouncycastle.asn1.dstu;

import com.lorrivel.DSTU4145Core.DSTUPoint;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.ixrodor.util.PLYUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;

import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Клас відкритого ключа цифрового підпису за ДСТУ 4145-2002.
 *
 */
public class DSTUECPublicKey extends DSTUPublicKey implements DEREncodable{
	private static final long serialVersionUID = 1L;

	/**
	 * Метод-фабрика, розпізнає об'єкт з допустимих форматів. Для
	 * непідтримуваних об'єктів кидає IllegalArgumentException.
	 *
	 * @param o
	 *            - о'єкт для конвертації у відкритий ключ.
	 * @return результат конвертування, відкритого ключа ЕЦП.
	 */
	public static DSTUECPublicKey getInstance(Object o) {

		// The try block only turns the checked InvalidKeyException from the key constructor into
		// an unchecked exception.
		try {
			if (o == null)
				return null;

			if (o instanceof DSTUECPublicKey)
				return (DSTUECPublicKey) o;

			if (o instanceof DSTUPublicKey) {
				DSTUPublicKey pubkey = (DSTUPublicKey) o;

				// The point is copied into a new object with public key validation set by the
				// current global setting.
				return new DSTUECPublicKey(pubkey.getParams(), pubkey.getPublicKey(false), DSTU4145ValidationParameters.getValidatePublicKey());
			}

			if (o instanceof SubjectPublicKeyInfo) {
				return new DSTUECPublicKey((SubjectPublicKeyInfo) o);
			}

			if (o instanceof ASN1Sequence) {
				SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance((ASN1Sequence) o);

				return new DSTUECPublicKey(info);
			}

			throw new IllegalArgumentException("Непідтримуваний тип об'єкта у фабриці: " + o.getClass().getName());

		} catch (InvalidKeyException e) {
			throw new IllegalArgumentException(e);
		}

	}

	public DSTUECPublicKey(DSTUSignParams params, DSTUPoint pubKey, boolean bCheck) throws InvalidKeyException {
		super(params,pubKey,bCheck); 
	}


	/**
	 * Конструктор на основі ASN.1 параметрів відкритого ключа ЕЦП за ДСТУ
	 * 4145-2002.
	 *
	 * @param info
	 *            - ASN.1 параметри відкритого ключа ЕЦП.
	 */
	public DSTUECPublicKey(SubjectPublicKeyInfo info) {
		try {

			DSTU4145AlgorithmIdentifier algId = DSTU4145AlgorithmIdentifier.getInstance(info.getAlgorithmId());
			m_params = algId.get_parameters();

			DERObject o = info.getPublicKey();
			DEROctetString os = (DEROctetString) o;


			// The key holds only the compressed x coordinate; y is rebuilt by decodePoint from the
			// curve.
			BigInteger x;

			// In little-endian form the first byte is the least significant, so bytes 01 02 give
			// 0x0201; in big-endian form they give 0x0102.
			if (algId.is_little_endian()) 
				x = PLYUtils.bytesToBigInteger(os.getOctets(),0, -1);
			else
				x = new BigInteger(1, os.getOctets());

			DSTUPoint pt = new DSTUPoint(x, BigInteger.ZERO);

			// The params must be set before this call, because decoding needs the curve.
			m_ptPubKey = m_params.decodePoint(pt);

			// When validation is off, any x that decodes is accepted without a check.
			if (DSTU4145ValidationParameters.getValidatePublicKey()) {
				// перевіряємо відкритий ключ, якщо виконується вимога
				// DSTU4145ValidationParameters.getValidatePublicKey()==true.
				if (!this.verify())
					throw new IllegalArgumentException("Неприпустиме значення відкритого ключа цифрового підпису у сертифікаті.");
			}

		} catch (ClassCastException e) {
			throw new IllegalArgumentException("Неприпустимий формат відкритого ключа цифрового підпису.");

		} catch (IOException ex) {
			throw new IllegalArgumentException("Помилка розбору відкритого ключа цифрового підпису.");
		}

	}

	@Override
	public DERObject getDERObject() {
		return get_subject_pki().toASN1Object();
	}

	/**
	 * Метод побудови контейнера SubjectPublicKeyInfo для цього відкритого ключа
	 * з урахуванням стандарту ДСТУ 4145-2002
	 *
	 * @return - об'єкт відкритого ключа ДСТУ 4145-2002, у вигляді
	 *         SubjectPublicKeyInfo.
	 */
	public SubjectPublicKeyInfo get_subject_pki() {
		// контейнер для параметрів
		DSTU4145AlgorithmIdentifier algId = DSTU4145AlgorithmIdentifier.getInstance(m_params, !m_params.is_big_endian());

		// контейнер для ключа.
		byte[] pubKeyBytes = this.getEncoded();

		if (algId.is_little_endian()) {
			// міняємо порядок слідування байт у відкритому ключі для
			// little-endian формату.
			PLYUtils.reverse_array(pubKeyBytes, 0, pubKeyBytes.length);
		}

		DEROctetString ostr = new DEROctetString(pubKeyBytes);
		// останнім кроком формуємо результат
		return new SubjectPublicKeyInfo(algId, ostr);
	}

}
