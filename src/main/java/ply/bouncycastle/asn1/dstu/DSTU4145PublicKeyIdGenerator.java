/*
 * Computes a public key identifier as a G3411Hash digest of encoded key bytes. The hash uses the
 * S-box from the key's domain parameters, or a default one. The public-key overload wraps the key
 * encoding in a DER octet string and passes it to the byte-array overload; the AlgorithmIdentifier
 * overload takes the S-box from the parsed algorithm parameters instead.
 */
package ply.bouncycastle.asn1.dstu;

import com.lorrivel.DSTU4145Core.DSTUDomainParams;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.ixrodor.security.G28147Sblock;
import com.ixrodor.security.G3411Hash;
import com.ixrodor.util.PLYUtils;

import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
* Генератор идентификатора открытого ключа подписи
*/
public final class DSTU4145PublicKeyIdGenerator {
    /**
     * Shared by all calls whenever the parameters supply no S-box.
     */
    private static final G28147Sblock defaultSbox = new G28147Sblock();

    private DSTU4145PublicKeyIdGenerator() {}

    public static final byte[] generate(DSTUPublicKey pubKey) {
        DSTUSignParams params = pubKey.getParams();
        byte[] pub_key_bytes = pubKey.getEncoded();
        // Encodings from parameters that are not big-endian are reversed with
        // PLYUtils.reverseArray before hashing.
        if(!params.is_big_endian()) {
            pub_key_bytes = PLYUtils.reverseArray(pub_key_bytes, 0, pub_key_bytes.length, pub_key_bytes.length);
        }

        DEROctetString ostr = new DEROctetString(pub_key_bytes);
        // The digest covers the full DER encoding, tag and length included, not only the key
        // bytes.
        byte[] encoded_pub_key = ostr.getDEREncoded();

        return generate(encoded_pub_key, params);
    }

    public static final byte[] generate(byte[] data, DSTUDomainParams params) {
        G28147Sblock sblock = null;
        // Null parameters and parameters without an S-box both fall back to the default.
        if(null != params) {
            sblock = params.getSblock();
        }

        if(null == sblock) {
            sblock = DSTU4145PublicKeyIdGenerator.defaultSbox;
        }

        G3411Hash hash = new G3411Hash(sblock);

        // Begin, Update and Final must run in this order before GetHash returns the digest.
        hash.Begin();
        hash.Update(data, 0, data.length);
        hash.Final();

        byte[] hash_bytes = hash.GetHash();

        return hash_bytes;
    }

    public static byte[] generate(byte[] derKey, AlgorithmIdentifier algId) {
        try {
            DSTU4145AlgorithmIdentifier dstuAlgId = DSTU4145AlgorithmIdentifier.getInstance(algId);

            G28147Sblock sbox = dstuAlgId.get_parameters().getSblock();
            if(null == sbox) {
                sbox = DSTU4145PublicKeyIdGenerator.defaultSbox;
            }

            G3411Hash hash = new G3411Hash(sbox);

            hash.Begin();
            hash.Update(derKey, 0, derKey.length);
            hash.Final();

            byte[] hash_bytes = hash.GetHash();

            return hash_bytes;
        } catch(IllegalArgumentException e) {
            // Any IllegalArgumentException from parsing is rethrown with the algorithm identifier
            // in the message and the original exception as its cause.
            throw new IllegalArgumentException(String.format("Непідтримуваний алгоритм  %s: %s", algId.getAlgorithm(), e.getLocalizedMessage()), e);
        }
    }
}
