/*
 * Derives a shared key-wrapping secret on a PKCS#11 token using single-pass DSTU Diffie-Hellman.
 * The constructor maps one of four agreement OIDs to a cofactor flag and a Kalyna flag, and init
 * stores a token private key that allows derivation. Both generate methods then build an ECDH1
 * derive mechanism from the peer public key and the UKM, derive a secret-key object on the token,
 * read its value back and return it as a DSTU 7624 or GOST 28147 key. init must succeed before
 * either generate method is called. All token access goes through the provider's session and the
 * private key's handle.
 */
package com.lorrivel.ccx509.core.ascm;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.crypto.CryptoOids;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.crypto.agreement.DSTUDHKeyAgreement;
import com.lorrivel.ccx509.core.crypto.ciphers.Dstu7624SecretKey;
import com.lorrivel.ccx509.core.crypto.jce.Gost28147SecretKey;
import com.ixrodor.security.SecretKeyEx;
import com.ixrodor.util.PLYUtils;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_ECDH1_DERIVE_PARAMS;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import ua.lorrivel.scm.ScmHelper;
import ua.lorrivel.scm.ScmPKCS11Session;

public class AscmDSTUDHKeyAgreement implements DSTUDHKeyAgreement {

    /**
     * Supplies the PKCS#11 session, which is fetched again on every generate call rather than kept
     * in this object.
     */
    private final AscmProvider provider;
    /**
     * Chooses between the two vendor derive mechanism codes when mech.mechanism is set; true picks
     * the cofactor variant.
     */
    private final boolean useCofactor;
    private final ASN1ObjectIdentifier dhAlgOid;
    /**
     * Set from the agreement OID, but only generateSecretKeyTest reads it, because
     * generate_secret_key declares a local variable with the same name.
     */
    private final boolean usingKalyna;
    /**
     * Null until init succeeds; both generate methods throw IllegalStateException while it is
     * null.
     */
    private AscmPrivateKey privateKey;

    public AscmDSTUDHKeyAgreement(AscmProvider provider, ASN1ObjectIdentifier algOid) throws CCX509UnsupportedAlgorithmException {
        this.provider = provider;

        // Exactly four OIDs are accepted. For example, cofactorDH_Dstu7564kdf gives
        // useCofactor=true and usingKalyna=true, stdDH_gost34311kdf_scheme gives false for both,
        // and any other OID makes the constructor throw.
        if (algOid.equals(CryptoOids.id_dhSinglePass_cofactorDH_gost34311kdf_scheme) || algOid.equals(CryptoOids.id_dhSinglePass_cofactorDH_Dstu7564kdf)) {
            useCofactor = true;
        } else if (algOid.equals(CryptoOids.id_dhSinglePass_stdDH_gost34311kdf_scheme) || algOid.equals(CryptoOids.id_dhSinglePass_stdDH_Dstu7564kdf)) {
            useCofactor = false;
        } else {
            throw new CCX509UnsupportedAlgorithmException(
                "Непідтримуваний алгоритм узгодження ключів: " + algOid.getId()
            );
        }

        if (algOid.equals(CryptoOids.id_dhSinglePass_cofactorDH_Dstu7564kdf) || algOid.equals(CryptoOids.id_dhSinglePass_stdDH_Dstu7564kdf)) {
            usingKalyna = true;
        } else {
            usingKalyna = false;
        }

        dhAlgOid = algOid;
    }

    @Override
    public void init(PrivateKey pri_key) throws InvalidKeyException {
        // A null key fails the instanceof test and then throws NullPointerException while the
        // message is built, not InvalidKeyException.
        if (!(pri_key instanceof AscmPrivateKey))
            throw new InvalidKeyException("Непідтримуваний тип особистого ключа: "+pri_key.getClass().getName());

        // Only keys that report the derive permission are kept, because C_DeriveKey later works
        // through this key's handle.
        if (!((AscmPrivateKey)pri_key).canDerive())
            throw new InvalidKeyException("Вказаний особистий ключ не може бути використаний як ключ зв'язку (DERIVE=false).");

        // A later call to init replaces the stored key.
        this.privateKey = (AscmPrivateKey)pri_key;
    }

