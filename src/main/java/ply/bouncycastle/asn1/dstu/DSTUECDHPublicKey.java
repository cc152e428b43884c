/*
 * Builds a DSTU 4145 Diffie-Hellman public key from an ASN.1 SubjectPublicKeyInfo, either from
 * constructor arguments passed to the superclass or by parsing the algorithm parameters and key
 * bits. When parsing, the domain parameters are resolved first (from a named-curve OID with an
 * optional S-box, or from an explicit parameter set), and only then is the key's octet string
 * decoded into a curve point and checked with verify().
 */
package ply.bouncycastle.asn1.dstu;

import com.lorrivel.DSTU4145Core.DSTUDHDomainParams;
import com.lorrivel.DSTU4145Core.DSTUDHPublicKey;
import com.lorrivel.DSTU4145Core.DSTUPoint;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.Enumeration;

import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class DSTUECDHPublicKey extends DSTUDHPublicKey {
	private String algorithm = "dstu_dh_pb";
	private static final long serialVersionUID = 1L;
	/**
	 * True only when a named curve arrived without an S-box element; it stays false for an
	 * explicit S-box and for an explicit parameter set.
	 */
	private boolean defaultSblock;

	public DSTUECDHPublicKey(DSTUDHDomainParams params, DSTUPoint pubKey, boolean bCheck) throws InvalidKeyException {
		super(params, pubKey, bCheck);
	}

	public DSTUECDHPublicKey(SubjectPublicKeyInfo info) {
		try {
			// Parsing runs only for the dstu_dh_pb identifier; for any other identifier the
			// constructor returns without reading the key.
			if (info.getAlgorithmId().getAlgorithm().equals(DSTUObjectIdentifiers.dstu_dh_pb)) {
				DERSequence seq = (DERSequence) info.getAlgorithmId().getParameters();
				Enumeration<DERObject> en = seq.getObjects();
				// The first element decides the form; an empty parameter sequence makes
				// nextElement throw NoSuchElementException, which the IOException handler does not
				// catch.
				DERObject obj = en.nextElement();
				boolean isNamedCurve = false;
				// Розпізнаємо іменовану криву
				if (obj instanceof DERObjectIdentifier) {
					isNamedCurve = true;
				}
				// Декодуємо дані для вказаної вище кривої
				if (isNamedCurve) {
					DERObjectIdentifier oid = (DERObjectIdentifier) obj;
					m_params = DSTUDHNamedCurves.getByOID(oid);
					if (null == m_params) {
						throw new IllegalArgumentException("Непідтримувана іменована крива.");
					}
					// Якщо є побудова S-box
					if (en.hasMoreElements()) {
						obj = en.nextElement();
						// The optional second element must be an octet string, otherwise the cast
						// throws ClassCastException.
						DSTUSblockObject sbo = new DSTUSblockObject((DEROctetString) obj);
						m_params.setSblock(sbo.getSblock());
						defaultSblock = false;
						// Ні побудови та використовуємо за замовчуванням
					} else {
						defaultSblock = true;
					}
					// Декодуємо в випадку окремого набору параметрів
				} else {
					DSTUDHParamSetParameters p = new DSTUDHParamSetParameters((ASN1Sequence) info.getAlgorithmId().getParameters());
					m_params = p.getParams(false);
				}
				DERObject o = info.getPublicKey();
				DEROctetString os = (DEROctetString) o;
				// The point is decoded only after m_params is set, because decoding relies on the
				// chosen curve.
				m_ptPubKey = m_params.decodePoint(os.getOctets());
				// Перевіряємо відкритий ключ
				if (!this.verify()) {
					throw new IllegalArgumentException("Неприпустиме значення відкритого ключа.");
				}
			}

		} catch (IOException ex) {
			throw new IllegalArgumentException("Помилка розбору відкритого ключа.");
		}

	}
}
