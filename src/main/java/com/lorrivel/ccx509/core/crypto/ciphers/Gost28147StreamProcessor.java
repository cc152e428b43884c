/*
 * Encrypts or decrypts a whole input stream with GOST 28147-89, in CFB or OFB mode as chosen by
 * the algorithm identifier's OID, and writes the result to an output stream. cryptData builds a
 * G28147CipherSpi from the identifier's IV and substitution table. It then pulls input in
 * fixed-size chunks through readFully, feeds each chunk to engineUpdate, and after end of stream
 * calls engineDoFinal once. The method closes neither stream.
 */
package com.lorrivel.ccx509.core.crypto.ciphers;

import com.lorrivel.ccx509.core.crypto.ciphers.g28147.G28147CipherSpi;
import com.lorrivel.ccx509.core.crypto.ciphers.g28147.G28147ParameterSpec;
import com.ixrodor.security.G28147Key;
import com.ixrodor.util.PLYUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;

import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;

/**
 * Класс, работающий со стандартными потоками ввода-вывода и алгоритмом Гост
 * 28147-89
 * 
 */
public class Gost28147StreamProcessor {
    /**
     * Input chunk size; the output buffer gets one extra cipher block on top of this.
     */
    private static final int BUFFER_SIZE = 65536;

    /**
     * Конструктор.
     */
    private Gost28147StreamProcessor() {
    }

    /**
     * Fills the buffer as far as the stream allows and returns the byte count, which is below
     * buffer.length only once read has reported end of stream.
     */
    private static int readFully(InputStream is, byte[] buffer)
            throws IOException {
        int totalBytesRead = 0;
        while (is.available() > -1 && (totalBytesRead < buffer.length)) {
            int bytesRead = is.read(buffer, totalBytesRead, buffer.length
                    - totalBytesRead);
            // A negative count means end of stream; the bytes gathered so far are still returned.
            if (bytesRead < 0) {
                break;
            }
            totalBytesRead += bytesRead;
        }
        return (totalBytesRead);
    }

    /**
     * Метод выполняет зашифрование или расшифрование данных, полученых из
     * входного потока, помещая результат в выходной поток.
     * 
     * @param encrypt
     *            true - зашифрование, false - расшифрование
     * @param plainDataStream
     *            входной поток данных
     * @param encryptedDataStream
     *            выходной поток данных
     * @param algId
     *            идентификационные параметры шифрования
     * @param key
     *            ключ шифрования
     * @return количество записанных в выходной поток байт
     * @throws IOException
     *             в случае возникновения ошибок ввода-вывода
     */
    public static long cryptData(boolean encrypt, InputStream plainDataStream,
            OutputStream encryptedDataStream, Gost28147AlgorithmIdentifier algId,
            G28147Key key) throws IOException {
        long totalBytesProcessed = 0;

        boolean cfbMode = false;

        int bytesRead, bytesProcessed;

        // Only the CFB and OFB OIDs are accepted; any other algorithm is rejected before any
        // cipher setup.
        if (algId.getAlgorithm().equals(DSTUObjectIdentifiers.gost28147_cfb)) {
            cfbMode = true;
        } else if (algId.getAlgorithm().equals(
                DSTUObjectIdentifiers.gost28147_ofb)) {
            cfbMode = false;
        } else {
            throw new IllegalArgumentException(MessageFormat.format(
                    "Непідтримуваний алгоритм шифрування: {0}.", algId
                            .getAlgorithm().getId()));
        }

        try {
            Gost28147AlgorithmParameterSpecOld spec = algId.get_spec();

            byte[] iv = spec.get_IV();
            // The IV is taken from the identifier's parameter spec and converted from bytes to
            // ints, the form G28147ParameterSpec takes.
            int[] ivInts = PLYUtils.bytesToInts(iv, 0, iv.length);
            G28147ParameterSpec paramSpec = new G28147ParameterSpec(spec.get_sbox(), ivInts);
            G28147CipherSpi spi = new G28147CipherSpi();
            spi.engineInit(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, paramSpec, null);
            spi.engineSetMode(cfbMode ? "CFB" : "OFB");

            byte[] buffer = new byte[BUFFER_SIZE];
            // One block larger than the input chunk, so engineUpdate output for a full chunk has
            // room.
            byte[] out = new byte[BUFFER_SIZE + spi.engineGetBlockSize()];

            // The loop reads until readFully returns no data, which happens only at end of stream.
            while (true) {
                bytesRead = readFully(plainDataStream, buffer);

                // A zero count from readFully means the stream is exhausted, so the loop stops
                // here.
                if (bytesRead <= 0) {
                    break;
                } else if (bytesRead > 0) {
                    bytesProcessed = spi.engineUpdate(buffer, 0, bytesRead, out, 0);
                    encryptedDataStream.write(out, 0, bytesProcessed);
                    totalBytesProcessed += bytesProcessed;
                }

            }
            // Zero-length final call flushes whatever the cipher still holds, and its output
            // counts toward the returned total.
            bytesProcessed = spi.engineDoFinal(buffer, 0, 0, out, 0);
            encryptedDataStream.write(out, 0, bytesProcessed);
            totalBytesProcessed += bytesProcessed;

        } catch (InvalidKeyException | InvalidAlgorithmParameterException
                | BadPaddingException | NoSuchAlgorithmException
                | ShortBufferException e) {
            // Checked cipher exceptions become IllegalArgumentException; IOException from either
            // stream is not caught and reaches the caller.
            throw new IllegalArgumentException(e.getLocalizedMessage(), e);
        }
        return totalBytesProcessed;
    }

}
