/*
 * Loads a PKCS#12 container. getPfxInstance reads the whole stream, parses it as the project's Pfx
 * and also with the library Pfx only to take the raw authSafe octets that the MAC covers.
 * loadAndDecrypt verifies the MAC first when there is one, then walks the AuthenticatedSafe
 * content infos in order, decoding plain ones and decrypting encrypted ones with the password.
 * With a MAC, the MAC alone decides whether the password is wrong and later decryption faults
 * count as damage; without one, a cipher error or undecodable plaintext is reported as a wrong
 * password.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs12;

import com.lorrivel.ccx509.CCX509CipherException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.pkcs.ContentInfo;
import ply.bouncycastle.asn1.pkcs.EncryptedData;
import ply.bouncycastle.asn1.pkcs.MacData;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Читання контейнера PKCS#12: перевірка MAC за паролем та розшифрування SafeContents.
 */
public class PfxLoader
{
	// Розібраний контейнер.
	protected final Pfx pfx;

	// Вміст authSafe у тому вигляді, у якому він записаний: MAC обчислюється саме над ним.
	protected final byte[] authSafeOctets;

	/**
	 * Прочитати контейнер PKCS#12 з потоку.
	 *
	 * @param is потік з даними контейнера.
	 * @return завантажувач контейнера.
	 * @throws CCX509InvalidKeyContainerException при помилці у форматі або читанні.
	 */
	public static PfxLoader getPfxInstance( InputStream is ) throws CCX509InvalidKeyContainerException
	{
		byte[] encoded;
		try
		{
			// The whole container is held in memory.
			encoded = StreamUtils.readStreamFully( is );
		}
		catch ( IOException e )
		{
			// A read failure is reported as an I/O container error, not as a format error.
			throw new CCX509InvalidKeyContainerException( CCX509Exception.ERROR_CONTAINER_IO,
					"Помилка читання контейнера Pfx: " + e.getLocalizedMessage(), e );
		}
		Pfx pfx = Pfx.getInstance( encoded );
		try
		{
			// A malformed top sequence, or authSafe content that is not an OCTET STRING, lands in
			// the catch below as an integrity error.
			ply.bouncycastle.asn1.pkcs.Pfx rawPfx = new ply.bouncycastle.asn1.pkcs.Pfx(
					ASN1Sequence.getInstance( ASN1Sequence.fromByteArray( encoded ) ) );
			byte[] octets = ASN1OctetString.getInstance( rawPfx.getAuthSafe().getContent() ).getOctets();
			return new PfxLoader( pfx, octets );
		}
		catch ( IOException | IllegalArgumentException | ClassCastException e )
		{
			throw new CCX509InvalidKeyContainerException( CCX509Exception.ERROR_CONTAINER_BAD_INTEGRITY,
					"Неприпустимий формат контейнера Pfx.", e );
		}
	}

	protected PfxLoader( Pfx pfx, byte[] authSafeOctets )
	{
		this.pfx = pfx;
		this.authSafeOctets = authSafeOctets;
	}

	public MacData getMacData()
	{
		return pfx.getMacData();
	}

