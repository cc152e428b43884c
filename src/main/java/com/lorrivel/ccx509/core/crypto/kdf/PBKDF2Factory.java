/*
 * Turns an ASN.1 PBKDF2 algorithm identifier into a ready-to-use password-based key generator.
 * getParametersInstance checks the algorithm OID and decodes its parameters into PBKDF2Parameters,
 * turning every format error into CCX509UnsupportedAlgorithmException. getGenerator builds on
 * that: it picks an HMAC from the decoded prf and seeds a PKCS#5 v2 generator with the password,
 * salt and iteration count. The factory is a lazily created shared instance.
 */
package com.lorrivel.ccx509.core.crypto.kdf;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.crypto.digests.HMacFactory;

import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.crypto.PBEParametersGenerator;
import ply.bouncycastle.crypto.macs.HMac;

/**
 * Фабрика генераторів ключа на основі пароля (PBKDF2).
 */
public class PBKDF2Factory {
    /**
     * Shared instance, created on the first getInstance call.
     */
    protected static PBKDF2Factory factory;

    /**
     * Отримати єдиний екземпляр фабрики.
     * @return єдиний екземпляр.
     */
    public static PBKDF2Factory getInstance() {
        // The second null check inside the lock stops two threads that both passed the first check
        // from each creating an instance.
        if (null == factory) {
            synchronized (PBKDF2Factory.class) {
                if (factory == null)
                    factory = new PBKDF2Factory();
            }
        }
        return factory;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private PBKDF2Factory() {
    }

    /**
     * Визначити параметри алгоритму формування ключа.
     * @param pbkdf2AlgId параметри алгоритму в форматі ASN.1
     * @return {@link PBKDF2Parameters}
     * @throws CCX509UnsupportedAlgorithmException
     */
    public PBKDF2Parameters getParametersInstance(AlgorithmIdentifier pbkdf2AlgId) throws CCX509UnsupportedAlgorithmException {
        // Any OID other than id_PBKDF2 is rejected before the parameters are read.
        if (!pbkdf2AlgId.getAlgorithm().equals(PKCSObjectIdentifiers.id_PBKDF2)) {
            throw new CCX509UnsupportedAlgorithmException("Непідтримуваний алгоритм формування ключа на основі пароля: " + pbkdf2AlgId.getAlgorithm());
        }
        try {
            // PBKDF2 needs at least salt, iteration count and prf, so absent or NULL parameters
            // are an error.
            DEREncodable algIdParams = pbkdf2AlgId.getParameters();
            if (null == algIdParams || algIdParams instanceof DERNull)
                throw new CCX509UnsupportedAlgorithmException("Неприпустимий формат параметрів алгоритму формування ключа PBKDF2: відсутні параметри алгоритму.");
            try {
                // getInstance throws IllegalArgumentException for a non-sequence or a badly formed
                // sequence; the caller sees it as the checked exception.
                PBKDF2Parameters params = PBKDF2Parameters.getInstance(algIdParams);
                return params;
            }
            catch (IllegalArgumentException ex) {
                throw new CCX509UnsupportedAlgorithmException("Неприпустимий формат параметрів алгоритму формування ключа PBKDF2:" + ex.getLocalizedMessage(), ex);
            }
        }
        catch (IllegalArgumentException ex) {
            throw new CCX509UnsupportedAlgorithmException("Неприпустимий формат параметрів алгоритму формування ключа PBKDF2: " + ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Отримати генератор.
     * @param pbkdf2AlgId параметри алгоритму в ASN.1 кодуванні.
     * @param password пароль
     * @return генератор ключів на основі пароля.
     * @throws CCX509UnsupportedAlgorithmException
     */
    public PBEParametersGenerator getGenerator(AlgorithmIdentifier pbkdf2AlgId, char[] password) throws CCX509UnsupportedAlgorithmException {
        // The keyLength parameter is not used here; the caller picks the derived key size when it
        // asks the generator for a key.
        PBKDF2Parameters params = getParametersInstance(pbkdf2AlgId);
        HMac hMac = HMacFactory.getInstance().getHMac(params.getPrf());
        PKCS5S2ParametersGenerator keyGen = new PKCS5S2ParametersGenerator(hMac);
        // The password chars are converted to UTF-8 bytes, which the generator hashes through the
        // HMAC.
        byte pswBytes[] = PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password);
        keyGen.init(pswBytes, params.getSalt(), params.getIterationCount());
        return keyGen;
    }

}
