/*
 * Wraps a CMS signed document whose encapsulated content is an RFC 3161 TSTInfo, so that it can be
 * used as a timestamp token. The getInstance factories accept an existing instance, an ASN.1
 * sequence, a stream or DER bytes; they reduce each to a sequence and unwrap a TimeStampResp down
 * to its token. The constructor then checks the content type, requires exactly one signer and
 * caches the parsed TSTInfo, nonce and generation time. Other methods read that cached state or
 * delegate to signer 0. verifySignature adds a timestamping key-usage check and remembers success
 * in sigVerified.
 */
package com.lorrivel.ccx509.core.tsa;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidSignatureException;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509InvalidTimeStampFormatException;
import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509Timestamp;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.ocsp.RevocationValues;
import com.lorrivel.ccx509.core.pkcs.pkcs7.SignedDocumentImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Timestamp;
import java.security.cert.CertPath;
import java.security.cert.CertificateParsingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.cmp.PKIStatusInfo;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.tsp.MessageImprint;
import ply.bouncycastle.asn1.tsp.TSTInfo;
import ply.bouncycastle.asn1.x509.KeyPurposeId;

/**
 * клас опису данних у форматі позначки часу
 * 
 */
public class TimestampImpl extends ASN1Encodable
		implements CCX509Timestamp, Comparable<CCX509Timestamp> {

	/** дані, що містять структуру TSTInfo в EIncapsulatedContentInfo */
	private SignedDocumentImpl sdoc;
	/** вміст відмітки часу */
	private TSTInfo tstInfo;
	/** дата вистапвлення штампу */
	private Date genDate;
	/** прапорець наявності перевірки цифрового підпису */
	private boolean sigVerified = false;
	/** nonce - рандомне число, що вставляє клієнт */
	private BigInteger nonce;
        
	/**
	 * Фабрика об'єктів
	 * 
	 * @param x509Mgr
	 *            - менеджер X509
	 * @param obj
	 *            - TimestampImpl, ASN1Sequence, InputStream або byte[] з
	 *            DER-кодованими даними
	 * @return позначка часу або null, якщо obj == null
	 * @throws IllegalArgumentException
	 */
	public static TimestampImpl getInstance(X509Manager x509Mgr, Object obj) throws IllegalArgumentException {
		// A null input is not an error; callers get null back.
		if (obj == null) {
			return null;
                }
		if (obj instanceof TimestampImpl) {
			return (TimestampImpl) obj;
                }
		if (obj instanceof ASN1Sequence) {
			// The cast selects the sequence overload, which handles both a bare token and a
			// TimeStampResp.
			return getInstance(x509Mgr, (ASN1Sequence) obj);
                }

		if (obj instanceof InputStream) {
			try {
				ASN1InputStream ais = new ASN1InputStream((InputStream) obj);
				DERObject dobj = ais.readObject();
				ais.close();
				// dobj has static type DERObject, so this re-enters the Object overload, which
				// dispatches on the runtime type; a parsed non-sequence ends at the
				// unsupported-object exception.
				return getInstance(x509Mgr, dobj);
			} catch (IOException e) {
				throw new IllegalArgumentException("Помилка у форматі позначки часу: " + e.getLocalizedMessage(), e);
			}

		}
		if (obj instanceof byte[]) {
			// Byte arrays go through the stream branch so that there is a single ASN.1 parsing
			// path.
			ByteArrayInputStream bis = new ByteArrayInputStream((byte[]) obj);
			return getInstance(x509Mgr, bis);
		}

		throw new IllegalArgumentException(
				"TimestampImpl: непідтримуваний об'єкт у фабриці: " + obj.getClass().getName());
		}

	public static TimestampImpl getInstance(X509Manager x509Mgr, ASN1Sequence seq) {
		// A TimeStampResp is recognised by its first element being a sequence that starts with an
		// INTEGER (PKIStatusInfo); a token ContentInfo starts with an OID and skips this block.
		if (seq.size() > 0) {
			DEREncodable objStatus = seq.getObjectAt(0);
			if (objStatus instanceof ASN1Sequence && ((ASN1Sequence)objStatus).size() > 0) {
				objStatus = ((ASN1Sequence)objStatus).getObjectAt(0);
				if (objStatus instanceof DERInteger) {
					// TimeStampResp: перший елемент - PKIStatusInfo
					PKIStatusInfo pkiStatus = PKIStatusInfo.getInstance(seq.getObjectAt(0));
					int sint = pkiStatus.getStatus().intValue();
					// Only RFC 3161 statuses 0 (granted) and 1 (grantedWithMods) are accepted; for
					// example, status 2 throws with code 2 in the message.
					if (sint != 0 && sint != 1) {
					   throw new IllegalArgumentException(
								String.format("Відсутня позначка часу. Код помилки сервера %d", sint)
						);
					}

					// Exactly status plus token is required; a granted response without a token
					// has size 1 and is rejected with that count.
					if (seq.size() == 2) {
						// getObjectAt returns DEREncodable, so this goes through the Object
						// overload and its type dispatch.
						return getInstance(x509Mgr, seq.getObjectAt(1));
					}
					throw new IllegalArgumentException(String.format(
							"Помилка у форматі позначки часу: неприпустима кількість об'єктів у TimeStampResp: %d.",
							seq.size()));
				}
			}
		}

		try {
			// Checked format errors from construction are rethrown as IllegalArgumentException, so
			// the factory throws only unchecked exceptions.
			return new TimestampImpl(x509Mgr, seq);
		} catch (CCX509Exception e) {
			throw new IllegalArgumentException("Помилка у форматі позначки часу: " + e.getLocalizedMessage(), e);
		}
	}

	public TimestampImpl(X509Manager x509Mgr, ASN1Sequence seq)
			throws CCX509InvalidTimeStampFormatException, CCX509InvalidSignatureFormatException {
		this(SignedDocumentImpl.open(x509Mgr, seq));
	}

	public TimestampImpl(SignedDocumentImpl tsToken) throws CCX509InvalidTimeStampFormatException {
		sdoc = tsToken;
		ASN1ObjectIdentifier encapContentType = sdoc.getEncapContentType();
		// Any signed document whose content is not id-ct-TSTInfo is refused before signers or
		// content are examined.
		if (!encapContentType.equals(PKCSObjectIdentifiers.id_ct_TSTInfo)) {
			throw new CCX509InvalidTimeStampFormatException("Дані не є позначкою часу: тип даних=" + encapContentType.getId());
		}

		// Exactly one signer is enforced here; every later get_signer_info(0) call depends on
		// this.
		int signerCount = sdoc.get_signers_count();
		if (signerCount == 0) {
			throw new CCX509InvalidTimeStampFormatException(
					"Неприпустимий формат позначки часу: відсутній цифровий підпис.");
		}
		if (signerCount > 1) {
			throw new CCX509InvalidTimeStampFormatException(
					"Неприпустимий формат позначки часу: позначка часу повинна має містити тільки один цифровий підпис.");
		}

		byte[] tstInfoBytes = sdoc.get_content_data();
		// A null content means the TSTInfo is not carried inside the document, and a token cannot
		// be built without it.
		if (null == tstInfoBytes) {
				throw new CCX509InvalidTimeStampFormatException(
						"Неприпустимий формат позначки часу: відсутня інформація про позначку часу.");
		}

		DEROctetString ostr = new DEROctetString(tstInfoBytes);
		try {
			// TSTInfo.getInstance reports malformed content as IllegalArgumentException, which the
			// catch below turns into a format exception.
			tstInfo = TSTInfo.getInstance(ostr);
			DERInteger derNonce = tstInfo.getNonce();
			// The nonce is optional in TSTInfo; getNonce returns null when it is absent.
			if (null != derNonce) {
				nonce = derNonce.getValue();
			} else {
				nonce = null;
			}
		} catch (IllegalArgumentException e) {
			throw new CCX509InvalidTimeStampFormatException(
					"Неприпустимий формат позначки часу: " + e.getLocalizedMessage(), e);
        }
        try {
			// The GeneralizedTime is converted once here, so getTime and getTimestamp share this
			// cached Date; a malformed time fails construction.
			genDate = tstInfo.getGenTime().getDate();
        } catch (ParseException e) {
        	throw new CCX509InvalidTimeStampFormatException(
        			"Неприпустимий формат позначки часу: помилка у форматі часу: " + e.getLocalizedMessage(), e);
		}
		return;
	}

	public SignedDocumentImpl getSignedDoc() {
		return sdoc;
	}

	public TSTInfo getTSTInfo() {
		return tstInfo;
	}

	public MessageImprint getMessageImprint() {
		return tstInfo.getMessageImprint();
	}

	public BigInteger getNonce() {
		return nonce;
        }

	@Override
	public SignedDocumentImpl.SignerInfo getSignerInfo() {
		// Index 0 is the single signer guaranteed by the constructor.
		return sdoc.get_signer_info(0);
	}

	@Override
	public Timestamp getTimestamp()
			throws CCX509InvalidTimeStampFormatException, CCX509CertificateNotFoundException, CCX509CertificateLoadException {
		CertPath certPath;
		try {
			// The signer's certificate path is paired with the token's generation time; a
			// signature format error is reported as a timestamp format error.
			certPath = sdoc.get_signer_info(0).getSignerCertPath();
			return new Timestamp(genDate, certPath);
		} catch (CCX509InvalidSignatureFormatException e) {
			throw new CCX509InvalidTimeStampFormatException("Помилка у форматі електронного підпису позначки часу.", e);
		}
	}

	public boolean verifySignature(SignatureVerifyOptions options)
			throws CCX509CertificateNotFoundException, CCX509CertificateLoadException,
			CCX509CertificateNotValidException, CCX509SignatureException, CCX509OCSPException,
			CCX509UnsupportedAlgorithmException, CCX509TimeStampException, IllegalStateException,
			IllegalArgumentException, CCX509InvalidSignatureException {
		// Only a successful verification is cached; after it, later calls return true without
		// looking at the options they pass.
		if (sigVerified) { // вже була перевірка
			return true;
		}

		CCX509SignerInfo signerInfo = sdoc.get_signer_info(0);
		try {
			// When verify returns false, the key-usage check is skipped and false is returned
			// without caching.
			boolean sigValid = signerInfo.verify(options);
			if (sigValid) {
				// додаткова перевірка на те що серт ключа має повноваження
				// підпису позначок часу
				CCX509Certificate cert = (CCX509Certificate) signerInfo.get_signing_certificate_info();
				try {
					List<String> extKeyUsage = cert.getExtendedKeyUsage();
					// A valid signature is accepted only if the signing certificate lists the
					// id-kp-timeStamping extended key usage.
					if (!extKeyUsage.contains(KeyPurposeId.id_kp_timeStamping.getId())) {
						throw new CCX509CertificateNotValidException(
								cert,
								"Сертифікат ключа, яким підписано позначку часу, не має повноважень підпису позначок часу.");
					}
				} catch (CertificateParsingException e) {
					throw new CCX509CertificateNotValidException(
					       cert,
					       "Помилка у форматі розширеного призначення ключа у сертифікаті.",
					       e);
				}

			}
			// This line is reached only when the signature is invalid or the key-usage check
			// passed; any exception leaves sigVerified false.
			sigVerified = sigValid;
			return sigValid;
		} catch (CCX509InvalidSignatureFormatException e) {
		    throw new CCX509InvalidTimeStampFormatException(e.getLocalizedMessage(), e);
		}

    }

    public boolean addCompleteValidationInfo()
            throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, CCX509CertificateNotValidException,
                   CCX509TimeStampException, CCX509SignatureException, CCX509OCSPException, IllegalArgumentException,
                   CCX509UnsupportedAlgorithmException, IOException, CCX509InvalidSignatureException
    {
	    SignedDocumentImpl.SignerInfo signerInfo = sdoc.get_signer_info(0);
	    return signerInfo.addCompleteValidationInfo();
    }

	public boolean hasCompleteValidationInfo() {
	    SignedDocumentImpl.SignerInfo signerInfo = sdoc.get_signer_info(0);
        // True only when complete revocation values exist and contain OCSP responses; a signature
        // format error counts as false.
        try {
            RevocationValues revValues = signerInfo.getCompleteRevocationValues();
            if (null == revValues) {
                return false;
            }
            return revValues.hasOcspVals();
        } catch (CCX509InvalidSignatureFormatException e) {
            return false;
        }
    }

    /**
	 * verify the signature associated with this token, ignoring timestamps
	 */
	@Override
	public boolean verifySignature() throws CCX509InvalidTimeStampFormatException, CCX509CertificateNotFoundException,
			CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509Exception {
		// Both data and signature timestamp options are IGNORE, so checking this token never
		// requires timestamps nested inside it.
		SignatureVerifyOptions options = SignatureVerifyOptions.getBuilder()
														.setDataTimestampOption(SignatureVerifyOptions.TimestampOption.IGNORE)
														.setSignatureTimestampOption(SignatureVerifyOptions.TimestampOption.IGNORE)
														.build();
		return verifySignature(options);
	}
	
	@Override
	public DERObject toASN1Object() {
		// The encoding is that of the signed document, so toBytes yields the token's DER even when
		// the instance was built from a TimeStampResp.
		return sdoc.toASN1Object();
	}

	@Override
	public Date getTime() {
		return genDate;
	}

	@Override
	public byte[] toBytes() {
		return getDEREncoded();
	}
	
	/**
	 * The DateFormat is shared and not thread-safe, so toString formats under a lock on it.
	 */
	private static final DateFormat dfShortMedium = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("час: ");
	 	synchronized(dfShortMedium) {
			sb.append(dfShortMedium.format(getTime()));
	 	}
		return sb.toString();
	}
}
