package com.lorrivel.ccx509.core.crypto.ciphers;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;

import java.util.Arrays;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

import ply.bouncycastle.crypto.BlockCipher;
import ply.bouncycastle.crypto.CipherParameters;

/**
 * Потоковое шифрование/дешифрование данных заданным блочным шифром.
 * <p>
 * Не потокобезопасен.</p>
 */
public class StreamBlockCipherProcessor
{

    /** Шифр. */
    private final BlockCipher baseCipher;

    /** Остаток необработанных данных. */
    private byte[] remainder;

    /** Размер остатка. */
    private int remainderSize;

    /**
     * Создание движка шифра.
     *
     * @param cipher
     *            Заданный шифр.
     * @throws CCX509UnsupportedAlgorithmException  Недоступный алгоритм.
     */
    public StreamBlockCipherProcessor(final BlockCipher cipher)
            throws CCX509UnsupportedAlgorithmException {
        this.baseCipher = cipher;
        remainder = new byte[this.baseCipher.getBlockSize()];
        remainderSize = 0;
    }
    
    /**
     * Инициализация объекта.
     *
     * @param encrypt
     *                   <code>true</code> - шифрование,
     *                   <code>false</code> - дешифрование.
     * @param cipherParams
     *        Параметры шифрования/дешифрования.
     */
    public void init(final boolean encrypt, final CipherParameters cipherParams) {
        this.baseCipher.init(encrypt, cipherParams);
        remainderSize = 0;
    }

    // ======================================================================================
    // Шифрование и дешифрование.
    // ======================================================================================

    /**
     * Непрерывное шифрование/дешифрование.
     *
     * @param input
     *        Буфер для чтения данных.
     * @param inputOffset
     *        Смещение в буфере для чтения данных.
     * @param inputLen
     *        Кол-во байт данных для обработки.
     * @param output
     *        Буфер для вывода данных.
     * @param outputOffset
     *        Смещение в буфере для вывода данных.
     * @return Размер результата, записанного в буфер output.
     * @throws ShortBufferException
     *         Недостаточный размер буфера output.
     */
    public int update(final byte[] input, final int inputOffset,
            final int inputLen, final byte[] output, final int outputOffset)
            throws ShortBufferException {
        int blockLength = this.baseCipher.getBlockSize();
        // The mask rounds down to whole blocks and is valid only when the block size is a power of
        // two. Example: block 16, 5 held plus 40 new gives 45 & ~15 = 32.
        int outputLength = (inputLen + this.remainderSize) & ~(blockLength - 1);

        if (outputLength > output.length - outputOffset) {
            throw new ShortBufferException("Buffer too short to hold result");
        }

        int currentInputOffset = inputOffset;
        int currentOutputOffset = outputOffset;
        int currentInputLen = inputLen;

        if (this.remainderSize > 0) {
            // The held tail is topped up to a full block first so block boundaries stay continuous
            // across calls.
            int bytesToProcess = this.remainder.length - this.remainderSize;
            if (bytesToProcess > currentInputLen) {
                bytesToProcess = currentInputLen;
            }
            if (bytesToProcess != 0) {
                System.arraycopy(input, currentInputOffset, this.remainder,
                        this.remainderSize, bytesToProcess);
                currentInputOffset += bytesToProcess;
                currentInputLen -= bytesToProcess;
                this.remainderSize += bytesToProcess;
            }
        }

        // A completed held block is processed ahead of the new whole blocks to keep output in
        // input order.
        if (this.remainderSize == this.remainder.length) {
            processBlocks(this.remainder, 0, this.remainder.length, output, currentOutputOffset);
            currentOutputOffset += this.remainder.length;
            this.remainderSize = 0;
        }

        int bytesToProcess = currentInputLen & ~(blockLength - 1);
        if (bytesToProcess > 0) {
            processBlocks(input, currentInputOffset, bytesToProcess, output, currentOutputOffset);
            currentInputOffset += bytesToProcess;
            currentInputLen -= bytesToProcess;
            currentOutputOffset += bytesToProcess;
        }

        // Whatever is shorter than a block is kept for the next update or doFinal; it is always
        // less than one block.
        if (currentInputLen != 0) {
            System.arraycopy(input, currentInputOffset, this.remainder, 0, currentInputLen);
            this.remainderSize = currentInputLen;
        }

        return outputLength;
    }

