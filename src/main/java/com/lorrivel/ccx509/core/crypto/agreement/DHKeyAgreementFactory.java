/*
 * Picks a DSTU 4145 Diffie-Hellman key agreement implementation. A private key of type
 * AscmPrivateKey is always routed to the key-media-backed AscmDSTUDHKeyAgreement, whatever the
 * OID. Any other private key leaves the scheme OID to choose among four software classes that
 * differ in cofactor use. The software objects come back uninitialised, so callers must call init
 * before generate_secret_key.
 */
package com.lorrivel.ccx509.core.crypto.agreement;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.ascm.AscmDSTUDHKeyAgreement;
import com.lorrivel.ccx509.core.ascm.AscmPrivateKey;
import com.lorrivel.ccx509.core.ascm.AscmProvider;
import com.lorrivel.ccx509.core.crypto.CryptoOids;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;

import java.security.PrivateKey;
import java.text.MessageFormat;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;

public class DHKeyAgreementFactory {
    /**
     * Only the static getInstance is meant to be used.
     */
    private DHKeyAgreementFactory() {
    }
    /**
     * The private key is only type-checked and is never handed to the returned object. An Ascm key
     * with a non-Ascm provider throws IllegalArgumentException, and an unknown OID throws
     * CCX509UnsupportedAlgorithmException.
     */
    public static DSTUDHKeyAgreement getInstance(ASN1ObjectIdentifier oid, KeyMediaProvider keyMedia, PrivateKey privateKey) throws CCX509UnsupportedAlgorithmException {
        if (privateKey instanceof AscmPrivateKey) {
            if (keyMedia instanceof AscmProvider) {
                return new AscmDSTUDHKeyAgreement((AscmProvider) keyMedia, oid);
            } else {
                throw new IllegalArgumentException("Особистий ключ зв'язку не відповідає провайдеру.");
            }
        }
        else if (oid.equals(DSTUObjectIdentifiers.id_dhSinglePass_cofactorDH_gost34311kdf_scheme))
            return new DSTU4145CofactorDHGost34311Kdf();
        else if (oid.equals(DSTUObjectIdentifiers.id_dhSinglePass_stdDH_gost34311kdf_scheme))
            return new DSTU4145StdDHGost34311Kdf();
        else if (oid.equals(CryptoOids.id_dhSinglePass_cofactorDH_Dstu7564kdf))
            return new DSTU4145CofactorDHDstu7564Kdf();
        else if (oid.equals(CryptoOids.id_dhSinglePass_stdDH_Dstu7564kdf))
            return new DSTU4145StdDHDstu7564Kdf();
        else
            throw new CCX509UnsupportedAlgorithmException(MessageFormat.format("Непідтримуваний протокол узгодження ключа {0}.", oid.toString()));
    }
}
