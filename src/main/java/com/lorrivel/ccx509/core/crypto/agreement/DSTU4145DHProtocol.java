/*
 * Computes the raw DSTU 4145 Diffie-Hellman shared secret from a local private key and a peer
 * public key. The constructor reduces either private-key wrapper to the core DSTUPrivateKey and
 * fixes whether the cofactor is applied. generate_secret unwraps the peer key in the same way and
 * rejects mismatched curve parameters. It then multiplies the peer point by the private scalar and
 * returns the resulting x-coordinate as bytes.
 */
package com.lorrivel.ccx509.core.crypto.agreement;

import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.math.ec.ECPoint;
import com.lorrivel.ccx509.core.crypto.jce.DSTU4145PrivateKey;
import com.lorrivel.ccx509.core.crypto.jce.DSTU4145PublicKey;
import com.ixrodor.util.PLYUtils;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;

public class DSTU4145DHProtocol {
    protected final DSTUPrivateKey pri_key;
    protected final boolean use_cofactor;

    /**
     * Any other key type throws InvalidKeyException, so a constructed instance always holds a
     * usable core key.
     */
    public DSTU4145DHProtocol(PrivateKey pri_key, boolean use_cofactor) throws InvalidKeyException {
        if (pri_key instanceof DSTUPrivateKey)
            this.pri_key = (DSTUPrivateKey) pri_key;
        else if (pri_key instanceof DSTU4145PrivateKey)
            this.pri_key = ((DSTU4145PrivateKey) pri_key).getSpec().get_prikey();
        else
            throw new InvalidKeyException("Непідтримуваний тип ключа: " + pri_key.getClass().getName());
        this.use_cofactor = use_cofactor;
    }

    public byte[] generate_secret(PublicKey pub_key) throws InvalidKeyException {
        DSTUPublicKey dstuPubKey;
        if (pub_key instanceof DSTUPublicKey)
            dstuPubKey = (DSTUPublicKey) pub_key;
        else if (pub_key instanceof DSTU4145PublicKey)
            dstuPubKey = ((DSTU4145PublicKey) pub_key).getDSTUPiblicKey();
        else
            throw new InvalidKeyException("Непідтримуваний тип відкритого ключа: " + pub_key.getClass().getName());
        // Parameters are compared before any point arithmetic, so keys on different curves fail
        // with InvalidKeyException instead of producing a meaningless point.
        if (!dstuPubKey.getParams().equals(pri_key.getParams()))
            throw new InvalidKeyException("Ключи сторон имеют различные системные параметры.");
        ECPoint k;
        if (use_cofactor) {
            // The cofactor comes from coefficient A alone: A = 1 gives 2, and any other A gives 4.
            // For example, with A = 0 and private scalar d, the peer point is multiplied by 4d.
            int cofactor = dstuPubKey.getParams().getA().intValue() == 1 ? 2 : 4;
            k = dstuPubKey.toECPoint().multiply(
                    pri_key.getPrivateKey().multiply(
                            BigInteger.valueOf(cofactor)));
        } else {
            k = dstuPubKey.toECPoint().multiply(pri_key.getPrivateKey());
        }
        // Only the x-coordinate of the product point is kept as the shared value z.
        BigInteger z = k.getX().toBigInteger();
        byte[] zz = PLYUtils.BigIntegerToBigBytes(z);
        return zz;
    }
}
