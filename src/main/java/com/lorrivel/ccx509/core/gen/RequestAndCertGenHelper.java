/*
 * Builds the subject key and the X.509 extension set for a certificate request made on a key
 * medium. The constructor copies the request's extensions into an ordered map. generateKey then
 * fills that map in a fixed order: key usage, the newly generated key pair, subject key
 * identifier, extended key usage, media-info and QC SSCD data, and finally the QC type. The key
 * getters only return data after generateKey has run, and getExtensions hands out a filtered copy
 * of the map. validateContainerForKeyGen is a static pre-check that the medium can generate the
 * requested key type and holds no active key.
 */
package com.lorrivel.ccx509.core.gen;

import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;
import com.lorrivel.ccx509.CCX509KeyGenerationException;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.CryptoPolicy;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.Version;
import com.lorrivel.ccx509.cert.qc.QcType;
import com.lorrivel.ccx509.core.ascm.AscmProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.IITExtendedKeyUsage;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.certs.qc.EtsiQcsQcType;
import com.lorrivel.ccx509.core.certs.qc.QCStatementOids;
import com.lorrivel.ccx509.core.certs.qc.QcStatementsImpl;
import com.lorrivel.ccx509.core.crypto.AsymKeyGenerationParameters;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderFeature;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderInfo;
import com.lorrivel.ccx509.core.ctx.PublicKeyWithKeyId;
import com.lorrivel.ccx509.core.utils.DERStringFactory;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.X509CertHelper;
import com.lorrivel.ccx509.gen.CertificateRequestParameters;
import com.lorrivel.ccx509.gen.CertificateRequestParameters.TLSSupportType;
import com.lorrivel.ccx509.gen.KeyGenAlgorithm;

import java.security.PublicKey;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERIA5String;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.ExtendedKeyUsage;
import ply.bouncycastle.asn1.x509.KeyPurposeId;
import ply.bouncycastle.asn1.x509.KeyUsage;
import ply.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import ply.bouncycastle.asn1.x509.qualified.QCStatement;

import ua.lorrivel.scm.ScmMediaType;

public class RequestAndCertGenHelper {
	private KeyMediaProvider subjectKeyMedia;
	private CertificateRequestParameters certRequestParams;
	private CertificateTemplateImpl certTemplate;
	private CertificateTemplateImpl.ProfileDescriptor certProfile;

	/**
	 * Assigned only in generateKey, so getSubjectPubKeyId and getSubjectPubKey throw
	 * NullPointerException if called before it.
	 */
	private PublicKeyWithKeyId subjectPubKeyWithId;
	/**
	 * Also assigned only in generateKey; getSubjectPubKeyInfo returns null until then.
	 */
	private SubjectPublicKeyInfo subjectPubKeyInfo;

	/**
	 * Insertion-ordered, so extensions keep the order they were first added; a later put with the
	 * same OID replaces the value but keeps its original position.
	 */
	private LinkedHashMap<ASN1ObjectIdentifier, X509Extension> extensions;

	// OID для спец. формата ключей DH для IIT - не используются в сертификате
	private final static Set<KeyPurposeId> excludedKeyPurposes;
	static {
		// These purposes are dropped from the caller's extended key usage set in
		// createExtendedKeyUsage.
		Set<KeyPurposeId> l = new HashSet<KeyPurposeId>();
		l.add(new KeyPurposeId(DSTUObjectIdentifiers.id_kp_cipher_generateDHKeys_obsolete
				.getId()));
		l.add(new KeyPurposeId(DSTUObjectIdentifiers.id_kp_cipher_generateDHKeys.getId()));
		excludedKeyPurposes = Collections.unmodifiableSet(l);
	}
	/**
	 * These OIDs are hidden only by getExtensions; they stay in the internal map and are still
	 * visible to generateQcType and createScmExtension.
	 */
	private static final Set<ASN1ObjectIdentifier> excludedExtensions;

	static {
		Set<ASN1ObjectIdentifier> l = new HashSet<>();
		l.add(DSTUObjectIdentifiers.id_kp_cipher_generateDHKeys_obsolete);
		l.add(DSTUObjectIdentifiers.id_ext_cipher_DHParameters);
		excludedExtensions = Collections.unmodifiableSet(l);
	}

