/*
 * Holds one Gost34311AlgorithmParameterSpec and converts it to and from DER. Encoding writes
 * SEQUENCE { id_gost34311, optional NULL or OCTET STRING with the compressed S-box }. Decoding
 * accepts that SEQUENCE or a bare NULL or OCTET STRING. encoded_as_null records whether the
 * decoded input carried an explicit NULL, so a default S-box re-encodes in the same form. spec
 * stays null until one of the engineInit overloads runs, and the encode, getParameterSpec and
 * toString paths all read it.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmParameterSpecOld;
import com.lorrivel.ccx509.core.crypto.CryptoOids;
import com.ixrodor.security.G28147Sblock;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;

/**
 * Провайдер JCA для преобразования между параметрами алгоритма и их
 * ASN.1–представлениями
 *
 */
public final class
Gost34311AlgorithmParameters
extends AlgorithmParametersSpi
{
    /**
     * Спецификация параметров
     */
    protected Gost34311AlgorithmParameterSpec spec;
    /**
     * Флаг кодирования ASN.1 NULL, если используются БЗ по умолчанию
     */
    protected boolean encoded_as_null;

    /**
     * Конструктор
     */
    public
    Gost34311AlgorithmParameters()
    {
        super();
        this.spec = null;
        this.encoded_as_null = false;
    }

    @Override
    protected byte[]
    engineGetEncoded() 
    throws IOException
    {
        ASN1EncodableVector v = new ASN1EncodableVector();

        v.add(CryptoOids.id_gost34311);

        // With the default S-box, an explicit NULL is written only when the parameters were
        // decoded from a NULL. For example, input SEQUENCE { oid, NULL } sets encoded_as_null, so
        // the output is SEQUENCE { oid, NULL }. Input SEQUENCE { oid } gives the OID alone.
        if (spec.get_sbox().is_default())
        {
            if (encoded_as_null)
                v.add(DERNull.INSTANCE);
        }
        else
        {
            byte[] sbox_bytes = G28147Sblock.compress(spec.get_sbox().GetSblock());
            v.add(new DEROctetString(sbox_bytes));
        }

        DERSequence seq = new DERSequence(v);

        return seq.getDEREncoded();
    }

    @Override
    protected byte[]
    engineGetEncoded(String format) 
    throws IOException
    {
        // A null format means the default; "ASN.1" and "X.509" are matched ignoring case, and all
        // three produce the same DER.
        if ((format != null) &&
            (!format.equalsIgnoreCase("ASN.1")) &&
            (!format.equalsIgnoreCase("X.509")))
        {
            throw new IOException(
            "Неподдерживаемый формат кодирования параметров: " + format);
        }
        return engineGetEncoded();
    }

    @Override
    protected<T extends AlgorithmParameterSpec>
    T engineGetParameterSpec(Class<T> paramSpec)
    throws InvalidParameterSpecException 
    {
        // isInstance also succeeds for supertypes such as AlgorithmParameterSpec.class; that check
        // is what backs the unchecked cast.
        if (paramSpec.isInstance(spec))
            return (T)spec;
        else
            throw new InvalidParameterSpecException(
                "Неподдерживаемый тип: " + paramSpec.getName());
    }

    @Override
    protected void
    engineInit(AlgorithmParameterSpec paramSpec)
    throws InvalidParameterSpecException
    {
        // Initialising from a spec leaves encoded_as_null as it was.
        if (paramSpec instanceof Gost34311AlgorithmParameterSpec)
        {
            spec = (Gost34311AlgorithmParameterSpec)paramSpec;
        }
        else if (paramSpec instanceof Gost28147AlgorithmParameterSpecOld)
        {
            // The older GOST 28147 spec is accepted by taking only its S-box.
            Gost28147AlgorithmParameterSpecOld spec = 
                (Gost28147AlgorithmParameterSpecOld)paramSpec;
            this.spec = new Gost34311AlgorithmParameterSpec(spec.get_sbox());
        }
        else
        {
            throw new InvalidParameterSpecException(
                "Неподдерживаемый тип параметров: " + paramSpec.getClass().getName());
        }
    }

    @Override
    protected void
    engineInit(byte[] params) 
    throws IOException
    {
        // Null or empty input selects the default S-box without touching encoded_as_null.
        if ((null == params) || (params.length == 0))
        {
            spec = new Gost34311AlgorithmParameterSpec();
        }
        else
        {
            try
            {
                ASN1Object obj = ASN1Object.fromByteArray(params);
                // The flag is cleared before parsing so that a NULL seen in earlier input does not
                // carry into this one.
                encoded_as_null = false;

                // A SEQUENCE as written by engineGetEncoded is unwrapped to its optional second
                // element; when that element is absent the default S-box is used.
                if (obj instanceof ASN1Sequence) {
                    ASN1Sequence seq = (ASN1Sequence)obj;
                    obj = (seq.size() > 1) ? (ASN1Object)seq.getObjectAt(1) : null;
                }
                
                if((obj == null) || (obj instanceof DERNull)) {
                	spec = new Gost34311AlgorithmParameterSpec();
                	// obj is null only when the SEQUENCE held nothing after the OID; only a real
                	// DERNull turns the flag on.
                	encoded_as_null = (obj != null);
                } else if(obj instanceof ASN1OctetString) {
                	byte[] bytes = ((ASN1OctetString)obj).getOctets(); 
                	
                    // Any octet-string length other than 64 is rejected before the S-box
                    // constructor is reached.
                    if (bytes.length != 64)
                        throw new IOException(
                            "Неприпустима довжина ДКЕ у параметрах алгоритму: "
                                + bytes.length);

                    try
                    {
                        spec = new Gost34311AlgorithmParameterSpec(bytes);
                    }
                    catch (InvalidKeyException e)
                    {
                        throw new IOException(
                            "Неприпустимий формат ДКЕ у параметрах алгоритму: "
                                + e, e);
                    }
                } else {
                	throw new IOException(
                            "Неприпустиме кодування параметрів ГОСТ 34.311: "
                                + obj.getClass().getCanonicalName());
                }
            }
            catch (IOException e)
            {
                // Each IOException from this block is rewrapped here, including parse failures
                // from fromByteArray and the ones thrown above. The inner message ends up both in
                // the text and in the cause.
                throw new IOException(
                    "Недопустимый формат ДКЕ в параметрах алгоритма: " + e, e);
            }
        }
    }

    @Override
    protected void
    engineInit(byte[] params, String format) 
    throws IOException
    {
        // Accepts the same formats as engineGetEncoded(String): null, "ASN.1" or "X.509".
        if ((format != null) &&
            (!format.equalsIgnoreCase("ASN.1")) &&
            (!format.equalsIgnoreCase("X.509")))
        {
            throw new IOException(
              "Неподдерживаемый тип кодирования параметров алгоритма: " + format);
        }

        engineInit(params);
    }

    @Override
    protected String
    engineToString()
    {
        return spec.toString();
    }
}