	/**
	 * Перевірити MAC контейнера та розшифрувати всі SafeContents.
	 *
	 * @param password пароль контейнера, може бути <code>null</code> для контейнера без MAC та без
	 *            зашифрованих даних.
	 * @return SafeContents у порядку запису з ознакою шифрування.
	 * @throws CCX509InvalidPasswordException невірний або відсутній пароль.
	 * @throws CCX509InvalidKeyContainerException помилка у форматі або непідтримуваний алгоритм.
	 */
	public List<SafeContentsInfo> loadAndDecrypt( char[] password )
			throws CCX509InvalidKeyContainerException, CCX509InvalidPasswordException
	{
		// The MAC is checked before anything is decrypted, so a wrong password fails here before
		// any SafeContents is decoded.
		MacData macData = pfx.getMacData();
		if ( null != macData )
			verifyMac( macData, password );

		ArrayList<SafeContentsInfo> safes = new ArrayList<SafeContentsInfo>();
		for ( ContentInfo ci : pfx.getAuthSafe().getContentInfo() )
		{
			try
			{
				// Plain data is decoded directly and flagged as not encrypted; it needs no
				// password.
				if ( ci.getContentType().equals( PKCSObjectIdentifiers.data ) )
				{
					byte[] octets = ASN1OctetString.getInstance( ci.getContent() ).getOctets();
					safes.add( new SafeContentsInfo( parseSafeContents( octets ), false ) );
				}
				else if ( ci.getContentType().equals( PKCSObjectIdentifiers.encryptedData ) )
				{
					// A null password fails only when an encrypted part is actually met.
					if ( null == password )
						throw new CCX509InvalidPasswordException( CCX509Exception.ERROR_CONTAINER_BAD_PASSWORD,
								"Відсутній пароль для розшифрування ключового контейнера." );
					EncryptedData encData = EncryptedData.getInstance( ci.getContent() );
					// The algorithm and its parameters come from the EncryptedData itself.
					byte[] plain = PBEEncryption.decrypt( encData.getEncryptionAlgorithm(),
							encData.getContent().getOctets(), password );
					SafeContents sc;
					try
					{
						sc = parseSafeContents( plain );
					}
					catch ( CCX509InvalidKeyContainerException e )
					{
						// Without a MAC, data that does not decode is the only sign of a wrong password.
						if ( null == macData )
							throw new CCX509InvalidPasswordException( CCX509Exception.ERROR_CONTAINER_BAD_PASSWORD,
									"Невірний пароль ключового контейнера.", e );
						throw e;
					}
					safes.add( new SafeContentsInfo( sc, true ) );
				}
				else
					throw new CCX509InvalidKeyContainerException( CCX509Exception.ERROR_CONTAINER_BAD_INTEGRITY,
							"Непідтримуваний тип даних у AuthenticatedSafe: " + ci.getContentType().getId() );
			}
			catch ( CCX509UnsupportedAlgorithmException | CCX509InvalidFormatException e )
			{
				// Unsupported algorithms and format errors are reported as container damage,
				// whatever the MAC state.
				throw new CCX509InvalidKeyContainerException( CCX509Exception.ERROR_CONTAINER_BAD_INTEGRITY,
						"Помилка розшифрування ключового контейнера: " + e.getLocalizedMessage(), e );
			}
			catch ( CCX509CipherException e )
			{
				// Without a MAC a cipher error is the only sign of a wrong password; with a
				// verified MAC it means damaged data.
				if ( null == macData )
					throw new CCX509InvalidPasswordException( CCX509Exception.ERROR_CONTAINER_BAD_PASSWORD,
							"Невірний пароль ключового контейнера.", e );
				throw new CCX509InvalidKeyContainerException( CCX509Exception.ERROR_CONTAINER_BAD_INTEGRITY,
						"Помилка розшифрування ключового контейнера: " + e.getLocalizedMessage(), e );
			}
			catch ( IllegalArgumentException | ClassCastException e )
			{
				// Content that does not have the expected ASN.1 types fails the cast or
				// getInstance and is reported as a bad format.
				throw new CCX509InvalidKeyContainerException( CCX509Exception.ERROR_CONTAINER_BAD_INTEGRITY,
						"Неприпустимий формат контейнера Pfx.", e );
			}
		}
		// One entry per content info, in AuthenticatedSafe order, each flagged as encrypted or
		// not.
		return safes;
	}

	/**
	 * MAC обчислюється за паролем над вмістом authSafe та порівнюється зі збереженим.
	 */
	protected void verifyMac( MacData macData, char[] password )
			throws CCX509InvalidKeyContainerException, CCX509InvalidPasswordException
	{
		// A container with a MAC cannot be opened without a password.
		if ( null == password )
			throw new CCX509InvalidPasswordException( CCX509Exception.ERROR_CONTAINER_BAD_PASSWORD,
					"Відсутній пароль для перевірки цілісності ключового контейнера." );
		byte[] calculatedMac;
		try
		{
			// Salt, iteration count and digest algorithm all come from the stored MacData; the MAC
			// covers the raw authSafe octets kept at load time.
			calculatedMac = PKCS12Utils.calculatePBEMac( macData.getMac().getAlgorithmId(), authSafeOctets,
					password, macData.getIterationCount().intValue(), macData.getSalt() );
		}
		catch ( CCX509UnsupportedAlgorithmException | IllegalArgumentException e )
		{
			throw new CCX509InvalidKeyContainerException( CCX509Exception.ERROR_CONTAINER_BAD_INTEGRITY,
					"Непідтримуваний алгоритм MAC ключового контейнера: " + e.getLocalizedMessage(), e );
		}
		// A mismatch is always reported as a wrong password, so altered authSafe bytes give the
		// same error.
		if ( !MessageDigest.isEqual( calculatedMac, macData.getMac().getDigest() ) )
			throw new CCX509InvalidPasswordException( CCX509Exception.ERROR_CONTAINER_BAD_PASSWORD,
					"Невірний пароль ключового контейнера." );
	}

	protected static SafeContents parseSafeContents( byte[] encoded ) throws CCX509InvalidKeyContainerException
	{
		try
		{
			// A decoding failure becomes an integrity error, which loadAndDecrypt turns into a
			// password error when there is no MAC.
			return SafeContents.getInstance( ASN1Sequence.getInstance( ASN1Sequence.fromByteArray( encoded ) ) );
		}
		catch ( IOException | IllegalArgumentException | ClassCastException e )
		{
			throw new CCX509InvalidKeyContainerException( CCX509Exception.ERROR_CONTAINER_BAD_INTEGRITY,
					"Неприпустимий формат SafeContents.", e );
		}
	}
}