	/**
	 * Checks capability first and the active key second, so a medium that cannot generate the type
	 * is rejected even if it holds an active key; either failure throws
	 * CCX509InvalidKeyContainerException.
	 */
	public static void validateContainerForKeyGen(KeyMediaProvider mediaProvider,
		KeyType keyType) throws CCX509InvalidKeyContainerException {

		KeyMediaProviderFeature mandatoryFeature;
		switch (keyType) {
			case SIGNATURE: {
				mandatoryFeature = KeyMediaProviderFeature.SIG_KEYGEN_SUPPORTED;
				if (!mediaProvider.getFeatures().contains(mandatoryFeature)) {
					throw new CCX509InvalidKeyContainerException(
						"Носій не підтримує вироблення ключів цифрового підпису.");
				}
				break;
			}

			case KEY_AGREEMENT: {
				mandatoryFeature = KeyMediaProviderFeature.DH_KEYGEN_SUPPORTED;
				if (!mediaProvider.getFeatures().contains(mandatoryFeature)) {
					throw new CCX509InvalidKeyContainerException(
						"Носій не підтримує вироблення ключів зв'язку.");
				}
				break;
			}
			// Any key type other than SIGNATURE or KEY_AGREEMENT is refused.
			default:
				throw new CCX509InvalidKeyContainerException(
					"Носій не підтримує вироблення цього типу ключів: " + keyType);
		}

		// Проверим наличие действующего сертификата
		KeyIdentifier activeKeyId = mediaProvider.getActiveKeyId(keyType);
		// Any active key of the requested type blocks generation; the certificate's subject,
		// issuer and serial number are put into the message so the user can identify it.
		if (null != activeKeyId) {
			final CCX509Certificate cert = mediaProvider.getCertificate(activeKeyId);
			final String certInfoString = String.format("Власник: %s\nВидавець: %s\n"
					+ "Серійний номер: %s", cert.getSubjectName(),
				cert.getIssuerX500Principal().toString(), cert.getSerialNumber()
					.toString());
			throw new CCX509InvalidKeyContainerException(
				"Ключовий носій містить діючий ключ, тому не може бути використаний для "
					+ "генерації нового ключа.\n" + certInfoString);
		}

	}
	

    /**
     * @param subjectKeyMedia Ключевой носитель владельца сертификата
     * @param certRequestParams
     */
    public RequestAndCertGenHelper(KeyMediaProvider subjectKeyMedia,
            CertificateRequestParameters certRequestParams) {
        this.subjectKeyMedia = subjectKeyMedia;
        this.certRequestParams = certRequestParams;
        // The casts throw ClassCastException if the request carries a template or profile of
        // another implementation.
        this.certTemplate = (CertificateTemplateImpl) certRequestParams.getTemplate();
        this.certProfile = (CertificateTemplateImpl.ProfileDescriptor) certRequestParams
                .getProfile();
        // A new map, so later puts by this helper do not write into the map instance the request
        // returned.
        this.extensions = new LinkedHashMap<ASN1ObjectIdentifier, X509Extension>(
                certRequestParams.getExtensions());
    }

    public LinkedHashMap<ASN1ObjectIdentifier, X509Extension> getExtensions() {
        // Builds a new map on each call and leaves the internal map untouched; requireNonNull
        // throws if an OID was stored with a null value.
        LinkedHashMap<ASN1ObjectIdentifier, X509Extension> filteredExtensions = new LinkedHashMap<>();
        for (ASN1ObjectIdentifier extOid : this.extensions.keySet()) {
            if (!excludedExtensions.contains(extOid)) {
                X509Extension extValue = Objects.requireNonNull(this.extensions
                        .get(extOid));
                filteredExtensions.put(extOid, extValue);
            }
        }
        return filteredExtensions;
    }

    public SubjectPublicKeyInfo getSubjectPubKeyInfo() {
        return subjectPubKeyInfo;
    }

    public KeyIdentifier getSubjectPubKeyId() {
        return subjectPubKeyWithId.getKeyId();
    }

	public PublicKey getSubjectPubKey() {
		return subjectPubKeyWithId.getPubKey();
	}

