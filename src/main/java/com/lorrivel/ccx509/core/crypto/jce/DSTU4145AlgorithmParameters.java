package com.lorrivel.ccx509.core.crypto.jce;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public final class DSTU4145AlgorithmParameters
    extends AlgorithmParametersSpi {

    /**
     * Stays null until one of the engineInit methods runs. The encoding and toString methods
     * dereference it.
     */
    protected DSTU4145AlgorithmParameterSpec spec = null;

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException {
        if (paramSpec instanceof DSTU4145AlgorithmParameterSpec) {
            spec = (DSTU4145AlgorithmParameterSpec) paramSpec;
        } else {
            throw new InvalidParameterSpecException("Инициализация неподдерживаемым типом параметров: " + paramSpec.getClass().getName());
        }
    }

    @Override
    protected void engineInit(byte[] params) throws IOException {
        spec = DSTU4145AlgorithmParameterSpec.getInstance(params);
    }

    // формат не учитывается, параметры всегда декодируются одинаково
    @Override
    protected void engineInit(byte[] params, String format)
            throws IOException {
        spec = DSTU4145AlgorithmParameterSpec.getInstance(params);
    }

    /**
     * Метод, возвращающий спецификацию параметров алгоритма.
     *
     * @see java.security.AlgorithmParametersSpi#engineGetParameterSpec(Class)
     *
     * @param paramSpec требуемый класс спецификации алгоритма.
     * @throws InvalidParameterSpecException если класс спецификации параметров не поддерживается
     * @return {@link AlgorithmParameterSpec} требуемый класс параметров алгоритма.
     */
    @Override
    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec)
            throws InvalidParameterSpecException {
        try {
            // The cast succeeds only for DSTU4145AlgorithmParameterSpec and its supertypes. Any
            // other requested class ends in InvalidParameterSpecException.
            if (paramSpec != null) {
                return paramSpec.cast(spec);
            }
            // With a null class the stored spec is returned as is.
            return (T) spec;
        } catch (ClassCastException e) {
            throw new InvalidParameterSpecException("Unsupported spec type requested: " + paramSpec.getName());
        }
    }

    /**
     * Возвращает как DER-закодированный массив байтов.
     */
    @Override
    protected byte[] engineGetEncoded() throws IOException {
        return spec.getEncoded();
    }

    @Override
    protected byte[] engineGetEncoded(String format) throws IOException {
        // A null format, "X.509" or "ASN.1", in any letter case, produces the default encoding.
        // Every other format yields null rather than an exception.
        if (format == null || format.equalsIgnoreCase("X.509") || format.equalsIgnoreCase("ASN.1")) {
            return engineGetEncoded();
        } else {
            return null;
        }
    }

    @Override
    protected String engineToString() {
        return spec.get_params().toString();
    }

}
