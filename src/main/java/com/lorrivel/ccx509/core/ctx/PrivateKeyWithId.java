package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.ccx509.MediaPrivateKeyInfo;
import com.lorrivel.ccx509.core.ascm.AscmPrivateKey;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.pkcs.PrivateKeyInfo;

import java.security.PrivateKey;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Private key paired with the identifier of its public key, held as PKCS info, as a JCE key, or as
 * both.
 */
public class PrivateKeyWithId implements MediaPrivateKeyInfo
{
	// Либо privateKeyInfo либо privateKey != null. Но может быть и то и то.
	protected final PrivateKeyInfo privateKeyInfo;
	protected final KeyIdentifier publicKeyId; // Идентификатор пары к данному ключу
	protected PrivateKey privateKey; // Может быть загружен отложено или может изначально быть AscmPrivateKey.
	protected final AlgorithmIdentifier algId; // Собранное с ключа
	protected final boolean localKey;

	public PrivateKeyWithId(PrivateKeyInfo privateKeyInfo, KeyIdentifier keyId) throws IllegalArgumentException
	{
		this.privateKeyInfo = privateKeyInfo;
		// Falls back to the local key id stored in the info when keyId is null; a null
		// privateKeyInfo then throws NullPointerException.
		this.publicKeyId = (null != keyId) ? keyId : privateKeyInfo.getLocalKeyId();

		// Пытаемся сгенерировать ключ, но не выкидываем ошибку в случае провала.
		try
		{
			// Conversion failures are swallowed here; getPrivateKey() retries the conversion and
			// reports any error then.
			this.privateKey = JCEHelper.toPrivateKey(privateKeyInfo);
		}
		catch (Exception e)
		{
		}

		this.algId = privateKeyInfo.getAlgId();
		this.localKey = false;
	}

	public PrivateKeyWithId(PrivateKey privateKey, KeyIdentifier keyId) throws IllegalArgumentException
	{
		// Ascm keys are not converted into PrivateKeyInfo, so for them privateKeyInfo stays null
		// and only privateKey is usable.
		if (privateKey instanceof AscmPrivateKey) {
			AscmPrivateKey sprivateKey = (AscmPrivateKey)privateKey;
			this.privateKeyInfo = null;
			this.algId = sprivateKey.getAlgId();
			this.localKey = sprivateKey.isLocalKey();
		}
		else {
			PrivateKeyInfo pkeyInfo = JCEHelper.toPrivateKeyInfo(privateKey);
			// Stamps the given keyId into the info so the exported structure carries the pair
			// identifier.
			pkeyInfo.setLocalKeyId(keyId);
			this.privateKeyInfo = pkeyInfo;
			this.algId = privateKeyInfo.getAlgId();
			this.localKey = false;
		}
		this.privateKey = privateKey;
		this.publicKeyId = keyId;
	}

	/**
	 * @invariant != null
	 */
	@Override
	public AlgorithmIdentifier getAlgId()
	{
		return algId;
	}

	/**
	 * Возвращает закрытый ключ.
	 *
	 * @invariant != null
	 */
	public PrivateKey getPrivateKey()
	{
		// Ленивое получение - есть смысл отложить преобразование до тех пор, пока оно не потребуется.
		if (null == this.privateKey)
		{
			// For Ascm keys privateKey is set in the constructor, so this branch only runs when
			// privateKeyInfo exists.
			this.privateKey = JCEHelper.toPrivateKey(this.privateKeyInfo);
		}
		return privateKey;
	}

	/**
	 * @invariant != null
	 */
	@Override
	public KeyIdentifier getKeyId()
	{
		return publicKeyId;
	}

	public PrivateKeyInfo getPrivateKeyInfo()
	{
		return privateKeyInfo;
	}

	/**
	 * Ключевой материал находится непосредственно в памяти, а не на носителе.
	 */
	@Override
	public boolean isLocal() {
		return localKey;
	}
}