	/**
     * Создает расширение для хранения идентификационной информации
     * секретного носителя.
     */
    public static void createScmExtension(final KeyMediaProvider keyMedia,
            Map<ASN1ObjectIdentifier, X509Extension> extensions) {
        // Static and writes into the caller's map, so the constructor's copy or any other
        // extension map can be passed in.
        final KeyMediaProviderInfo keyMediaInfo = keyMedia.get_info();
        final ScmMediaType media_type = keyMediaInfo.get_media_type();

        final String serial = keyMediaInfo.get_serial();
		final String manufacturer = keyMediaInfo.get_manufacturer();

        // The media-info extension is written only with a media type and a non-empty serial;
        // without them it is skipped, but the QC SSCD step below still runs.
        if (null != media_type && null != serial && serial.length() > 0) {
            ASN1EncodableVector v = new ASN1EncodableVector();

			// The sequence order is fixed: media type id as INTEGER, manufacturer or NULL, serial
			// as IA5String, then a library version string.
			v.add(new DERInteger(media_type.getId()));

            if (null != manufacturer) {
				v.add(DERStringFactory.getInstanceIA5orUTF8(manufacturer));
			} else {
				v.add(new DERNull());
			}

            v.add(new DERIA5String(serial));
			v.add(DERStringFactory.getInstanceIA5orUTF8(String.format("ccx509 %s", Version.getVersion())));

			DERSequence seq = new DERSequence(v);
            extensions.put(DSTUObjectIdentifiers.ext_secure_media_info,
                    new X509Extension(false, new DEROctetString(seq
                            .getDEREncoded())));
        }

		// Для активных носителей - проверим наличие QC statement id_etsi_qcs_QcSSCD
		// и добавим, если не установлен.
		//
		// Носитель не активный - не устанавливаем
		if (keyMedia.getFeatures().contains(KeyMediaProviderFeature.ACTIVE_MEDIA)) {
			// Keyed by statement id in parse order, so two statements with the same id collapse to
			// the last one.
			LinkedHashMap<DERObjectIdentifier, QCStatement> qcStatements = new LinkedHashMap<>();
			{
				X509Extension ext = extensions.get(X509Extension.qCStatements);
				if (null != ext) {
					try {
						ASN1Encodable extValue = ext.getParsedValue();
						ASN1Sequence seq = (ASN1Sequence) extValue;
						for (int index = 0; index < seq.size(); index++) {
							QCStatement qcStatement = QCStatement.getInstance(seq
								.getObjectAt(index));
							qcStatements.put(qcStatement.getStatementId(), qcStatement);
						}
					} catch (IllegalArgumentException | ClassCastException e) {
						// On a parse error the statements read so far remain; if SSCD is then
						// missing, the extension is rebuilt from only those statements.
						DebugHelper.println("createScmExtension: error parsing QCStatements: "
								+ e.getLocalizedMessage());
						DebugHelper.println(e);
					}
				}
			}

			// When SSCD is already present, the existing extension is left exactly as it was.
			if (qcStatements.containsKey(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD)) {
				// Уже есть
			} else {
				// Добавляем
				QCStatement qcStatement = new QCStatement(
					ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD);
				qcStatements.put(qcStatement.getStatementId(), qcStatement);
				ASN1EncodableVector v = new ASN1EncodableVector();
				for (Entry<DERObjectIdentifier, QCStatement> entry : qcStatements
					.entrySet()) {
					v.add(entry.getValue());
				}
				// The rebuilt extension holds every parsed statement in order, with SSCD appended
				// last, and replaces the old qCStatements entry.
				X509Extension ext = new X509Extension(false, new DEROctetString(
					new DERSequence(v)));
				extensions.put(X509Extension.qCStatements, ext);
			}
		}
    }

    /**
     * Builds the bit string from BouncyCastle flags: for example, a signature key with any TLS
     * support gives digitalSignature 128 | nonRepudiation 64 | keyEncipherment 32 = 224. A
     * key-agreement key gets only keyAgreement.
     */
    public KeyUsage generateKeyUsage(KeyType keyType) {
        int keyUsageBits = 0;
        switch (keyType) {
            case SIGNATURE:
                keyUsageBits |= KeyUsage.digitalSignature;
                keyUsageBits |= KeyUsage.nonRepudiation;
                if (certRequestParams.getTLSSupport() != TLSSupportType.NONE) {
                    keyUsageBits |= KeyUsage.keyEncipherment;
                }
                break;
            case KEY_AGREEMENT:
                keyUsageBits |= KeyUsage.keyAgreement;
                break;
            // An unsupported type throws an unchecked exception, so generateKey stops before it
            // adds anything to the map.
            default:
                throw new CCX509RuntimeException("Непідтримуваний тип ключа: "
                        + keyType);
        }
        return new KeyUsage(keyUsageBits);
    }

