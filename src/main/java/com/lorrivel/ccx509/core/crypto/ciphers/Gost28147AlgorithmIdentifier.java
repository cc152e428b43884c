package com.lorrivel.ccx509.core.crypto.ciphers;

import java.text.MessageFormat;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * An AlgorithmIdentifier restricted to the GOST 28147 ECB, OFB, CFB, IMIT and WRAP OIDs, with its
 * S-box and IV spec resolved up front.
 */
public class Gost28147AlgorithmIdentifier extends AlgorithmIdentifier {

    protected final Gost28147AlgorithmParameterSpecOld spec;

    /**
     * Test, if alogirthm's OID is among supported ones.
     * @param oid Algorithm's OID
     * @return true, if OID is supported.
     */
    public static final boolean oid_supported(DERObjectIdentifier oid) {
        // A null oid throws NullPointerException here.
        if (
            !oid.equals(DSTUObjectIdentifiers.gost28147_ecb) &&
            !oid.equals(DSTUObjectIdentifiers.gost28147_ofb) &&
            !oid.equals(DSTUObjectIdentifiers.gost28147_cfb) &&
            !oid.equals(DSTUObjectIdentifiers.gost28147_imit) &&
            !oid.equals(DSTUObjectIdentifiers.gost28147_wrap)
        ) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Assert alogirthm's OID is among supported ones.
     * @throws IllegalArgumentException if oid is not supported.
     */
    protected static final void assert_oid_supported(DERObjectIdentifier oid) {
        if (!oid_supported(oid)) {
            throw new IllegalArgumentException(MessageFormat.format("Непідтримуваний алгоритм: {0}.", oid.getId())); 
        }
    }

    /**
     * Get instance of Gost28147AlgorithmIdentifier from objects of specific classes.
     * @param o Object.
     * @return Instance of this class from object.
     * @throws IllegalArgumentException if object class is not supported.
     */
    public static Gost28147AlgorithmIdentifier getInstance(Object o) {

        if (null == o) {
            return null;
        }
        else if (o instanceof Gost28147AlgorithmIdentifier) {
            return ((Gost28147AlgorithmIdentifier)o);
        }
        // other identifiers from supported group
        else if (o instanceof ASN1Sequence) {
            return new Gost28147AlgorithmIdentifier((ASN1Sequence)o);
        }
        else if (o instanceof DERObjectIdentifier) {
            return new Gost28147AlgorithmIdentifier((DERObjectIdentifier)o);
        }
        // this case supports conversion from base and other 
        // identifiers from different group which are 
        // not present in Factory.
        else if (o instanceof AlgorithmIdentifier) {
            // o may be a base AlgorithmIdentifier or other one
            // from different group
            AlgorithmIdentifier alg_id = (AlgorithmIdentifier)o;
            // get OID
            ASN1ObjectIdentifier oid = alg_id.getAlgorithm();
            assert_oid_supported(oid);

            // get parameters
            DEREncodable parameters = alg_id.getParameters();
            // The parameters are parsed before construction, so parameter errors surface from
            // getInstance.
            Gost28147AlgorithmParameters gost28147_params =
                Gost28147AlgorithmParameters.getInstance(parameters);

            return new Gost28147AlgorithmIdentifier(oid, gost28147_params);
        } 
        // unsupported types.
        else {
            throw new IllegalArgumentException(
                MessageFormat.format("Непідтримуваний об''єкт у фабриці: {0}", o.getClass().getName()));
        }
    }

    /**
     * Gost28147-related AlgorithmIdentifier constructor.
     * @param objectId alorithm OID.
     * @throws IllegalArgumentException if OID is not supported.
     */
    public Gost28147AlgorithmIdentifier(DERObjectIdentifier objectId) {
        // The superclass stores the OID before the check runs, and an unsupported OID then throws
        // from the constructor.
        super(objectId, DERNull.INSTANCE);
        assert_oid_supported(objectId);
        this.spec = new Gost28147AlgorithmParameterSpecOld();
    }

    /**
     * Gost28147-related AlgorithmIdentifier constructor.
     * @param objectId string representation of alorithm OID.
     * @throws IllegalArgumentException if OID is not supported.
     */
    public Gost28147AlgorithmIdentifier(String objectId) {
        super(new DERObjectIdentifier(objectId), DERNull.INSTANCE);
        assert_oid_supported(getAlgorithm());
        this.spec = new Gost28147AlgorithmParameterSpecOld();
    }

    /**
     * Gost28147-related AlgorithmIdentifier constructor.
     * @param objectId alorithm OID.
     * @param parameters gost28147-related algorithm parameters.
     * @throws IllegalArgumentException if OID is not supported.
     */
    public Gost28147AlgorithmIdentifier(DERObjectIdentifier objectId, Gost28147AlgorithmParameters parameters) {
        // Null parameters are encoded as DERNull and fall back to the default spec.
        super(objectId, parameters == null ? DERNull.INSTANCE : parameters);
        assert_oid_supported(objectId);

        if (null == parameters) {
            this.spec = new Gost28147AlgorithmParameterSpecOld();
        }
        else {
            this.spec = parameters.get_spec();
        }
    }

    public Gost28147AlgorithmIdentifier(ASN1Sequence seq) {
        super(seq);
        assert_oid_supported(getAlgorithm());

        DEREncodable params_obj = this.getParameters();
        // Absent parameters and DERNull both mean the default S-box with no IV.
        if (parameters_defined()) {
            Gost28147AlgorithmParameters params = Gost28147AlgorithmParameters.getInstance(params_obj);
            this.spec = params.get_spec();
        }
        else {
            this.spec = new Gost28147AlgorithmParameterSpecOld();
        }
    }

    /**
     * Get parameter specification of this identifier.
     */
    public Gost28147AlgorithmParameterSpecOld get_spec() {
        return this.spec;
    }

    /**
     * Test, if algorithm parameters defined.
     * @return true if algorithm parameters defined.
     */
    public boolean parameters_defined() {
        DEREncodable params = this.getParameters();

        // DERNull counts as not defined, the same as absent parameters.
        if (null != params && !(params instanceof DERNull)) {
            return true;
        } else {
            return false;
        }
    }
}
