/*
 * Derives key bytes for a DSTU 4145 key agreement by wrapping KDF2 over a caller-supplied digest.
 * init copies the algorithm, key size, shared secret z and optional extra info out of
 * DHKDFParameters. generateBytes DER-encodes these into an other-info block, seeds KDF2 with z and
 * that block, and returns KDF2's output. init must be called before generateBytes.
 */
package com.lorrivel.ccx509.core.crypto.agreement.kdf;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.crypto.DataLengthException;
import ply.bouncycastle.crypto.DerivationFunction;
import ply.bouncycastle.crypto.DerivationParameters;
import ply.bouncycastle.crypto.Digest;
import ply.bouncycastle.crypto.agreement.kdf.DHKDFParameters;
import ply.bouncycastle.crypto.generators.KDF2BytesGenerator;
import ply.bouncycastle.crypto.params.KDFParameters;

public class Dstu4145DhKdf implements DerivationFunction {

    /**
     * The KDF2 generator is built once. It is re-initialised from the stored fields on every
     * generateBytes call, so repeated calls with the same state give the same bytes.
     */
    protected final DerivationFunction kdf;
    protected DERObjectIdentifier algorithm;
    protected int key_size;
    protected byte[] z;
    protected byte[] iv;

    public Dstu4145DhKdf(Digest digest) {
        kdf = new KDF2BytesGenerator(digest);
    }

    @Override
    public void init(DerivationParameters param) {

        // Any other DerivationParameters type fails here with ClassCastException. Until this runs,
        // the fields stay null or zero.
        DHKDFParameters params = (DHKDFParameters)param;

        algorithm = params.getAlgorithm();
        key_size = params.getKeySize();
        z = params.getZ();
        iv = params.getExtraInfo();
    }

    @Override
    public Digest getDigest() {
        return kdf.getDigest();
    }

    /**
     * Big-endian four-byte form; for example 256 gives 00 00 01 00.
     */
    private byte[] integerToBytes(int value) {
        byte[] val = new byte[4];

        val[0] = (byte)(value >> 24);
        val[1] = (byte)(value >> 16);
        val[2] = (byte)(value >> 8);
        val[3] = (byte)value;

        return val;
    }

    @Override
    public int generateBytes(
        byte[] out,
        int outOff,
        int len)
        throws DataLengthException, IllegalArgumentException {

        // The other-info SEQUENCE holds the algorithm identifier with NULL parameters, then the
        // extra info as explicit [0] OCTET STRING when it is present, then the key size as
        // explicit [2] OCTET STRING.
        ASN1EncodableVector av = new ASN1EncodableVector();

        av.add(new AlgorithmIdentifier(algorithm, DERNull.INSTANCE));

        if (null != iv) {
            av.add(new DERTaggedObject(true, 0, new DEROctetString(iv)));
        }

        av.add(new DERTaggedObject(true, 2, new DEROctetString(integerToBytes(key_size))));

        // z is the shared secret and the DER encoding is KDF2's extra input, so a change to any
        // stored field changes the derived bytes.
        kdf.init(new KDFParameters(z, new DERSequence(av).getDEREncoded()));

        return kdf.generateBytes(out, outOff, len);
    }
}
