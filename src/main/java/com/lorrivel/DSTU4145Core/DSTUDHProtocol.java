package com.lorrivel.DSTU4145Core;

import com.lorrivel.DSTU4145Core.math.ec.ECPoint;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G3411Hash;

import java.math.BigInteger;
import java.security.InvalidKeyException;

/**
 * Протокол соглашения об общем секретном ключе
 *
 */
public class DSTUDHProtocol
	{
		/**
		 * Owns no copy; the caller's private key object is used directly.
		 */
		protected DSTUDHPrivateKey m_priKey;

		public DSTUDHProtocol(DSTUDHPrivateKey priKey)
		{
			m_priKey=priKey;
		}

		// Параметр std_mode не используется
		public DSTUDHProtocol(DSTUDHPrivateKey priKey, boolean std_mode)
		{
			m_priKey=priKey;
		}

		/**
		 * Вычисление общего секрета
		 *
		 * @param pubKeyOther Открытый ключ второго участника протокола
		 * @return Общий секрет
		 *
		 * @throws InvalidKeyException Открытые или секретные ключи имеют разные системные параметры
		 */
		public byte[] getSharedSecret(DSTUDHPublicKey pubKeyOther) throws InvalidKeyException
		{
			// The point is rebuilt using the other party's params, which getSharedPoint has
			// already required to equal ours.
			ECPoint pt=getSharedPoint(pubKeyOther).toECPoint(pubKeyOther.getParams());

			// The secret is the compressed encoding of the shared point, so both sides must use
			// the same encoding to get equal bytes.
			byte secret[]=m_priKey.getParams().encodePoint(pt, true);

			return secret;
		}

		public DSTUPoint getSharedPoint(DSTUDHPublicKey pubKeyOther) throws InvalidKeyException
		{
			DSTUDHDomainParams params=pubKeyOther.getParams();

			if (!params.equals(m_priKey.getParams()))
			{
				throw new InvalidKeyException("Ключи имеют различные системные параметры");
			}

			ECPoint ptT;
			// With cofactor h > 1 the scalar is d·h, so a peer point outside the prime-order
			// subgroup yields infinity instead of a leaked small-order component.
			int cofactor = params.get_cofactor();
			if (cofactor == 1) {
				ptT=pubKeyOther.toECPoint().multiply(m_priKey.getPrivateKey());
			} else {
				ptT=pubKeyOther.toECPoint().multiply(m_priKey.getPrivateKey().multiply(BigInteger.valueOf(cofactor)));
			}


			// An infinite result means the peer key was degenerate and no secret may be derived
			// from it.
			if (ptT.isInfinity()) throw new RuntimeException("Ошибка выработки общего параметра ДХ.");

			return new DSTUPoint(ptT);
		}

		/**
		 * Вычисление общего секретного ключа
		 *
		 * @param pubKeyOther Открытый ключ второго участника протокола
		 * @return Общий секретный ключ
		 *
		 * @throws InvalidKeyException Открытые или секретные ключи имеют разные системные параметры
		 */
		public G28147Key getSharedKey(DSTUDHPublicKey pubKeyOther) throws InvalidKeyException
		{
			// The key is the hash of the encoded shared point, using the S-boxes from the peer's
			// domain parameters.
			byte byShared[]=getSharedSecret(pubKeyOther);

			G3411Hash hash=new G3411Hash(pubKeyOther.getParams().getSblock());
			hash.Begin();
			hash.Update(byShared, 0, byShared.length);
			hash.Final();

			byte byKey[]=hash.GetHash();

			G28147Key key=new G28147Key(byKey);

			return key;
		}

	}