    @Override
    public SecretKeyEx generate_secret_key(PublicKey pub_key,
                                           ASN1ObjectIdentifier wrap_oid, 
                                           byte[] ukm) throws InvalidKeyException,
                                                              IllegalArgumentException, 
                                                              CCX509UnsupportedAlgorithmException,
                                                              IllegalStateException {
        if (null==this.privateKey)
            throw new IllegalStateException("Не було встановлено особистий ключ зв'язку.");

        // This local variable shadows the field, so here the key family follows wrap_oid. For
        // example, id_dstu7624_wrap yields a DSTU 7624 key even when the agreement OID was a GOST
        // 34311 KDF variant.
        boolean usingKalyna;        
        if (wrap_oid.equals(CryptoOids.id_gost28147_wrap)) {
            usingKalyna = false;
        } else if (wrap_oid.equals(CryptoOids.id_dstu7624_wrap)) {
            usingKalyna = true;
        } else {
            throw new CCX509UnsupportedAlgorithmException(
                "Непідтримуваний алгоритма шифрування ключів (WRAP): "+wrap_oid.getId());
        }
        
        ScmPKCS11Session session = provider.getSession();
        PKCS11 p11 = session.get_p11();            

        // Дістаємо публічний ключ одержувача.
        SubjectPublicKeyInfo spki = JCEHelper.getSpkiFromPublicKey(pub_key);
        // The raw bit-string contents of the recipient's SubjectPublicKeyInfo become the public
        // data sent to the token.
        byte[] softPubKeyBytes = spki.getPublicKeyData().getBytes();
        // Для ключа у представленні big-endian перевертаємо байти після заголовка.
        if (spki.getAlgorithmId().getAlgorithm().equals(CryptoOids.id_dstu4145_pb_be)) {            
            // Starting at offset 2 leaves the two header bytes in place; keys with any other
            // algorithm OID pass through unchanged.
            PLYUtils.reverse_array(softPubKeyBytes, 2, softPubKeyBytes.length-2);            
        }
                
        // Готуємо параметри узгодження ключів (KDF та тип ключа від виробника АШК).
        long kdf;
        long keyType;
        // One flag switches the KDF code and the key type together, keeping both in the same
        // family as the Java key class chosen after derivation.
        if (usingKalyna) {
            kdf = 2151809554L;
            keyType = 2151809299L;
        } else {
            kdf = 2151809553L;
            keyType = 2151809297L;
        }
        
        CK_ECDH1_DERIVE_PARAMS deriveParams = new CK_ECDH1_DERIVE_PARAMS();
        deriveParams.kdf = kdf;
        // The UKM is passed to the KDF as shared data exactly as given.
        deriveParams.pSharedData = ukm;
        deriveParams.pPublicData = softPubKeyBytes;
        
        
        CK_MECHANISM mech = new CK_MECHANISM();        
        // The cofactor flag set in the constructor selects which of the two vendor mechanism codes
        // is used.
        mech.mechanism = this.useCofactor ? 2151809092L : 2151809091L;
        mech.pParameter = deriveParams;
        
        
        // The private key stays on the token; only its handle goes to C_DeriveKey.
        long hwPriKeyHandle = this.privateKey.getHandle();
        long sessionHandle = session.get_session_handle();
        
        // The template requests a secret key of the selected vendor type that can be used to
        // encrypt and decrypt.
        ArrayList<CK_ATTRIBUTE> attrList = new ArrayList<>();
        // CKA_CLASS = CKO_SECRET_KEY
        attrList.add(ScmHelper.getCK_ATTRIBUTE(0L, 4L));
        // CKA_KEY_TYPE
        attrList.add(ScmHelper.getCK_ATTRIBUTE(256L, keyType));

        // Загальні параметри ключа: CKA_ENCRYPT, CKA_DECRYPT
        attrList.add(ScmHelper.getCK_ATTRIBUTE(262L, true));
        attrList.add(ScmHelper.getCK_ATTRIBUTE(263L, true));

        CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[attrList.size()];
        attrs = attrList.toArray(attrs);

        try {
            // Derivation creates a new object on the token, and its handle is used here only to
            // read back the value.
            long keyHandle = p11.C_DeriveKey(sessionHandle, mech, hwPriKeyHandle, attrs, false);

            // The inner catch reports read-back failures separately. Its InvalidKeyException is
            // not a PKCS11Exception, so the outer catch does not wrap it again.
            try {
                attrs = new CK_ATTRIBUTE[1];
                // CKA_VALUE
                attrs[0] = ScmHelper.getCK_ATTRIBUTE(17L);
                // Fills attrs[0].pValue with the derived key's CKA_VALUE, which is then cast to a
                // byte array.
                p11.C_GetAttributeValue(sessionHandle, keyHandle, attrs, true);

                byte[] keyValue = (byte[]) attrs[0].pValue;
                // The local flag chosen from wrap_oid decides which class is returned.
                if (usingKalyna) {
                    return new Dstu7624SecretKey(keyValue);
                } else {
                    return new Gost28147SecretKey(keyValue);
                }                

            } catch (PKCS11Exception ex) {
                throw new InvalidKeyException("Помилка отримання виробленого спільного таємного ключа КШК: "+ex.getLocalizedMessage(), ex);
            }     
        } catch (PKCS11Exception ex) {
            // Failures of C_DeriveKey itself surface as InvalidKeyException, with the
            // PKCS11Exception attached as the cause.
            throw new InvalidKeyException("Помилка вироблення спільного таємного ключа КШК: "+ex.getLocalizedMessage(), ex);
        }           
    }
    
    
    /**
     * Performs the same derivation as generate_secret_key but takes no wrap OID. The KDF, key type
     * and returned key class come from the usingKalyna field that the constructor set from the
     * agreement OID.
     */
    public SecretKeyEx generateSecretKeyTest(PublicKey pub_key, byte[] ukm) 
            throws InvalidKeyException, IllegalArgumentException, 
                    CCX509UnsupportedAlgorithmException, IllegalStateException {    
        
        if (null==this.privateKey)
            throw new IllegalStateException("Не було встановлено особистий ключ зв'язку.");
            
        ScmPKCS11Session session = provider.getSession();
        PKCS11 p11 = session.get_p11();

        // Дістаємо публічний ключ одержувача.
        SubjectPublicKeyInfo spki = JCEHelper.getSpkiFromPublicKey(pub_key);
        byte[] softPubKeyBytes = spki.getPublicKeyData().getBytes();
        // Для ключа у представленні big-endian перевертаємо байти після заголовка.
        if (spki.getAlgorithmId().getAlgorithm().equals(CryptoOids.id_dstu4145_pb_be)) {            
            PLYUtils.reverse_array(softPubKeyBytes, 2, softPubKeyBytes.length-2);            
        }
                    
        // Готуємо параметри узгодження ключів (KDF та тип ключа від виробника АШК).
        long kdf;
        long keyType;
        // Here the field decides: a Dstu7564kdf agreement OID yields a DSTU 7624 key, and the GOST
        // 34311 variants yield a GOST 28147 key.
        if (usingKalyna) {
            kdf = 2151809554L;
            keyType = 2151809299L;
        } else {
            kdf = 2151809553L;
            keyType = 2151809297L;
        }
        
        CK_ECDH1_DERIVE_PARAMS deriveParams = new CK_ECDH1_DERIVE_PARAMS();
        deriveParams.kdf = kdf;
        deriveParams.pSharedData = ukm;
        deriveParams.pPublicData = softPubKeyBytes;
        
        
        CK_MECHANISM mech = new CK_MECHANISM();        
        mech.mechanism = this.useCofactor ? 2151809092L : 2151809091L;
        mech.pParameter = deriveParams;
        
        
        long hwPriKeyHandle = this.privateKey.getHandle();
        long sessionHandle = session.get_session_handle();
        
        ArrayList<CK_ATTRIBUTE> attrList = new ArrayList<>();
        // CKA_CLASS = CKO_SECRET_KEY
        attrList.add(ScmHelper.getCK_ATTRIBUTE(0L, 4L));
        // CKA_KEY_TYPE
        attrList.add(ScmHelper.getCK_ATTRIBUTE(256L, keyType));

        // Загальні параметри ключа: CKA_ENCRYPT, CKA_DECRYPT
        attrList.add(ScmHelper.getCK_ATTRIBUTE(262L, true));
        attrList.add(ScmHelper.getCK_ATTRIBUTE(263L, true));

        CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[attrList.size()];
        attrs = attrList.toArray(attrs);

        try {
            // Errors are mapped as in generate_secret_key, with read-back failures handled inside
            // and derivation failures outside.
            long keyHandle = p11.C_DeriveKey(sessionHandle, mech, hwPriKeyHandle, attrs, false);

            try {
                attrs = new CK_ATTRIBUTE[1];
                // CKA_VALUE
                attrs[0] = ScmHelper.getCK_ATTRIBUTE(17L);
                p11.C_GetAttributeValue(sessionHandle, keyHandle, attrs, true);

                byte[] keyValue = (byte[]) attrs[0].pValue;
                if (usingKalyna) {
                    return new Dstu7624SecretKey(keyValue);
                } else {
                    return new Gost28147SecretKey(keyValue);
                }                

            } catch (PKCS11Exception ex) {
                throw new InvalidKeyException("Помилка отримання виробленого спільного таємного ключа КШК: "+ex.getLocalizedMessage(), ex);
            }     
        } catch (PKCS11Exception ex) {
            throw new InvalidKeyException("Помилка вироблення спільного таємного ключа КШК: "+ex.getLocalizedMessage(), ex);
        }           
    }

}
