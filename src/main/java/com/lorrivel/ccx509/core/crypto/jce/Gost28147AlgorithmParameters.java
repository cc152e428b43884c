/*
 * Implements the JCA AlgorithmParameters service for GOST 28147-89 by holding one parameter spec.
 * The spec is converted to and from DER through the ASN.1 class of the same name in the ciphers
 * package. Any of the three init methods sets the spec, and the encoding and getParameterSpec
 * methods read it, so an init call has to come first. The variants that take a format accept only
 * DER-style names and then defer to the plain variants.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmParameterSpecOld;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * Провайдер JCA для перетворення між параметрами ГОСТ 28147-89 (синхропосилка і таблиця замін) та
 * їх ASN.1-поданням.
 */
public final class Gost28147AlgorithmParameters extends AlgorithmParametersSpi {
    /**
     * Специфікація параметрів
     */
    private Gost28147AlgorithmParameterSpecOld spec;

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
        // A null spec is also rejected, and the message then shows "null".
        if (!(paramSpec instanceof Gost28147AlgorithmParameterSpecOld)) {
            throw new InvalidParameterSpecException(
                    "Непідтримуваний тип параметрів: " + (paramSpec == null ? null : paramSpec.getClass().getName()));
        }
        spec = (Gost28147AlgorithmParameterSpecOld) paramSpec;
    }

    @Override
    protected void engineInit(byte[] params) throws IOException {
        try {
            // The fully qualified name is needed because this class has the same simple name;
            // decoding errors are rethrown as IOException, the type this method declares.
            spec = com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmParameters.getInstance(params).get_spec();
        } catch (IllegalArgumentException e) {
            throw new IOException("Неприпустимий формат параметрів ГОСТ 28147-89: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    protected void engineInit(byte[] params, String format) throws IOException {
        checkFormat(format);
        engineInit(params);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec)
            throws InvalidParameterSpecException {
        // isInstance accepts the requested class or any of its supertypes, so asking for
        // AlgorithmParameterSpec.class returns the stored spec.
        if (paramSpec.isInstance(spec)) {
            return (T) spec;
        }
        throw new InvalidParameterSpecException("Непідтримуваний тип: " + paramSpec.getName());
    }

    @Override
    protected byte[] engineGetEncoded() throws IOException {
        // The spec is re-encoded on each call rather than cached.
        return new com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmParameters(spec).getDEREncoded();
    }

    @Override
    protected byte[] engineGetEncoded(String format) throws IOException {
        checkFormat(format);
        return engineGetEncoded();
    }

    @Override
    protected String engineToString() {
        return "GOST 28147-89 parameters";
    }

    /**
     * Як і для ГОСТ 34.311: null, "ASN.1" та "X.509" означають DER-кодування.
     */
    private static void checkFormat(String format) throws IOException {
        // The comparison ignores case, so "asn.1" is accepted, and null selects the default DER
        // form.
        if (format != null && !format.equalsIgnoreCase("ASN.1") && !format.equalsIgnoreCase("X.509")) {
            throw new IOException("Непідтримуваний формат кодування параметрів: " + format);
        }
    }
}
