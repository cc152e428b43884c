package com.lorrivel.ccx509.core.pkcs.pkcs12;

import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import ply.bouncycastle.asn1.pkcs.ContentInfo;
import ply.bouncycastle.asn1.pkcs.MacData;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Контейнер PKCS#12.
 * <pre>
 * PFX ::= SEQUENCE {
 *     version INTEGER {v3(3)}(v3,...),
 *     authSafe ContentInfo,
 *     macData          MacData OPTIONAL }
 * </pre>
 */
public class Pfx extends ASN1Encodable
{
	/**
	 * Основное содержимое этого контейнера для ключа.
	 */
	protected final AuthenticatedSafe authSafe;

	/**
	 * Аутентифицирующие метаданные, необходимые для проверки целостности
	 * данных внутри {@link #authSafe}.
	 */
	protected final MacData macData;

	//********************************************************************
	// Фабрика
	//********************************************************************

	/**
	 * Возвращает экземпляр {@link Pfx}, соответствующий предоставленному входному
	 * потоку.
	 *
	 * @param input Поток, содержащий данные, из которых можно создать
	 *              {@link Pfx}.
	 * @return Новый экземпляр {@link Pfx}.
	 * @throws CCX509InvalidKeyContainerException Если формат {@code input}
	 *                                            является недопустимым.
	 * @see ply.bouncycastle.asn1.pkcs.Pfx
	 */
	public static Pfx getInstance( InputStream input )
								throws CCX509InvalidKeyContainerException
	{
		// Only the first ASN.1 object is read; any bytes after it in the stream are ignored.
		ASN1InputStream aIs = new ASN1InputStream( input );

		try
		{
			DERObject obj = aIs.readObject();
			// A non-sequence top-level object makes getInstance throw IllegalArgumentException,
			// which is turned into the container format error below.
			ASN1Sequence seq = ASN1Sequence.getInstance( obj );
			return new Pfx( seq );
		}
		catch ( IOException e )
		{
			throw new CCX509InvalidKeyContainerException(
					5,
					"Неприпустимий формат контейнера Pfx.", e );
		}
		catch ( IllegalArgumentException e )
		{
			throw new CCX509InvalidKeyContainerException(
					5,
					"Неприпустимий формат контейнера Pfx.", e );
		}
		finally
		{
			// The stream is closed even on failure; an error while closing is swallowed so that it
			// cannot replace the parsing exception already in flight.
			try
			{
				aIs.close();
			}
			catch ( IOException e )
			{
				// не обрабатываем исключение
			}
		}
	}

	/**
	 * Возвращает экземпляр {@link Pfx}, соответствующий предоставленным
	 * закодированным данным.
	 *
	 * @param encodedData Данные, из которых можно создать {@link Pfx}.
	 * @return Новый экземпляр {@link Pfx}.
	 * @throws CCX509InvalidKeyContainerException Если формат {@code encodedData}
	 *                                            является недопустимым.
	 */
	public static Pfx getInstance( byte[] encodedData )
								throws CCX509InvalidKeyContainerException
	{
		// The caller keeps ownership of the array; it is wrapped, not copied, so it must not
		// change during parsing.
		return getInstance( new ByteArrayInputStream( encodedData ) );
	}

	//********************************************************************
	// Конструкторы
	//********************************************************************

	/**
	 * Создаёт экземпляр {@link Pfx} используя предоставленную
	 * последовательность {@code seq}.
	 *
	 * @param seq {@link ASN1Sequence}, содержащий данные, чтобы
	 *            сформировать экземпляр {@link Pfx}.
	 * @throws CCX509InvalidKeyContainerException Если данный {@code seq}
	 *                                            имеет недопустимый формат.
	 * @see ply.bouncycastle.asn1.pkcs.Pfx
	 */
	public Pfx( ASN1Sequence seq ) throws CCX509InvalidKeyContainerException
	{
		try
		{
			ply.bouncycastle.asn1.pkcs.Pfx pfx =
					new ply.bouncycastle.asn1.pkcs.Pfx( seq );

			ContentInfo content = pfx.getAuthSafe();

			// MacData is optional in PFX and may be null; it is taken as is and not verified in
			// this constructor.
			macData = pfx.getMacData();

			// Only the data content type is accepted; password- or public-key-protected authSafe
			// content is rejected here rather than parsed.
			if ( ! content.getContentType().equals(PKCSObjectIdentifiers.data) )
				throw new CCX509InvalidKeyContainerException(
						5,
						"Непідтримуваний тип даних в Pfx: " +
						content.getContentType() );

			// For the data type the content is an OCTET STRING whose bytes themselves hold the
			// DER-encoded AuthenticatedSafe, so a second decode pass is needed.
			ASN1OctetString contentOctets =
					ASN1OctetString.getInstance( content.getContent() );

			ASN1InputStream aIs = new ASN1InputStream( contentOctets.getOctetStream() );

			try
			{
				DERObject derObj = aIs.readObject();
				ASN1Sequence contentSeq = ASN1Sequence.getInstance( derObj );
				authSafe = new AuthenticatedSafe( contentSeq );
			}
			finally
			{
				aIs.close();
			}
		}
		catch ( ClassCastException e )
		{
			throw new CCX509InvalidKeyContainerException(
					5,
					"Неприпустимий формат контейнера Pfx.", e );
		}
		catch ( IllegalArgumentException e )
		{
			throw new CCX509InvalidKeyContainerException(
					5,
					"Неприпустимий формат контейнера Pfx.", e );
		}
		catch ( IOException e )
		{
			throw new CCX509InvalidKeyContainerException(
					5,
					"Неприпустимий формат контейнера Pfx.", e );
		}
	}

	/**
	 * Создаёт {@link Pfx} с заданным содержимым.
	 *
	 * @param authSafe Содержимое {@link AuthenticatedSafe} этого PFX.
	 * @param macData  MAC (MessageAuthentication Code) данных этого контейнера.
	 */
	public Pfx( AuthenticatedSafe authSafe, MacData macData )
	{
		// Neither argument is checked; macData may be null, which yields a PFX without integrity
		// data.
		this.authSafe = authSafe;
		this.macData = macData;
	}

	//********************************************************************
	// Методы
	//********************************************************************

	/**
	 * Получает объект {@link DERObject} данного представления, т.е. ASN.1 DER.
	 *
	 * @return Получаемый {@link ply.bouncycastle.asn1.ASN1Encodable#toASN1Object()}
	 *         компонент узла.
	 */
	@Override
	public DERObject toASN1Object()
	{
		// Mirrors parsing: the AuthenticatedSafe is wrapped in an OCTET STRING under the data
		// type, so output from this method can be read back by the sequence constructor.
		ContentInfo contentInfo = new ContentInfo(
					PKCSObjectIdentifiers.data, new DEROctetString( authSafe ) );

		ply.bouncycastle.asn1.pkcs.Pfx pfx = new ply.bouncycastle.asn1.pkcs.Pfx(
																contentInfo, macData );

		return pfx.getDERObject();
	}

	/**
	 * Возвращает содержимое {@code AuthenticatedSafe} этого контейнера.
	 *
	 * @return Распакованное содержимое данных данного контейнера
	 *         {@code AuthenticatedSafe}.
	 */
	public AuthenticatedSafe getAuthSafe()
	{
		return authSafe;
	}

	/**
	 * Получает данные MAC (MessageAuthenticationCode) для этого контейнера.
	 *
	 * @return Данные MAC (MessageAuthenticationCode) этого контейнера.
	 */
	public MacData getMacData()
	{
		return macData;
	}

//-----------------------------------------------------------------------
}
