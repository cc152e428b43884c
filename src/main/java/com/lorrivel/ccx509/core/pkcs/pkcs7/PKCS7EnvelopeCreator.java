/*
 * Builds a CMS enveloped-data message: the content is encrypted once with a fresh random symmetric
 * key, and that key is delivered to each recipient through Diffie-Hellman style key agreement on
 * DSTU 4145 keys. Both constructors first call encrypt. It loads the sender's active key-agreement
 * private key, builds and validates certificate paths for the sender and every recipient, and
 * picks GOST 28147 or DSTU 7624 from the digest family of the sender's signature algorithm. It
 * then fills the four instance fields that the constructors read to assemble envelopedData, so
 * encrypt must run first. Per recipient, createRecipientInfo chooses a static or ephemeral
 * originator key, and createRecipientEncryptedKey derives a key-encryption key and wraps the
 * content key.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.DSTU4145Core.DSTUKeyPairGenerator;
import com.lorrivel.DSTU4145Core.DSTUPoint;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509CipherException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.CryptoOids;
import com.lorrivel.ccx509.core.crypto.DSTUSecureRandom;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.crypto.agreement.DHKeyAgreementFactory;
import com.lorrivel.ccx509.core.crypto.agreement.DSTUDHKeyAgreement;
import com.lorrivel.ccx509.core.crypto.agreement.ECDHParameters;
import com.lorrivel.ccx509.core.crypto.ciphers.Dstu7624KeyGenerator;
import com.lorrivel.ccx509.core.crypto.ciphers.Dstu7624Pkcs7Wrap;
import com.lorrivel.ccx509.core.crypto.ciphers.Dstu7624SecretKey;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmIdentifier;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmParameterSpecOld;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmParameters;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147StreamProcessor;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147Wrap;
import com.lorrivel.ccx509.core.crypto.ciphers.IOStreamCipherProcessor;
import com.lorrivel.ccx509.core.crypto.ciphers.IVAlgorithmParameters;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.PrivateKeyWithId;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilder;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidator;
import com.lorrivel.ccx509.core.utils.Pair;
import com.lorrivel.ccx509.core.utils.SigHelper;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147KeyGenerator;
import com.ixrodor.security.G28147Sblock;
import com.ixrodor.security.SecretKeyEx;
import com.ixrodor.util.PLYUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.cms.EncryptedContentInfo;
import ply.bouncycastle.asn1.cms.EnvelopedData;
import ply.bouncycastle.asn1.cms.KeyAgreeRecipientIdentifier;
import ply.bouncycastle.asn1.cms.KeyAgreeRecipientInfo;
import ply.bouncycastle.asn1.cms.OriginatorIdentifierOrKey;
import ply.bouncycastle.asn1.cms.OriginatorInfo;
import ply.bouncycastle.asn1.cms.OriginatorPublicKey;
import ply.bouncycastle.asn1.cms.RecipientEncryptedKey;
import ply.bouncycastle.asn1.cms.RecipientInfo;
import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.ua.UAObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class PKCS7EnvelopeCreator {

    /**
     * When true, the constructors and helpers print the plaintext, ciphertext, recipient public
     * key coordinates, content key, derived KEK and wrapped key in hex to debugOut; static, so it
     * affects every instance at once.
     */
    public static boolean enableDebugOutput = false;
    /**
     * Receives every debug line; static and shared by all instances.
     */
    public static PrintStream debugOut = System.out;
    /**
     * Constant false, so both validate calls in encrypt run, for the sender path and for each
     * recipient path.
     */
    private static final boolean omitCertificateVerification = false;
    /**
     * Read by both createRecipientInfo overloads: when true, an ephemeral originator key pair is
     * generated even if sender and recipient curve parameters match; changed only through
     * setForceEphemeral and shared by all instances.
     */
    private static boolean forceDynamicKeyAgreement = false;
    /**
     * Picks the cofactor variant of the single-pass DH scheme identifier instead of the standard
     * one, in both createRecipientInfo overloads.
     */
    public static boolean useCofactorMode = true;

    /**
     * Set by encrypt; null unless certificates are embedded.
     */
    private OriginatorInfo originatorInfo;
    /**
     * Set by encrypt to GOST 28147 CFB with S-box and 8-byte IV, or to DSTU 7624 CFB with a
     * 32-byte IV; also passed to encryptData to drive the content cipher.
     */
    private AlgorithmIdentifier contentEncryptionAlgId;
    /**
     * One KeyAgreeRecipientInfo per recipient certificate, built by encrypt.
     */
    private ASN1Set recipientInfos;
    /**
     * Reset to null by encrypt and never set otherwise, so the enveloped data carries no
     * unprotected attributes.
     */
    private ASN1Set unprotectedAttributes;
    /**
     * Built at the end of each constructor from the fields above; getEncoded wraps it.
     */
    private EnvelopedData envelopedData;

    /**
     * Global switch for the ephemeral-key choice; it applies to envelopes created afterwards by
     * any instance.
     */
    public static void setForceEphemeral(boolean forceDynamic) {
        forceDynamicKeyAgreement = forceDynamic;
    }

    /**
     * Encrypts a byte array in memory and embeds the ciphertext in the structure. A null content
     * type means plain data. For signedData, plainData is parsed as a ContentInfo, and its own
     * content type and the DER encoding of its content replace both arguments before encryption.
     * Any type other than data or signedData is rejected with IllegalArgumentException before any
     * key is touched.
     */
    public PKCS7EnvelopeCreator(DERObjectIdentifier encryptedContentType,
                                byte[] plainData,
                                X509Manager x509Mgr,
                      Collection<? extends CCX509Certificate> recipientCerts,
                      boolean embedCertificates,
                      boolean embedCACertificates)
            throws CCX509CertificateLoadException,
                   CCX509CertificateNotValidException,
                   CCX509CipherException,
                   CCX509Exception, IllegalArgumentException {
        if (null == encryptedContentType) { encryptedContentType = CMSObjectIdentifiers.data; }

        if (encryptedContentType.equals(PKCSObjectIdentifiers.signedData)) {
            ByteArrayInputStream bis = new ByteArrayInputStream(plainData);
            // A parse failure or a malformed ContentInfo is reported as IllegalArgumentException
            // with the cause kept.
            try (ASN1InputStream ais = new ASN1InputStream(bis)) {
                DERObject obj = ais.readObject();
                ContentInfo ci = ContentInfo.getInstance(obj);
                encryptedContentType = ci.getContentType();
                DEREncodable content = ci.getContent();
                // From here the encrypted bytes are the inner content's DER encoding, not the
                // ContentInfo wrapper that was passed in.
                plainData = content.getDERObject().getDEREncoded();
            } catch (IOException | IllegalArgumentException e) {
                throw new IllegalArgumentException("Помилка у форматі підписаних даних.", e);
            }
        } else if (!encryptedContentType.equals(CMSObjectIdentifiers.data)){
            throw new IllegalArgumentException("Непідтримуваний тип даних: " + encryptedContentType);
        }

        // In-memory streams let the shared encrypt routine, written for streams, serve this
        // byte-array constructor.
        ByteArrayInputStream bis = new ByteArrayInputStream(plainData);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            if (enableDebugOutput) {
                debugOut.println("Plain text:\t\t" + DSTUUtils.toHex(plainData, " "));
            }
            // Besides writing ciphertext to bos, this call sets contentEncryptionAlgId,
            // recipientInfos, originatorInfo and unprotectedAttributes, which the lines below
            // read.
            encrypt(encryptedContentType,
                    bis,
                    bos,
                    x509Mgr,
                    recipientCerts,
                    embedCertificates,
                    embedCACertificates
            );
            if (enableDebugOutput) {
                debugOut.println("Cipher text:\t\t" + DSTUUtils.toHex(bos.toByteArray(), " "));
            }
        } catch (IOException e) {
            // Byte-array streams are not expected to fail, so an IOException here is wrapped in
            // the library's runtime exception instead of being declared.
            throw new CCX509RuntimeException("Неочікувана помилка при створенні " +
                    "зашифрованого документа.", e);
        }

        // The ciphertext is embedded as an octet string, so the encoded result is self-contained.
        EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(
                encryptedContentType,
                contentEncryptionAlgId,
                new DEROctetString(bos.toByteArray())
        );

        envelopedData = new EnvelopedData(
                originatorInfo,
                recipientInfos,
                encryptedContentInfo,
                unprotectedAttributes
        );
    }

    /**
     * Streaming variant: the content type is always data, the ciphertext goes straight to the
     * caller's output stream, and IOExceptions propagate. The stream is not closed here.
     */
    public PKCS7EnvelopeCreator(InputStream plainContentInputStream,
                                OutputStream encryptedContentOutputStream,
                      X509Manager x509Mgr,
                      Collection<? extends CCX509Certificate> recipientCerts,
                      boolean embedCertificates,
                      boolean embedCACertificates)
            throws CCX509CertificateLoadException,
            CCX509CertificateNotValidException,
            CCX509CipherException,
            CCX509Exception, IllegalArgumentException, IOException
    {
        ASN1ObjectIdentifier encryptedContentType = CMSObjectIdentifiers.data;
        encrypt(encryptedContentType,
                plainContentInputStream,
                encryptedContentOutputStream,
                x509Mgr,
                recipientCerts,
                embedCertificates,
                embedCACertificates
        );
        // Null content leaves encryptedContent absent; the ciphertext exists only in the caller's
        // stream and must be kept alongside the encoded structure.
        EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(
                encryptedContentType,
                contentEncryptionAlgId,
                null
        );

        envelopedData = new EnvelopedData(
                originatorInfo,
                recipientInfos,
                encryptedContentInfo,
                unprotectedAttributes
        );
    }

    /**
     * Wraps envelopedData in a ContentInfo of type envelopedData and DER-encodes it anew on each
     * call.
     */
    public byte[] getEncoded() {
        ContentInfo contentInfo = new ContentInfo(
                CMSObjectIdentifiers.envelopedData,
                envelopedData
        );
        return contentInfo.getDEREncoded();
    }

    /**
     * Does all key handling and content encryption and sets the instance fields the constructors
     * read. Order: check recipients, load the sender key, validate the sender path, choose the
     * cipher and make the content key and parameters, build one recipient info per certificate,
     * set originatorInfo, and only then encrypt the content.
     */
    private void encrypt(DERObjectIdentifier encryptedContentType,
                         InputStream plainDataStream,
                         OutputStream encryptedDataStream,
                         X509Manager x509Mgr,
                         Collection<? extends CCX509Certificate> recipientCerts,
                         boolean embed_certificates,
                         boolean embedCACertificates)
            throws CCX509CertificateLoadException,
            CCX509CertificateNotValidException,
            CCX509CipherException,
            CCX509Exception,
            IllegalArgumentException, IOException {

        CryptoConfig cryptoConfig = x509Mgr.getConfig().getCryptoConfig();

        // An empty recipient collection fails before any key media access or path building.
        if (recipientCerts.isEmpty()) {
            throw new IllegalArgumentException("Пустий список отримувачів не дозволяється.");
        }

        unprotectedAttributes = null;

        KeyMediaProvider keyMgr = x509Mgr.getKeyMedia();

        PrivateKeyWithId privateKey = null;
        // A missing active key id and a missing private key for that id both end in
        // CCX509NoActiveKeyException.
        KeyIdentifier privateKeyId = keyMgr.getActiveKeyId(KeyType.KEY_AGREEMENT);

        if (null != privateKeyId) {
            privateKey = keyMgr.getPrivateKey(privateKeyId);
        }

        if (null == privateKey) {
            throw new CCX509NoActiveKeyException("Відсутній діючий ключ шифрування.");
        }


        // Finds the sender's certificate from the private key id with key-usage setting 4; the
        // same filter is used for each recipient below.
        CertificateSelector selector = new CertificateSelector(privateKeyId);
        selector.setKeyUsage(new int[]{4});
        CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
        CertificationPath originCertPath = pathBuilder.buildPath(selector);
        CCX509Certificate originCert = originCertPath.getUserCert();

        // One timestamp serves the sender and every recipient validation, so all paths are checked
        // at the same instant.
        Date today = new Date();
        CertificationPathValidator.ValidFor op = CertificationPathValidator.ValidFor.KEY_AGREEMENT;
        CertificationPathValidator pathValidator = x509Mgr.getCertPathValidator(op);

        if (!omitCertificateVerification) {
            pathValidator.validate(
                    op,
                    originCertPath,
                    today);
        }

        // Only the right-hand part, a digest algorithm identifier, is used; its family decides the
        // content cipher.
        Pair<ASN1ObjectIdentifier, AlgorithmIdentifier> sigAlgPair =
                SigHelper.selectSigAlgorithm(cryptoConfig, originCert, null);

        // Визначимо параметри створюваного ключа шифрування
        AlgorithmIdentifier originCertDigestAlgId = sigAlgPair.getRight();

        CryptoAlgsConfig.DigestAlgDescriptor digestAlgDesc =
                CryptoAlgsConfig.getDigestDescriptor(originCertDigestAlgId.getAlgorithm());

        boolean useKalynaAlg;

        // Decision: GOST34311 gives DSTU 7624 only if the config prefers it, else GOST 28147;
        // DSTU7564 always gives DSTU 7624; any other family raises
        // CCX509UnsupportedAlgorithmException.
        if (digestAlgDesc.getAlgFamilyName().equals("GOST34311")) {
            if (cryptoConfig.getPreferKalynaEncryption()) {
                useKalynaAlg = true;
            } else useKalynaAlg = false;
        } else if (digestAlgDesc.getAlgFamilyName().equals("DSTU7564")) {
            useKalynaAlg = true;
        } else {
            throw new CCX509UnsupportedAlgorithmException(String.format(
                    "Неможливо визначити алгоритм шифрування з сертифікату."));
        }

        SecretKeyEx content_encryption_key;

        if (!useKalynaAlg) {
            // The S-box comes from the sender's own public key parameters and is recorded in the
            // algorithm identifier, so the receiving side can use the same box.
            G28147Sblock sbox = originCert.getCertificate().getDSTUPublicKey()
                    .getParams().getSblock();

            DSTUSecureRandom rnd = new DSTUSecureRandom();
            G28147KeyGenerator key_gen = new G28147KeyGenerator(rnd);
            content_encryption_key = key_gen.generate();

            // An 8-byte IV, the GOST 28147 block size, drawn from the same random source as the
            // key.
            byte[] iv = new byte[8];
            rnd.nextBytes(iv);
            contentEncryptionAlgId = new Gost28147AlgorithmIdentifier(CryptoOids.id_gost28147_cfb,
                    new Gost28147AlgorithmParameters(new Gost28147AlgorithmParameterSpecOld(sbox, iv)));

        } else {

            ASN1ObjectIdentifier encryptionAlgOid = UAObjectIdentifiers.dstu7624cfb_256;

            DSTUSecureRandom rnd = new DSTUSecureRandom();
            // A 32-byte IV for the DSTU 7624 CFB identifier, drawn before the key from the same
            // random source.
            byte[] iv = new byte[32];
            rnd.nextBytes(iv);

            Dstu7624KeyGenerator secretKeyGen = new Dstu7624KeyGenerator(rnd);
            // The key generator is given the cipher OID, so the key matches the chosen variant.
            content_encryption_key = secretKeyGen.generate(encryptionAlgOid);
            contentEncryptionAlgId = new AlgorithmIdentifier(encryptionAlgOid,
                    new IVAlgorithmParameters(iv));

        }


        ASN1EncodableVector recipientInfoVector = new ASN1EncodableVector();
        // Every recipient must pass path building, validation and key wrapping; the first failure
        // aborts the whole envelope.
        for (CCX509Certificate recipientCert : recipientCerts) {

            if (enableDebugOutput) {
                PublicKey recipientPublicKey = recipientCert.getPublicKey();
                if (recipientPublicKey instanceof DSTUPublicKey) {
                    DSTUPublicKey pubKey = (DSTUPublicKey) recipientCert.getPublicKey();
                    DSTUPoint pubKeyPoint = pubKey.getPublicKey(false);
                    debugOut.println("Recipient public key X:\t" +
                            DSTUUtils.toHex(PLYUtils.BigIntegerToBigBytes(pubKeyPoint.getX())));
                    debugOut.println("Recipient public key Y:\t" +
                            DSTUUtils.toHex(PLYUtils.BigIntegerToBigBytes(pubKeyPoint.getY())));
                }
            }

            // The recipient path is found from the certificate's subject key id, not by using the
            // certificate object directly, then validated for key agreement.
            selector = new CertificateSelector(recipientCert.getSubjectKeyId());
            selector.setKeyUsage(new int[]{4});
            CertificationPath recipientCertPath = pathBuilder.buildPath(selector);
            CertificationPathValidator.ValidFor recipientOp = CertificationPathValidator.ValidFor.KEY_AGREEMENT;
            CertificationPathValidator recipientPathValidator = x509Mgr.getCertPathValidator(recipientOp);

            if (!omitCertificateVerification) {
                recipientPathValidator.validate(
                        recipientOp,
                        recipientCertPath,
                        today);
            }

            KeyAgreeRecipientInfo recipientInfo;
            try {
                // The cast matches the branch that created the key, and the key's static type
                // selects the overload with the matching scheme and wrap algorithm.
                if (useKalynaAlg) {
                    recipientInfo = createRecipientInfo(
                            keyMgr,
                            privateKey,
                            originCert,
                            recipientCert,
                            (Dstu7624SecretKey)content_encryption_key
                    );
                } else {
                    recipientInfo = createRecipientInfo(
                            keyMgr,
                            privateKey,
                            originCert,
                            recipientCert,
                            (G28147Key)content_encryption_key
                    );
                }

                recipientInfoVector.add(new RecipientInfo(recipientInfo));
            } catch (InvalidKeyException | CCX509UnsupportedAlgorithmException e) {
                throw new CCX509CipherException("Помилка зашифрування: " + e.getLocalizedMessage(), e);
            }
        }
        recipientInfos = new DERSet(recipientInfoVector);

        ASN1EncodableVector originatorCertificates = new ASN1EncodableVector();
        // With both flags, the CA chain is added and then the user certificate; with only the
        // first flag, just the sender certificate; otherwise no originator info.
        if (embed_certificates) {
            if (embedCACertificates) {
                List<? extends CCX509Certificate> originCertList = originCertPath.getCACertList();
                for (CCX509Certificate cert : originCertList) {
                    originatorCertificates.add(cert);
                }
                originatorCertificates.add(originCertPath.getUserCert());
            } else {
                originatorCertificates.add(originCert.getCertificate());
            }

            // Whenever embedding is on, at least one certificate has been added, so this set is
            // non-null; the CRL set is always null.
            DERSet originatorCertificateSet = originatorCertificates.size() > 0 ?
                    new DERSet(originatorCertificates) : null;
            DERSet originatorCrlSet = null;

            if ((null == originatorCertificateSet) && (null == originatorCrlSet)) {
                originatorInfo = null;
            } else {
                originatorInfo = new OriginatorInfo(originatorCertificateSet, originatorCrlSet);
            }
        } else {
            originatorInfo = null;
        }

        if (enableDebugOutput) {
            debugOut.println("Content encryption key:\t" +
                    DSTUUtils.toHex(content_encryption_key.getKeyBytes()));
        }

        // Content is encrypted last, after every recipient info succeeded, so a failing recipient
        // stops before any ciphertext reaches the output stream.
        encryptData(plainDataStream, encryptedDataStream, contentEncryptionAlgId, content_encryption_key);
    }


    /**
     * Dispatches on the key's runtime type: GOST 28147 keys go to the GOST stream processor, which
     * needs a Gost28147AlgorithmIdentifier as set in encrypt, and DSTU 7624 keys go to the generic
     * stream processor. Any other key raises CCX509UnsupportedAlgorithmException. The processor's
     * long result is returned; encrypt ignores it.
     */
    private static long encryptData(InputStream plainDataStream,
                                    OutputStream encrtyptedDataStream,
                                    AlgorithmIdentifier algId,
                                    SecretKeyEx key)
            throws IOException, CCX509UnsupportedAlgorithmException {
        if (key instanceof G28147Key) {
            Gost28147AlgorithmIdentifier gostAlgId = (Gost28147AlgorithmIdentifier) algId;
            G28147Key gostKey = (G28147Key)key;
           return Gost28147StreamProcessor.cryptData(true,
                                                     plainDataStream,
                                                     encrtyptedDataStream,
                                                     gostAlgId,
                                                     gostKey
            );
        } else if (key instanceof Dstu7624SecretKey) {
            return IOStreamCipherProcessor.cryptData(true,
                                                     plainDataStream,
                                                     encrtyptedDataStream,
                                                     algId,
                                                     key
            );
        } else {
            throw new CCX509UnsupportedAlgorithmException(String.format(
                    "Непідтримуваний алгоритм шифрування: %s.", algId.getAlgorithm()
            ));
        }
    }

    /**
     * Wraps a GOST 28147 content key for one recipient. The outer OID of keyEncryptionAlgId
     * selects the DH scheme through the factory, and its parameters carry the wrap algorithm
     * identifier. The KEK is derived from the sender private key, the recipient public key, the
     * wrap OID and the ukm, then used with the recipient's S-box to wrap the content key bytes.
     */
    private static RecipientEncryptedKey createRecipientEncryptedKey(KeyMediaProvider keyMedia,
                                                                     PrivateKey senderPrivateKey,
                                                                     CCX509Certificate recipientCert,
                                                                     G28147Key secretKey,
                                                                     AlgorithmIdentifier keyEncryptionAlgId,
                                                                     byte[] ukm)
            throws InvalidKeyException,
            CCX509UnsupportedAlgorithmException
    {
        Gost28147AlgorithmIdentifier wrapAlgId =
                Gost28147AlgorithmIdentifier.getInstance(keyEncryptionAlgId.getParameters());
        ASN1ObjectIdentifier wrapAlgOid = wrapAlgId.getAlgorithm();

        DSTUDHKeyAgreement protocol =
                DHKeyAgreementFactory.getInstance(
                        keyEncryptionAlgId.getAlgorithm(), keyMedia, senderPrivateKey);
        // The agreement object is initialised with the same private key given to the factory,
        // which may be the static sender key or an ephemeral one.
        protocol.init(senderPrivateKey);

        PublicKey recipientPubKey = recipientCert.getCertificate().getPublicKey();
        // The factory result is cast to a GOST key, relying on the wrap OID having requested one.
        G28147Key kek = (G28147Key)protocol.generate_secret_key(recipientPubKey, wrapAlgOid, ukm);

        byte[] secretKeyBytes = secretKey.getKeyBytes();

        SubjectPublicKeyInfo recpPubKeyInfo = JCEHelper.getSpkiFromPublicKey(recipientPubKey);

        DSTU4145AlgorithmIdentifier recpPubKeyAlgId =
                DSTU4145AlgorithmIdentifier.getInstance(recpPubKeyInfo.getAlgorithmId());

        // The S-box is read from the recipient's public key parameters; when none is present, a
        // default G28147Sblock is used.
        G28147Sblock sbox = recpPubKeyAlgId.get_parameters().getSblock();
        if (null == sbox) {
            sbox = new G28147Sblock();
        }

        byte[] encryptedKey = Gost28147Wrap.wrap(secretKeyBytes, kek, sbox);

        if (enableDebugOutput) {
            debugOut.println("Shared secret key (KEK):\t" + DSTUUtils.toHex(kek.getKeyBytes()));
            debugOut.println("Wrapped key:\t\t" + DSTUUtils.toHex(encryptedKey));
        }

        // The recipient is identified by the certificate's issuer and serial number, not by a key
        // identifier.
        KeyAgreeRecipientIdentifier recipientKeyId
                = new KeyAgreeRecipientIdentifier(recipientCert.get_issuer_and_serial_number());

        return new RecipientEncryptedKey(
                recipientKeyId, new DEROctetString(encryptedKey));
    }

    /**
     * DSTU 7624 counterpart of the method above, with the same scheme selection, KEK derivation
     * and recipient identifier; the content key is wrapped with the DSTU 7624 PKCS#7 wrap, and no
     * S-box is involved.
     */
    private static RecipientEncryptedKey createRecipientEncryptedKey(KeyMediaProvider keyMedia,
                                                                     PrivateKey senderPrivateKey,
                                                                     CCX509Certificate recipientCert,
                                                                     Dstu7624SecretKey secretKey,
                                                                     AlgorithmIdentifier keyEncryptionAlgId,
                                                                     byte[] ukm)
            throws InvalidKeyException,
            CCX509UnsupportedAlgorithmException, CCX509CipherException
    {

        // Here the nested wrap identifier is a plain AlgorithmIdentifier, matching what the DSTU
        // 7624 createRecipientInfo builds.
        AlgorithmIdentifier wrapAlgId =
                AlgorithmIdentifier.getInstance(keyEncryptionAlgId.getParameters());
        ASN1ObjectIdentifier wrapAlgOid = wrapAlgId.getAlgorithm();

        DSTUDHKeyAgreement protocol =
                DHKeyAgreementFactory.getInstance(
                        keyEncryptionAlgId.getAlgorithm(), keyMedia, senderPrivateKey);
        protocol.init(senderPrivateKey);

        PublicKey recipientPubKey = recipientCert.getCertificate().getPublicKey();
        Dstu7624SecretKey kek =
                (Dstu7624SecretKey)protocol.generate_secret_key(recipientPubKey, wrapAlgOid, ukm);
        byte[] encryptedKey = Dstu7624Pkcs7Wrap.wrap(secretKey, kek);

        if (enableDebugOutput) {
            debugOut.println("Shared secret key (KEK):\t" + DSTUUtils.toHex(kek.getKeyBytes()));
            debugOut.println("Wrapped key:\t\t" + DSTUUtils.toHex(encryptedKey));
        }

        KeyAgreeRecipientIdentifier recipientKeyId
                = new KeyAgreeRecipientIdentifier(recipientCert.get_issuer_and_serial_number());

        return new RecipientEncryptedKey(
                recipientKeyId, new DEROctetString(encryptedKey));
    }

    /**
     * Builds one key-agreement recipient info for a GOST 28147 content key. A fresh 64-byte ukm
     * and a scheme identifier nesting the GOST wrap are made per recipient. An ephemeral
     * originator key is used when forced or when the curve parameters differ; otherwise the
     * sender's certificate key is used. The wrapped key, ukm, scheme and originator field are then
     * combined.
     */
    private static KeyAgreeRecipientInfo createRecipientInfo(KeyMediaProvider keyMedia,
                                                             PrivateKeyWithId originPriKeyWithId,
                                                             CCX509Certificate originCert,
                                                             CCX509Certificate recipientCert,
                                                             G28147Key contentEncryptionKey)
            throws InvalidKeyException,
            CCX509UnsupportedAlgorithmException
    {
        DSTUSecureRandom rnd = new DSTUSecureRandom();
        PublicKey originPubKey = null;
        PrivateKey originPriKey = originPriKeyWithId.getPrivateKey();

        // Generate user keying material (ukm)
        byte[] ukm = new byte[64];
        // A new ukm per recipient means each KEK differs even when the same static key pair is
        // used.
        rnd.nextBytes(ukm);

        ASN1ObjectIdentifier schemeOID = useCofactorMode ?
                DSTUObjectIdentifiers.id_dhSinglePass_cofactorDH_gost34311kdf_scheme :
                DSTUObjectIdentifiers.id_dhSinglePass_stdDH_gost34311kdf_scheme;

        // The outer OID names the DH and KDF scheme; its parameter is the wrap algorithm
        // identifier, with null parameters, that createRecipientEncryptedKey unpacks.
        AlgorithmIdentifier keyEncryptionAlgorithm =
                new AlgorithmIdentifier(schemeOID,
                        new Gost28147AlgorithmIdentifier(
                                DSTUObjectIdentifiers.gost28147_wrap, null
                        )
                );

        OriginatorIdentifierOrKey origin = null;
        AlgorithmIdentifier originKeyAlgId = originCert.getSubjectPublicKeyInfo().getAlgorithmId();
        AlgorithmIdentifier recipientKeyAlgId = recipientCert.getSubjectPublicKeyInfo().getAlgorithmId();

        // Curve parameters are compared from both certificates' public key algorithm identifiers.
        ECDHParameters originParams = ECDHParameters.getInstance(originKeyAlgId);
        ECDHParameters recipientParams = ECDHParameters.getInstance(recipientKeyAlgId);
        boolean paramsAreEqual = originParams.equals(recipientParams);

        // True when forceDynamicKeyAgreement is true or the parameters differ. Example: same curve
        // with the flag false gives static agreement, while a different recipient curve gives an
        // ephemeral key even with the flag false.
        if (!(false == forceDynamicKeyAgreement) || !paramsAreEqual) {

            DSTU4145AlgorithmIdentifier recpPubKeyAlgId =
                    DSTU4145AlgorithmIdentifier.getInstance(recipientKeyAlgId);
            DSTUKeyPairGenerator gen = new DSTUKeyPairGenerator(rnd);
            // The ephemeral pair is generated on the recipient's parameters, so agreement works
            // even when the sender's own curve differs.
            KeyPair dynamicKeyPair = gen.generate(recpPubKeyAlgId.get_parameters());
            originPriKey = dynamicKeyPair.getPrivate();
            originPubKey = dynamicKeyPair.getPublic();

            byte[] originPubKeyBytes = originPubKey.getEncoded();
            // The encoded public key bytes are reversed in place before packing, matching the
            // little-endian algorithm identifier used below.
            PLYUtils.reverse_array(originPubKeyBytes, 0, originPubKeyBytes.length);

            AlgorithmIdentifier originPubKeyAlgId = new AlgorithmIdentifier(DSTUObjectIdentifiers.dstu4145_pb_le,
                    DERNull.INSTANCE);

            // The key field holds the DER encoding of an octet string wrapping the reversed bytes,
            // not the raw bytes.
            OriginatorPublicKey originatorPublicKey = new OriginatorPublicKey(originPubKeyAlgId,
                    new DEROctetString(originPubKeyBytes).getDEREncoded());
            origin = new OriginatorIdentifierOrKey(originatorPublicKey);
        } else {
            // Static case: the sender's certificate is referenced by issuer and serial, and the
            // long-term private key from the key media stays in originPriKey.
            originPubKey = originCert.getCertificate().getPublicKey();
            origin = new OriginatorIdentifierOrKey(originCert.get_issuer_and_serial_number());
        }

        // originPriKey is the ephemeral private key or the static one, depending on the branch
        // above.
        RecipientEncryptedKey recipientEncryptedKey =
                createRecipientEncryptedKey(keyMedia,
                        originPriKey,
                        recipientCert,
                        contentEncryptionKey,
                        keyEncryptionAlgorithm,
                        ukm
                );

        // Exactly one recipient encrypted key is placed in each recipient info, and the same ukm
        // travels with it so the receiver can derive the same KEK.
        KeyAgreeRecipientInfo kari = new KeyAgreeRecipientInfo(
                origin,
                new DEROctetString(ukm),
                keyEncryptionAlgorithm,
                new DERSequence(recipientEncryptedKey));
        return kari;
    }

    /**
     * DSTU 7624 counterpart of the method above: same ukm, originator choice and encoding steps,
     * but it uses the DSTU 7564 KDF scheme identifiers and nests the DSTU 7624 wrap identifier.
     */
    private static KeyAgreeRecipientInfo createRecipientInfo(KeyMediaProvider keyMedia,
                                                             PrivateKeyWithId originPriKeyWithId,
                                                             CCX509Certificate originCert,
                                                             CCX509Certificate recipientCert,
                                                             Dstu7624SecretKey contentEncryptionKey)
            throws InvalidKeyException,
            CCX509UnsupportedAlgorithmException, CCX509CipherException
    {
        DSTUSecureRandom rnd = new DSTUSecureRandom();
        PublicKey originPubKey = null;
        PrivateKey originPriKey = originPriKeyWithId.getPrivateKey();

        // Generate user keying material (ukm)
        byte[] ukm = new byte[64];

        rnd.nextBytes(ukm);

        ASN1ObjectIdentifier schemeOID = useCofactorMode ?
                DSTUObjectIdentifiers.id_dhSinglePass_cofactorDH_Dstu7564kdf_scheme :
                DSTUObjectIdentifiers.id_dhSinglePass_stdDH_Dstu7564kdf_scheme;

        AlgorithmIdentifier keyEncryptionAlgorithm
                = new AlgorithmIdentifier(schemeOID, new AlgorithmIdentifier(CryptoOids.id_dstu7624_wrap, null));

        OriginatorIdentifierOrKey origin = null;

       AlgorithmIdentifier originKeyAlgId = originCert.getSubjectPublicKeyInfo().getAlgorithmId();
       AlgorithmIdentifier recipientKeyAlgId = recipientCert.getSubjectPublicKeyInfo().getAlgorithmId();

        ECDHParameters originParams = ECDHParameters.getInstance(originKeyAlgId);
        ECDHParameters recipientParams = ECDHParameters.getInstance(recipientKeyAlgId);
        boolean paramsAreEqual = originParams.equals(recipientParams);

        // Same rule as the GOST variant: ephemeral when forced or when the curve parameters
        // differ, static otherwise.
        if (!(false == forceDynamicKeyAgreement) || !paramsAreEqual) {
            DSTU4145AlgorithmIdentifier recpPubKeyAlgId =
                    DSTU4145AlgorithmIdentifier.getInstance(recipientKeyAlgId);
            DSTUKeyPairGenerator gen = new DSTUKeyPairGenerator(rnd);
            KeyPair dynamicKeyPair = gen.generate(recpPubKeyAlgId.get_parameters());
            originPriKey = dynamicKeyPair.getPrivate();
            originPubKey = dynamicKeyPair.getPublic();

            // As in the GOST variant, the encoded ephemeral public key is reversed in place and
            // wrapped as a DER octet string under the little-endian identifier.
            byte[] originPubKeyBytes = originPubKey.getEncoded();
            PLYUtils.reverse_array(originPubKeyBytes, 0, originPubKeyBytes.length);

            AlgorithmIdentifier originPubKeyAlgId = new AlgorithmIdentifier(DSTUObjectIdentifiers.dstu4145_pb_le,
                    DERNull.INSTANCE);

            OriginatorPublicKey originatorPublicKey = new OriginatorPublicKey(originPubKeyAlgId,
                    new DEROctetString(originPubKeyBytes).getDEREncoded());

            origin = new OriginatorIdentifierOrKey(originatorPublicKey);
        } else {
            originPubKey = originCert.getCertificate().getPublicKey();
            origin = new OriginatorIdentifierOrKey(originCert.get_issuer_and_serial_number());
        }

        // The DSTU 7624 overload is chosen by the content key's static type.
        RecipientEncryptedKey recipientEncryptedKey =
                createRecipientEncryptedKey(keyMedia,
                        originPriKey,
                        recipientCert,
                        contentEncryptionKey,
                        keyEncryptionAlgorithm,
                        ukm
                );

        KeyAgreeRecipientInfo kari = new KeyAgreeRecipientInfo(
                origin,
                new DEROctetString(ukm),
                keyEncryptionAlgorithm,
                new DERSequence(recipientEncryptedKey));
        return kari;
    }

}