    /**
     *
     * @param keyType the key type
     * @param _extendedKeyUsage the _extended key usage
     * @return the extended key usage, or null if it would be empty
     */
	private ExtendedKeyUsage createExtendedKeyUsage(KeyType keyType,
		Set<KeyPurposeId> _extendedKeyUsage) {
        // The LinkedHashSet removes duplicates and keeps the order: the caller's purposes first,
        // then TLS, stamp and medium purposes.
        LinkedHashSet<KeyPurposeId> extendedKeyUsageList = new LinkedHashSet<KeyPurposeId>();
		for (KeyPurposeId keyPurpose : _extendedKeyUsage) {
			if (!excludedKeyPurposes.contains(keyPurpose)) {
				extendedKeyUsageList.add(keyPurpose);
			}
		}
        // The TLS and stamp purposes are added only for signature keys; the medium purpose below
        // applies to both key types.
        if (keyType == KeyType.SIGNATURE) {
            TLSSupportType tlsSupport = certRequestParams.getTLSSupport();
            if (tlsSupport != TLSSupportType.NONE) {
                // TLS_CLIENT_SERVER matches both checks, so clientAuth and serverAuth are both
                // added, in that order.
                if (TLSSupportType.TLS_CLIENT == tlsSupport
                        || TLSSupportType.TLS_CLIENT_SERVER == tlsSupport) {
                    extendedKeyUsageList.add(KeyPurposeId.id_kp_clientAuth);
                }
                if (TLSSupportType.TLS_SERVER == tlsSupport
                        || TLSSupportType.TLS_CLIENT_SERVER == tlsSupport) {
                    extendedKeyUsageList.add(KeyPurposeId.id_kp_serverAuth);
                }
            }

            // Добавим флаг, что это сертификат ЭП
            if (certRequestParams.isDigitalStamp()) {
                extendedKeyUsageList.add(new KeyPurposeId(
                        DSTUObjectIdentifiers.UAExtKeyUsage_Stamp.getId()));
            }

        }
		// Only AscmProvider media get a medium purpose; other providers add nothing here.
		if (subjectKeyMedia instanceof AscmProvider) {
            // Добавим идентификатор носителя
            AscmProvider ascmProv = (AscmProvider) this.subjectKeyMedia;
            ScmMediaType mediaType = ascmProv.get_media_type();
            ASN1ObjectIdentifier iitMediaOid = null;
            if (mediaType == ScmMediaType.MEDIA_AUTHOR) {
                KeyMediaProviderInfo info = ascmProv.get_info();
                // Any model string containing "338" maps to the 338 OID; every other model string
                // of this media type maps to the 337 OID.
                if (info.getModel().contains("338")) {
                    iitMediaOid = IITExtendedKeyUsage.id_avtor338;
                } else {
                    iitMediaOid = IITExtendedKeyUsage.id_avtor337;
                }
            } else if (mediaType == ScmMediaType.SIS_DIAMOND) {
                KeyMediaProviderInfo info = ascmProv.get_info();
                String model = info.getModel();
                // The checks run in order 1000, 2000, 3000, 4000 and the first match wins; a model
                // matching none leaves the OID null.
                if (model.contains("1000")) {
                    iitMediaOid = IITExtendedKeyUsage.id_sisDiamond1000;
                } else if (model.contains("2000")) {
                    iitMediaOid = IITExtendedKeyUsage.id_sisDiamond2000;
                } else if (model.contains("3000")) {
                    iitMediaOid = IITExtendedKeyUsage.id_sisDiamond3000;
                } else if (model.contains("4000")) {
                    iitMediaOid = IITExtendedKeyUsage.id_sisDiamond4000;
                }
            } else {
                iitMediaOid = IITExtendedKeyUsage
                        .scmMediaTypeToIITMediaOID(mediaType);
            }

            // An unmapped medium is only logged; the remaining purposes are still returned.
            if (null != iitMediaOid) {
                extendedKeyUsageList.add(new KeyPurposeId(iitMediaOid.getId()));
            } else {
                DebugHelper.println(String.format("createExtendedKeyUsage: "
                        + "cannot map ScmMediaType (%s) to IIT style OID.",
                        mediaType.toString()));
            }
        }

        // Null tells generateKey not to write the extension, so any extendedKeyUsage already taken
        // from the request stays in the map.
        if (extendedKeyUsageList.isEmpty()) {
            return null;
        } else {
            ExtendedKeyUsage extendedKeyUsage = new ExtendedKeyUsage(
                    new Vector(extendedKeyUsageList));
            return extendedKeyUsage;
        }
    }