    /**
     * Непрерывное шифрование/дешифрование.
     *
     * @param input
     *        Буфер для чтения данных.
     * @param inputOffset
     *        Смещение в буфере для чтения данных.
     * @param inputLen
     *        Кол-во байт данных для обработки.
     * @return Результат шифрования/дешифрования (всегда не <code>null</code>,
     *         даже если результатом является пустой массив).
     */
    public byte[] update(final byte[] input, final int inputOffset, final int inputLen) {
        // Same rounding as the buffer version, so the array is exactly the size the call writes.
        int outputLen = (inputLen + this.remainderSize) & ~(this.baseCipher.getBlockSize() - 1);
       final byte[] output = new byte[outputLen];

       try {
          update(input, inputOffset, inputLen, output, 0);
      }
       catch (ShortBufferException e) {
          // Исключение не возникает, поскольку буфер output создан нужного размера.
       }

       return output;
    }

    /**
     * Завершение потокового шифрования/дешифрования с записью результата в заданный буфер output.
     *
     * @param input
     *        Буфер для чтения данных.
     * @param inputOffset
     *        Смещение в буфере input для чтения данных.
     * @param inputLen
     *        Количество данных для шифрования/дешифрования.
     * @param output
     *        Буфер, куда будет помещен результат операции (всегда не <code>null</code>).
     * @param outputOffset
     *        Смещение в буфере output, куда помещать результат операции.
     * @return Размер результата.
     * @throws ShortBufferException
     *         Буфер недостаточного размера.
     */
    public int doFinal(final byte[] input, final int inputOffset, final int inputLen,
            final byte[] output, final int outputOffset) throws ShortBufferException {
        // The result length is input plus held bytes with no rounding; output must hold that many
        // bytes, yet update only checks room for the whole blocks.
        int outputLen = inputLen + this.remainderSize;
        int bytesProcessed = update(input, inputOffset, inputLen, output, outputOffset);
        if (this.remainderSize != 0) {
            // The partial block is zero-filled to a full block, processed, and only the first
            // remainderSize bytes of the result are written.
            Arrays.fill(remainder, this.remainderSize, this.remainder.length, (byte) 0);
            final byte[] block = new byte[this.baseCipher.getBlockSize()];

            processBlocks(remainder, 0, remainder.length, block, 0);

            System.arraycopy(block, 0, output, outputOffset + bytesProcessed, this.remainderSize);
        }

        // Reset clears the held tail and the base cipher so the object can be reused after init.
        reset();

        return outputLen;
    }

    /**
     * Завершение потокового шифрования/дешифрования.
     *
     * @param input
     *        Буфер для чтения данных.
     * @param inputOffset
     *        Смещение в буфере input для чтения данных.
     * @param inputLen
     *        Количество данных для шифрования/дешифрования.
     * @return Результат шифрования/дешифрования (всегда не <code>null</code>,
     *         даже если результатом является пустой массив).
     * @throws IllegalBlockSizeException
     *         Данные не кратны длине блока.
     */
    public byte[] doFinal(final byte[] input, final int inputOffset, final int inputLen)
            throws IllegalBlockSizeException {
        int outputLen = inputLen + this.remainderSize;
        final byte[] output = new byte[outputLen];

        try {
            doFinal(input, inputOffset, inputLen, output, 0);
        }
        catch (ShortBufferException e) {
            // Исключение не возникает, поскольку буфер output создан нужного размера.
        }

        return output;
    }

    // ======================================================================================
    // Внутренние методы.
    // ======================================================================================

    /**
     * Шифрование/дешифрование данных, длина известна и кратна длине блока.
     *
     * @param input
     *        Буфер для чтения данных.
     * @param inOff
     *        Смещение данных в буфере input.
     * @param inCount
     *        Кол-во байт для обработки.
     * @param output
     *        Буфер для вывода результата операции.
     * @param outOff
     *        Смещение в буфере output для записи результата.
     */
    public void processBlocks(final byte[] input, final int inOff, final int inCount,
            final byte[] output, final int outOff) {
        // Any bytes past the last whole block in inCount are silently ignored.
        int blockCount = inCount / this.baseCipher.getBlockSize();

        int cipherInOff = inOff;
        int cipherOutOff = outOff;
        for (int blockIndex = 0; blockIndex < blockCount; blockIndex++) {
            this.baseCipher.processBlock(input, cipherInOff, output, cipherOutOff);
            cipherInOff += this.baseCipher.getBlockSize();
            cipherOutOff += this.baseCipher.getBlockSize();
        }
    }

    /**
     * Сброс шифра для продолжения с начального состояния.
     */
    public void reset() {
        this.remainderSize = 0;

        this.baseCipher.reset();
    }

}
