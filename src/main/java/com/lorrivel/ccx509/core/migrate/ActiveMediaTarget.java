/*
 * Imports a private key, its public key and its certificate into a PKCS#11 active media through
 * wrapped transfer. setUp connects the media through the superclass and generates a session KEK on
 * the token, keeping its handle in kekHandle. importKey has the token encrypt the key material
 * with that KEK, then unwrap it into key objects carrying the converter's attributes, so it needs
 * the KEK that setUp created. tearDown destroys the KEK before the superclass releases the media.
 */
package com.lorrivel.ccx509.core.migrate;

import com.ixrodor.util.PLYUtils;
import com.lorrivel.ccx509.CCX509ActiveMediaIO;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.CCX509KeyMigrationException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.ctx.PrivateKeyWithId;
import com.lorrivel.ccx509.core.pkcs.DSTU4145PrivateKeyInfo;
import com.lorrivel.ccx509.core.pkcs.PrivateKeyInfo;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

import ua.lorrivel.scm.ScmHelper;
import ua.lorrivel.scm.ScmMediaInfo;
import ua.lorrivel.scm.ScmMediaType;
import ua.lorrivel.scm.ScmPKCS11Session;

/**
 * Настройка для импорта в любой активный носитель (контроллер карт).
 *
 */
public class ActiveMediaTarget extends TargetMedia {

    /**
     * Zero means no KEK exists, matching the PKCS#11 invalid-handle value. tearDown uses this to
     * decide whether to destroy anything.
     */
    private long kekHandle; // идентификатор на целевом объекте для ключа KEK