    /**
	 * Генерация ключей
     *
     * @param keyType
	 * @param _extendedKeyUsage
	 * @param keyGenAlgorithm
     */
	public void generateKey(KeyType keyType, Set<KeyPurposeId> _extendedKeyUsage,
		KeyGenAlgorithm keyGenAlgorithm) throws IllegalArgumentException,
			CCX509UnsupportedAlgorithmException, CCX509KeyGenerationException {
        // The key usage extension is marked critical and is stored before generation, so it stays
        // in the map even if generation throws.
        KeyUsage keyUsage = generateKeyUsage(keyType);
        X509Extension ext = new X509Extension(true, new DEROctetString(keyUsage));
        extensions.put(X509Extension.keyUsage, ext);

		try {
			// Создадим параметры генерации ключей
			CryptoPolicy cryptoPolicy = certRequestParams.getCryptoPolicy();
			// Algorithm, key type and the request's crypto policy are all passed to the builder
			// that the medium uses.
			AsymKeyGenerationParameters keyGenParams = AsymKeyGenerationParameters
				.getBuilder().setAlgorithm(keyGenAlgorithm).setKeyType(keyType)
				.setCryptoPolicy(cryptoPolicy).build();

			// The key pair is created on the medium itself; only the public key and its identifier
			// come back.
			subjectPubKeyWithId = subjectKeyMedia.generateAsymKey(keyGenParams);

			subjectPubKeyInfo = JCEHelper.getSpkiFromPublicKey(subjectPubKeyWithId
				.getPubKey());
		} catch (CCX509InvalidFormatException e) {
			// Only format errors from building the SubjectPublicKeyInfo are wrapped; the other
			// declared exceptions propagate unchanged.
			throw new CCX509KeyGenerationException("Помилка вироблення ключа ", e);
		}

        // Добавим к расширениям subject Key Id
        ext = new X509Extension(false, new DEROctetString(new SubjectKeyIdentifier(
                subjectPubKeyWithId.getKeyId().getBytes())));
        // The identifier bytes come from the key id the medium returned, so certificate and medium
        // refer to the same key.
        extensions.put(X509Extension.subjectKeyIdentifier, ext);

		// Добавим ExtendedKeyUsage
		ExtendedKeyUsage extendedKeyUsage = createExtendedKeyUsage(keyType,
			_extendedKeyUsage);
		if (null != extendedKeyUsage) {
			ext = new X509Extension(false, new DEROctetString(extendedKeyUsage));
			extensions.put(X509Extension.extendedKeyUsage, ext);
		}

		// Добавим расширение с идентификационной информацией носителя.
        createScmExtension(this.subjectKeyMedia, this.extensions);

        // Установим тип QC (esign / eseal / web)
		generateQcType(keyUsage);
    }

	/**
     * Метод дополняет расширение свойства сертификата параметрами, значение
     * свойств которых зависит от назначения сертификата.
     */
	private final void generateQcType(KeyUsage keyUsage) {

		// Runs after createScmExtension, so it reads the qCStatements extension, including any
		// SSCD statement, that was written there.
		QcStatementsImpl qcStatements = null;
		X509Extension ext = extensions.get(X509Extension.qCStatements);
		if (null != ext) {
			qcStatements = QcStatementsImpl.parseFromExtension(ext);
		}

		// Тип уже задан (например, пользователь явно добавил) - не меняем
		QcType qct = null;
		if (null != qcStatements) {
			qct = qcStatements.getQcType();
		}

		// A QC type already present, for example one given explicitly in the request, is never
		// overwritten.
		if (null == qct) {
			// Установим в зависимости от назначения
			ASN1ObjectIdentifier qcTypeOid;
			// Priority is stamp → eseal, then any TLS support → web, then digitalSignature →
			// esign. A key-agreement key without stamp or TLS has no digitalSignature bit, so it
			// returns with no QC type.
			if (certRequestParams.isDigitalStamp()) {
				qcTypeOid = QCStatementOids.id_etsi_qct_eseal;
			} else {
				if (certRequestParams.getTLSSupport() != TLSSupportType.NONE) {
					qcTypeOid = QCStatementOids.id_etsi_qct_web;
				} else {
					if (X509CertHelper.keyUsageEnabled(keyUsage,
						KeyUsage.digitalSignature)) {
						qcTypeOid = QCStatementOids.id_etsi_qct_esign;
					} else {
						// Нельзя генерировать - нет нужных параметров
						return;
					}
				}
			}

			// Add the new QC statement
			EtsiQcsQcType qcType = new EtsiQcsQcType(qcTypeOid);
			com.lorrivel.ccx509.core.certs.qc.QcStatement qcs = new com.lorrivel.ccx509.core.certs.qc.QcStatement(
				QCStatementOids.id_etsi_qcs_QcType, qcType);
			if (null != qcStatements) {
				// An existing statement set receives the new type through addOrReplace; otherwise
				// a new set holding only the type statement is created.
				qcStatements = qcStatements.addOrReplace(qcs);
			} else {
				qcStatements = new QcStatementsImpl(qcs);
			}
			// The regenerated extension replaces the qCStatements entry in place, keeping its
			// position in the ordered map.
			ext = qcStatements.generateExtension();
			extensions.put(X509Extension.qCStatements, ext);
		}
	}
}
