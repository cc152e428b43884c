package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.DSTU4145Core.DSTUSignParams;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;

/**
 * Стандартный класс-спецификация для указания параметров алгоритма ДСТУ 4145.
 */
public final class DSTU4145AlgorithmParameterSpec
    implements AlgorithmParameterSpec {

    private DSTU4145AlgorithmIdentifier algId;

    public ASN1ObjectIdentifier get_algId_oid() {
        return algId.getAlgorithm();
    }

    public DSTU4145AlgorithmIdentifier getAlgId() {
        return algId;
    }

    public DSTU4145AlgorithmParameterSpec(DSTU4145AlgorithmIdentifier algId) {
        this.algId = algId;
    }

    /**
     * Создает спецификацию из параметров подписи; порядок байтов идентификатора алгоритма
     * определяется параметрами.
     * @param params
     */
    public DSTU4145AlgorithmParameterSpec(DSTUSignParams params) {
        // The flag is inverted because getInstance expects little-endian, while the parameters
        // report big-endian.
        boolean littleEndian = !params.is_big_endian();
        algId = DSTU4145AlgorithmIdentifier.getInstance(params, littleEndian);
    }

    public DSTUSignParams get_params() {
        return algId.get_parameters();
    }

    /**
     * Возвращает {@link DSTU4145AlgorithmParameterSpec} из массива байтов, предполагая, что
     * используется формат DER.
     * @param bytes
     * @return
     * @throws IOException
     */
    public static DSTU4145AlgorithmParameterSpec getInstance(byte[] bytes) throws IOException {
        try {
            // Any failure, including unchecked ones, is rethrown as IOException, the one checked
            // type the parameter API expects from decoding.
            DSTU4145AlgorithmIdentifier algId = DSTU4145AlgorithmIdentifier.getInstance(true, bytes);
            return new DSTU4145AlgorithmParameterSpec(algId);
        } catch(Exception e) {
            throw new IOException("Помилка у форматі параметрів алгоритму ДСТУ-4145: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Возвращает как DER-закодированный массив байтов.
     * @return
     * @throws IOException
     */
    public byte[] getEncoded() throws IOException {
        return algId.getDEREncoded();
    }

    @Override
    public String toString() {
        // The output is the algorithm OID, then a newline, then the parameters.
        StringBuffer sb = new StringBuffer();
        sb.append(get_algId_oid());
        sb.append('\n');
        sb.append(algId.get_parameters());
        return sb.toString();
    }

}