    @Override
    public void setUp(CCX509ActiveMediaIO io, boolean eraseMedia)
            throws CCX509KeyMigrationException, CCX509InvalidPasswordException
    {
        // Подключить контроллер карт, если нужно - очистить
        super.setUp(io, eraseMedia);

        ScmPKCS11Session session = io.get_session();

        PKCS11 p11 = session.get_p11();
        long sessionHandle = session.get_session_handle();

        // Создать ключ KEK для защищенного импорта ключей
        List<CK_ATTRIBUTE> tempAttrList = new ArrayList<CK_ATTRIBUTE>();

        // The KEK is a secret key whose type and length come from wrapInfo. It is allowed to
        // encrypt, decrypt, wrap and unwrap; importKey uses it for encrypt and unwrap.
        tempAttrList.add(ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_SECRET_KEY));
        tempAttrList.add(ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, this.wrapInfo.kekType));
        tempAttrList.add(ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_VALUE_LEN, this.wrapInfo.kekLength));
        tempAttrList.add(ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_ENCRYPT, true));
        tempAttrList.add(ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_DECRYPT, true));
        tempAttrList.add(ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_UNWRAP, true));
        tempAttrList.add(ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_WRAP, true));
        CK_ATTRIBUTE[] kekArrAttr = tempAttrList.toArray(new CK_ATTRIBUTE[tempAttrList.size()]);

        // Mech for KEK
        CK_MECHANISM kekMech = new CK_MECHANISM();
        // The generation mechanism also comes from wrapInfo, and its name appears in the error
        // message if generation fails.
        kekMech.mechanism = this.wrapInfo.kekGenMechanism;

        // generate kek
        kekHandle = 0; // идентификатор на целевом объекте для ключа KEK
        try {
            // If generation fails, kekHandle keeps the zero set just above, so tearDown skips the
            // destroy. The PKCS11Exception is rethrown as CCX509KeyMigrationException.
            kekHandle = p11.C_GenerateKey(sessionHandle, kekMech, kekArrAttr, false);
        }
        catch (PKCS11Exception e) {
            throw new CCX509KeyMigrationException(String.format(
                            "\u041f\u043e\u043c\u0438\u043b\u043a\u0430 \u0433\u0435\u043d\u0435\u0440\u0430\u0446\u0456\u0457 \u0441\u0435\u0430\u043d\u0441\u043e\u0432\u043e\u0433\u043e \u043a\u043b\u044e\u0447\u0430 KEK (%s): %s",
                            ScmMediaInfo.getMechanismName(kekMech.mechanism), e.getLocalizedMessage()), e);
        }
    }

    @Override
    public void tearDown() {
        // Errors from the destroy call are swallowed, and the handle is zeroed in finally. A
        // failed destroy therefore still reaches super.tearDown, and a repeated call does nothing.
        if (kekHandle != 0) {
            PKCS11 p11 = session.get_p11();
            long sessionHandle = session.get_session_handle();
            try {
                p11.C_DestroyObject(sessionHandle, kekHandle);
            }
            catch (Exception e) {
                // ignore
            }
            finally {
                kekHandle = 0;
            }
        }
        // The superclass is torn down last, after the KEK has been destroyed through the session.
        super.tearDown();
    }

    /**
     * Импортировать ключ из стороннего носителя в контроллер карт.
     *
     * @param priKeyWithId - закрытый ключ субъекта
     * @param priKeyCert   - сертификат ключа субъекта
     * @param label        - метка объектов ключа в носителе (может быть null)
     */
    @Override
    public void importKey(PrivateKeyWithId priKeyWithId, CCX509Certificate priKeyCert, String label)
            throws CCX509UnsupportedAlgorithmException, CCX509KeyMigrationException, InvalidKeyException
    {
        long sessionHandle = session.get_session_handle();
        ScmMediaType mediaType = session.get_media_type();
        PKCS11 p11 = session.get_p11();

        PrivateKeyInfo priKeyInfo = priKeyWithId.getPrivateKeyInfo();

        AlgorithmIdentifier priKeyAlgId = priKeyInfo.getAlgId();
        // These are the bytes that get wrapped; the DSTU step below may replace them.
        byte[] encodedPriKeyBytes = priKeyInfo.getDEREncoded();

        KeyIdentifier keyId = priKeyCert.getSubjectKeyId();
        // derive is true when the certificate allows key agreement. It is passed only to the
        // public key attribute conversion.
        boolean derive = priKeyCert.canKeyAgreement();
        if (DebugHelper.debugging())
            DebugHelper.info(String.format("Importing key keyId=%s cert: %s", priKeyWithId.getKeyId(), priKeyCert));

        // The converter is chosen by media type and private key algorithm. It supplies the
        // attribute template, the key length and the key generation mechanism.
        KeyToAttributesConverter converter = KeyToAttributesConverter.getInstance(mediaType, priKeyAlgId);
        List<CK_ATTRIBUTE> priKeyAttrList = converter.convertPrivateKey(priKeyInfo, priKeyCert, false);
        int keyLength = converter.getKeyLength(priKeyInfo);
        long keyMechType = converter.getKeyGenMechanism();

        // Called before any key material is sent to the token.
        checkMechSupported(keyMechType, keyLength, priKeyAlgId);

        // unreverse private key for DSTU
        if (JCEHelper.isDSTU4145AlgOid(priKeyAlgId.getAlgorithm())) {
            DSTU4145PrivateKeyInfo dstuPriKeyInfo = DSTU4145PrivateKeyInfo.getInstance(encodedPriKeyBytes);
            PLYUtils.reverse_array(dstuPriKeyInfo.getKeyBytes(), 0, dstuPriKeyInfo.getKeyBytes().length);
            encodedPriKeyBytes = dstuPriKeyInfo.getDEREncoded();
        }

        // ==========================  Защищенный (обернутый) импорт закрытого и открытого ключей в носитель  ==================================

        // mech for wrap-/unwrap-key import
        CK_MECHANISM wrapMech = new CK_MECHANISM();
        wrapMech.mechanism = wrapInfo.wrapMechanism;
        // A fresh random IV of wrapInfo.ivLength bytes is made for each import. The same mechanism
        // object, IV included, is used for both encrypt and unwrap, so the token can reverse its
        // own encryption.
        byte[] iv = new byte[wrapInfo.ivLength];
        new SecureRandom().nextBytes(iv);
        wrapMech.pParameter = iv;

        // Шифруем DER-кодированную структуру PrivateKeyInfo - закрытый ключ, зашифрованный сессионным ключом KEK
        byte[] wrappedPriKeyBytes = null;
        try {
            // The token encrypts the DER private key with the KEK, producing the wrapped bytes
            // that the unwrap call below takes.
            p11.C_EncryptInit(sessionHandle, wrapMech, kekHandle, false);
            wrappedPriKeyBytes = p11.C_Encrypt(sessionHandle, encodedPriKeyBytes);
        }
        catch (PKCS11Exception e) {
            throw new CCX509KeyMigrationException("\u041f\u043e\u043c\u0438\u043b\u043a\u0430 \u0437\u0430\u0448\u0438\u0444\u0440\u0443\u0432\u0430\u043d\u043d\u044f \u043e\u0441\u043e\u0431\u0438\u0441\u0442\u043e\u0433\u043e \u043a\u043b\u044e\u0447\u0430: " + e.getLocalizedMessage(), e);
        }

        // When the label is null, no CKA_LABEL attribute is added here.
        if (null != label) {
            priKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, label));
        }
        CK_ATTRIBUTE[] priKeyAttrs = priKeyAttrList.toArray(new CK_ATTRIBUTE[priKeyAttrList.size()]);
        try {
            // Unwrapping with the same KEK and mechanism decrypts the key inside the token and
            // creates the private key object with priKeyAttrs. The returned handle is not kept.
            p11.C_UnwrapKey(sessionHandle, wrapMech,
                    kekHandle, wrappedPriKeyBytes, priKeyAttrs, false);
        }
        catch (PKCS11Exception e) {
            throw new CCX509KeyMigrationException("\u041f\u043e\u043c\u0438\u043b\u043a\u0430 \u0437\u0431\u0435\u0440\u0435\u0436\u0435\u043d\u043d\u044f \u043e\u0441\u043e\u0431\u0438\u0441\u0442\u043e\u0433\u043e \u043a\u043b\u044e\u0447\u0430: " + e.getLocalizedMessage(), e);
        }

        // if the target media is not MEDIA_AUTHOR, encode and import the public key too
        if (session.get_media_type() != ScmMediaType.MEDIA_AUTHOR) {

            // The public key attributes are built from the certificate's public key, its key
            // identifier and the derive flag.
            List<CK_ATTRIBUTE> pubKeyAttrList = converter.convertPublicKey(priKeyCert.getSubjectPublicKeyInfo(), keyId, false, derive);
            if (null != label) {
                pubKeyAttrList.add(ScmHelper.getCK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, label));
            }
            CK_ATTRIBUTE[] pubKeyAttrs = pubKeyAttrList.toArray(new CK_ATTRIBUTE[pubKeyAttrList.size()]);

            byte[] wrappedPubKeyBytes = null;
            try {
                // C_EncryptInit is repeated because the single-part C_Encrypt call above ended the
                // previous encryption operation.
                p11.C_EncryptInit(sessionHandle, wrapMech, kekHandle, false);
                // What gets wrapped here is the DER SubjectPublicKeyInfo taken from the
                // certificate.
                byte [] pubKeyBytes = priKeyCert.getSubjectPublicKeyInfo().getDEREncoded();
                wrappedPubKeyBytes = p11.C_Encrypt(sessionHandle, pubKeyBytes);
            }
            catch (PKCS11Exception e) {
                throw new CCX509KeyMigrationException("\u041f\u043e\u043c\u0438\u043b\u043a\u0430 \u0437\u0430\u0448\u0438\u0444\u0440\u0443\u0432\u0430\u043d\u043d\u044f \u0432\u0456\u0434\u043a\u0440\u0438\u0442\u043e\u0433\u043e \u043a\u043b\u044e\u0447\u0430: " + e.getLocalizedMessage(), e);
            }
            try {
                p11.C_UnwrapKey(sessionHandle, wrapMech,
                        kekHandle, wrappedPubKeyBytes, pubKeyAttrs,
                        false);
            }
            catch (PKCS11Exception e) {
                throw new CCX509KeyMigrationException("\u041f\u043e\u043c\u0438\u043b\u043a\u0430 \u0437\u0431\u0435\u0440\u0435\u0436\u0435\u043d\u043d\u044f \u0432\u0456\u0434\u043a\u0440\u0438\u0442\u043e\u0433\u043e \u043a\u043b\u044e\u0447\u0430: " + e.getLocalizedMessage(), e);
            }
        }

        // Сохранить сертификат ключа
        try {
            // The certificate is written last, after the key objects. Any exception, not only a
            // PKCS11Exception, is rethrown with the key ID in the message.
            this.writeCert(session, priKeyCert);
        }
        catch (Exception e) {
            throw new CCX509KeyMigrationException(String.format(
                    "\u041f\u043e\u043c\u0438\u043b\u043a\u0430 \u0437\u0431\u0435\u0440\u0435\u0436\u0435\u043d\u043d\u044f \u0441\u0435\u0440\u0442\u0438\u0444\u0456\u043a\u0430\u0442\u0430 \u043e\u0441\u043e\u0431\u0438\u0441\u0442\u043e\u0433\u043e \u043a\u043b\u044e\u0447\u0430 keyId=%s: %s",
                    priKeyWithId.getKeyId(), e.getLocalizedMessage()), e);
        }

        // This is logged unconditionally, unlike the earlier message that is guarded by
        // DebugHelper.debugging().
        DebugHelper.info("Key imported successfully.");
    }

}
