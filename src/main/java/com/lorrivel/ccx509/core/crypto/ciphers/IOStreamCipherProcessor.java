package com.lorrivel.ccx509.core.crypto.ciphers;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.crypto.CipherDescriptor;
import com.lorrivel.ccx509.core.crypto.CipherDescriptors;
import com.ixrodor.security.SecretKeyEx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.ShortBufferException;

import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.crypto.BlockCipher;
import ply.bouncycastle.crypto.CipherParameters;
import ply.bouncycastle.crypto.params.KeyParameter;
import ply.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Процесс блочного шифрования/дешифрования.
 */
public class IOStreamCipherProcessor
{
    /** Размер буфера для чтения/записи данных блочным шифром. */
    private static final int BUFFER_SIZE = 60 * 1024;

    /**
     * Шифрование/дешифрование потока.
     *
     * @param encrypt
     *        Признак операции, шифрование (<code>true</code>) или
     *        дешифрование (<code>false</code>).
     * @param is
     *        Входной поток данных.
     * @param os
     *        Выходной поток, куда помещается результат шифрования.
     * @param algId
     *        Идентификатор шифра.
     * @param key
     *        Ключ шифрования.
     * @return Размер результата в байтах.
     *
     * @throws IOException
     *         Ошибка ввода/вывода при шифровании/дешифровании данных.
     * @throws CCX509UnsupportedAlgorithmException
     *         Неподдерживаемый алгоритм или ключ.
     */
    public static long cryptData(boolean encrypt, InputStream is,
            OutputStream os, AlgorithmIdentifier algId, SecretKeyEx key)
                    throws IOException, CCX509UnsupportedAlgorithmException {

        // Поиск дескриптора алгоритма.
        final CipherDescriptor desc = CipherDescriptors.getDesc(algId.getAlgorithm());

        // Only descriptors whose family name is exactly "Калина" pass; every other algorithm is
        // rejected before the key is looked at.
        if (!desc.getAlgFamilyName().equals("Калина")) {
            throw new CCX509UnsupportedAlgorithmException(
                    String.format("Непідтримуваний алгоритм шифрування: %s.", desc.getAlgName()));
        }

        // Поддерживаем только ключ типа Dstu7624SecretKey.
        if (!(key instanceof Dstu7624SecretKey)) {
            // The key must already be a Dstu7624SecretKey; no conversion from other SecretKeyEx
            // types is attempted.
            throw new CCX509UnsupportedAlgorithmException(
                    String.format("Неприпустимий тип об'єкта ключ для алгоритма %s.", desc.getAlgFamilyName()));
        }

        // Адаптируем ключ шифрования к нашему типу.
        final Dstu7624SecretKey secretKey = (Dstu7624SecretKey) key;

        // Получим параметры.
        final DEREncodable algIdParams = algId.getParameters();
        // A missing parameters field yields null here, and getIV() on it then throws
        // NullPointerException; the IV is required.
        final IVAlgorithmParameters ivAlgParams = IVAlgorithmParameters.getInstance(algIdParams);

        // Создадим шифр.
        final BlockCipher baseCipher = desc.getCipher();

        // Параметры шифра: ключ и вектор инициализации.
        final KeyParameter keyParam = new KeyParameter(secretKey.getKeyBytes());
        final CipherParameters cipherParams = new ParametersWithIV(keyParam, ivAlgParams.getIV());

        // Создадим потоковый шифр.
        final StreamBlockCipherProcessor cipher = new StreamBlockCipherProcessor(baseCipher);

        // Инициализируемся.
        cipher.init(encrypt, cipherParams);

        // Буфер для чтения.
        final byte[] buffer = new byte[BUFFER_SIZE];
        // Для записи.
        final byte[] outBuffer = new byte[buffer.length + baseCipher.getBlockSize()];

        // Размер результата.
        long bytesProcessed = 0;

        try {
            // The loop ends when read() reports the end of the stream.
            while (true) {
                final int bytesRead = is.read(buffer);
                if (bytesRead < 0) break;

                if (bytesRead > 0) {
                    // Шифруем/дешифруем.
                    final int count = cipher.update(buffer,
                            0, bytesRead, outBuffer, 0);

                    if (count > 0) {
                        // The output buffer is one block larger than the read buffer because
                        // update can flush a carried partial block plus all whole blocks of the
                        // new read.
                        os.write(outBuffer, 0, count);
                        bytesProcessed += count;
                    }
                }
            }

            // Дофиналим.
            final int count = cipher.doFinal(null, 0, 0, outBuffer, 0);

            // doFinal emits the held tail trimmed to its real length, so the total output equals
            // the total input with no padding.
            if (count > 0) {
                os.write(outBuffer, 0, count);
                bytesProcessed += count;
            }

            // Все.
            return bytesProcessed;
        } catch (ShortBufferException e) {
            // ShortBufferException is wrapped so callers only see the I/O exceptions declared by
            // this method.
            throw new IOException(e);
        }

    }
}
