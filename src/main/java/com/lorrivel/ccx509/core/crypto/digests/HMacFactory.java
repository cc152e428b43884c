/*
 * Hands out one lazily created factory that maps an HMAC algorithm identifier to an HMac object:
 * GOST 34.311 HMAC, or DSTU 7564 MAC with 256, 384 or 512 bit output. Any other OID throws
 * CCX509UnsupportedAlgorithmException.
 */
package com.lorrivel.ccx509.core.crypto.digests;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.crypto.macs.DSTU7564HMac;

import java.text.MessageFormat;

import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.ua.UAObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.crypto.Digest;
import ply.bouncycastle.crypto.macs.HMac;

/**
 * <p>
 *     Фабрика сущностей, реализующих функцию HMac.
 * </p>
 */
public class HMacFactory {
    private static HMacFactory factory;

    private HMacFactory() {}

    /**
     * Получение фабрики.
     * @return фабрика
     */
    public static HMacFactory getInstance() {
        // The second check under the class lock makes concurrent first calls agree on a single
        // factory.
        if (null == factory) {
            synchronized (HMacFactory.class) {
                if (null == factory) {
                    factory = new HMacFactory();
                }
            }
        }
        return factory;
    }

    /**
     * Получение реализации HMac.
     * @param algId параметры HMac
     * @return реализация HMac
     * @throws CCX509UnsupportedAlgorithmException не удалось установить алгоритм HMac
     */
    public HMac getHMac(AlgorithmIdentifier algId) throws CCX509UnsupportedAlgorithmException {
        // A null identifier defaults to GOST 34.311 HMAC, with its digest built by DigestFactory
        // from an identifier that has null parameters.
        if (algId == null) return new HMac(DigestFactory.getInstance(
                new AlgorithmIdentifier(DSTUObjectIdentifiers.id_hmacGost34311, null)));

        // Parameters in algId are not read here; the digest comes from the no-argument
        // constructor, which uses the default S-box.
        if (algId.getAlgorithm().equals(DSTUObjectIdentifiers.id_hmacGost34311)) {
            Digest digest = new Gost34311Hash();
            return new HMac(digest);
        }

        // The constructor argument is the MAC size in bits.
        if (algId.getAlgorithm().equals(UAObjectIdentifiers.dstu7564mac_256)) {
            return new DSTU7564HMac(256);
        }

        if (algId.getAlgorithm().equals(UAObjectIdentifiers.dstu7564mac_384)) {
            return new DSTU7564HMac(384);
        }

        if (algId.getAlgorithm().equals(UAObjectIdentifiers.dstu7564mac_512)) {
            return new DSTU7564HMac(512);
        }

        // Reached for any OID not matched above; the message carries the OID's string form.
        throw new CCX509UnsupportedAlgorithmException(
                MessageFormat.format("Непідтримуваний алгоритм HMac: {0}.", algId.getAlgorithm().toString()));
    }
}
