package com.lorrivel.ccx509.core.crypto.ciphers.g28147;

import com.lorrivel.ccx509.core.utils.Utils;
import com.ixrodor.security.G28147;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147Sblock;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Основной класс шифрования по ГОСТ 28147-89<br>
 *
 */
public class G28147CipherSpi extends CipherSpi {

    /** Режим простой замены. */
    public static final int MODE_SS = 1;
    /** Режим гаммирования. */
    public static final int MODE_GAMMA = 2;
    /** Режим гаммирования с обратной связью. */
    public static final int MODE_GAMMAFB = 3;

    /** Текущий режим шифрования. */
    protected int m_nMode;
    /** Текущий режим работы шифра (шифрование или дешифрование). */
    protected int m_nCoderMode;
    /** Остаток открытых данных перед очередным шифрованием. */
    protected byte[] m_byRemainder = new byte[8];
    /** Размер остатка перед очередным шифрованием. */
    protected int m_nRemainderSize;

    /** Ключ шифрования. */
    protected G28147Key m_key;
    /** S-блоки подстановки. */
    protected G28147Sblock m_Sblock;
    /** Синхропосылка. */
    protected int[] m_nIV;
    /** Текущая гамма. */
    protected int[] m_nGamma;
    /** Генератор случайных чисел. */
    protected SecureRandom m_rnd;

    /** Состояние шифрования/дешифрования. */
    protected int state;

    /** Параметры алгоритма (не поддерживается, всегда null). */
    protected AlgorithmParameters m_algParams = null;

    /**
     * Возврат размера блока шифра.
     *
     * @return Размер блока: 8 байт.
     */
    @Override
    public int engineGetBlockSize() {
        return 8;
    }

    /**
     * Расчет размера результата.
     *
     * @param nInputLen
     *            Размер данных для шифрования (в байтах).
     *
     * @return Размер результата в байтах.
     */
    @Override
    public int engineGetOutputSize(final int nInputLen) {
        // Увеличиваем исходный размер на остаток, который мы несли из предыдущих операций.
        int nTotalLength = this.m_nRemainderSize + nInputLen;
        // Simple substitution encrypts whole blocks only, so a partial last block is given out whole.
        if (MODE_SS == this.m_nMode && Cipher.ENCRYPT_MODE == this.state) {
            nTotalLength = (nTotalLength + 7) & ~7;
        }

        return nTotalLength;
    }

    /**
     * Возврат вектора инициализации синхропосылки.
     *
     * @return Синхропосылка, если режим это поддерживает или null, в противном случае.
     */
    @Override
    public byte[] engineGetIV() {
        byte[] byIV = null;

        // Only the gamma modes carry a synchronization vector; simple substitution returns null.
        if (MODE_GAMMA == this.m_nMode || MODE_GAMMAFB == this.m_nMode) {
            byIV = new byte[8];

            // The two IV ints are written as eight bytes; the gamma modes always hold an IV.
            Utils.intsToBytes(this.m_nIV, 0, 2, byIV, 0);
        }

        return byIV;
    }

    /**
     * Возврат параметров алгоритма (всегда null).
     *
     * @return null
     */
    @Override
    public AlgorithmParameters engineGetParameters() {
        return this.m_algParams;
    }

    /**
     * Инициализация шифра.
     *
     * @param opmode
     *            режим работы шифра (шифрование или дешифрование)
     * @param key
     *            ключ шифрования/дешифрования
     * @param rnd
     *            Генератор случайных чисел
     * @exception InvalidKeyException
     *                ключ не инициализирован или не является ключом ГОСТ 28147-89
     */
    @Override
    public void engineInit(final int opmode, final Key key, final SecureRandom rnd)
            throws InvalidKeyException {
        // state holds the Cipher opmode; reset reads it to choose the coder mode.
        this.state = opmode;

        if (!(key instanceof G28147Key)) {
            throw new InvalidKeyException("key is not a G28147Key");
        }

        // Initialisation without parameters resets to default S-blocks, keeps a mode already set
        // (simple substitution otherwise) and leaves any earlier IV.
        this.m_Sblock = new G28147Sblock(); // S-блоки перестановки по умолчанию
        this.m_key = (G28147Key) key;
        if (0 == this.m_nMode) {
            this.m_nMode = MODE_SS; // режим шифрования по умолчанию
        }
        this.m_rnd = rnd;
        reset();
    }

    /**
     * Инициализация шифра с параметрами.
     *
     * @param opmode
     *            режим работы шифра (шифрование или дешифрование)
     * @param key
     *            ключ шифрования/дешифрования
     * @param params
     *            параметры шифрования: S-блоки и синхропосылка
     * @param rnd
     *            Генератор случайных чисел
     * @exception InvalidKeyException
     *                Неправильный ключ.
     * @exception InvalidAlgorithmParameterException
     *                Неправильные параметры алгоритма.
     */
    @Override
    public void engineInit(final int opmode, final Key key, final AlgorithmParameterSpec params,
            final SecureRandom rnd) throws InvalidKeyException, InvalidAlgorithmParameterException {
        this.state = opmode;
        this.m_rnd = rnd;
        initialize(key, params);
    }

    /**
     * Инициализация шифра с параметрами AlgorithmParameters (не поддерживается).
     *
     * @param opmode
     *            режим работы шифра (шифрование или дешифрование)
     * @param key
     *            ключ шифрования/дешифрования
     * @param params
     *            параметры алгоритма
     * @param rnd
     *            Генератор случайных чисел
     * @exception InvalidAlgorithmParameterException
     *                Всегда.
     */
    @Override
    public void engineInit(final int opmode, final Key key, final AlgorithmParameters params,
            final SecureRandom rnd) throws InvalidKeyException, InvalidAlgorithmParameterException {
        this.state = opmode;
        this.m_rnd = rnd;
        // The opmode and random source are stored before the exception, so they change even though
        // init fails.
        throw new InvalidAlgorithmParameterException("Not supported");
    }

    /**
     * Установка режима шифрования.
     *
     * @param mode
     *            ECB (или пустая строка) - простая замена, CBC или OFB - гаммирование,
     *            CFB - гаммирование с обратной связью.
     */
    @Override
    public void engineSetMode(final String mode) throws NoSuchAlgorithmException {
        // Простая замена
        if (mode.equalsIgnoreCase("ECB") || mode.equals("")) {
            this.m_nMode = MODE_SS;
        }
        // Гаммирование
        else if (mode.equalsIgnoreCase("CBC") || mode.equalsIgnoreCase("OFB")) {
            this.m_nMode = MODE_GAMMA;
        }
        // Гаммирование с обратной связью
        else if (mode.equalsIgnoreCase("CFB")) {
            this.m_nMode = MODE_GAMMAFB;
        }
        else { throw new NoSuchAlgorithmException(mode + " - unknown cipher mode"); }

        // A random IV is made only if none exists yet; an IV set by initialize is kept. Without a
        // random source from init a default one is used.
        if (MODE_SS != this.m_nMode && this.m_nIV == null) {
            makeRandomIV();
        }

        // Resetting copies the IV into the running gamma so the new mode starts from the sync
        // vector.
        reset();
    }

    /**
     * Makes a random IV from the random source of init, or from a default one without it.
     */
    private void makeRandomIV() {
        if (null == this.m_rnd) {
            this.m_rnd = new SecureRandom();
        }
        this.m_nIV = new int[2];
        this.m_nIV[0] = this.m_rnd.nextInt();
        this.m_nIV[1] = this.m_rnd.nextInt();
    }

    /**
     * Дополнение не поддерживается, вызов игнорируется.
     */
    @Override
    protected void engineSetPadding(final String szPadding) throws NoSuchPaddingException {
    }

    /**
     * Инициализация шифра. - Сохраняет ключ - Если параметры указаны, получает
     * S-блоки и синхропосылку - Если параметры не указаны, использует S-блоки
     * по умолчанию и обнуляет синхропосылку (в режимах гаммирования - случайная).
     * 
     * @param key
     *            Ключ шифрования.
     * @param params
     *            Нормальные параметры шифрования, S-блоки и синхропосылка.
     * @exception InvalidKeyException
     *                Неправильный ключ.
     * @exception InvalidAlgorithmParameterException
     *                Неправильные параметры алгоритма.
     */
    public void initialize(final Key key, final AlgorithmParameterSpec params)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (!(key instanceof G28147Key))
        {
            throw new InvalidKeyException("Not a G28147Key");
        }
        else {
            this.m_key = (G28147Key) key;

            if (null != params) {
                if (!(params instanceof G28147ParameterSpec))
                {
                    throw new InvalidAlgorithmParameterException(
                            "Not a G28147ParameterSpec");
                }
                else {
                    final G28147ParameterSpec myParams = (G28147ParameterSpec) params;

                    this.m_Sblock = myParams.getSblock();

                    if (null != myParams.getIV()) {
                        this.m_nIV = new int[2];
                        System.arraycopy(myParams.getIV(), 0, this.m_nIV, 0, 2);
                    }
                    else {
                        this.m_nIV = null;
                    }
                }
            }
            else {
                this.m_Sblock = new G28147Sblock(); // S-блоки перестановки по умолчанию
                this.m_nIV = null;
            }
        }

        if ((MODE_GAMMA == this.m_nMode || MODE_GAMMAFB == this.m_nMode) && null == this.m_nIV) {
            makeRandomIV();
        }

        reset();
    }

    /**
     * Сбрасывает состояние шифра в начальное: гаммирование начинается заново,
     * синхросигнал устанавливается в изначальное значение.
     */
    public void reset() {
        if (null != this.m_nIV) {
            // The gamma is a fresh copy, so encryption advancing it never alters the stored IV.
            this.m_nGamma = new int[2];
            this.m_nGamma[0] = this.m_nIV[0];
            this.m_nGamma[1] = this.m_nIV[1];
        }

        // Coder mode 0 encrypts and 1 decrypts; every other opmode is treated as decryption.
        if (Cipher.ENCRYPT_MODE == this.state) {
            this.m_nCoderMode = 0;
        }
        else {
            this.m_nCoderMode = 1;
        }

    }

    /**
     * Зашифровка поступивших данных в соответствии с режимом шифрования.
     * 
     * @param byInput
     *            данные, подлежащие зашифровке
     * @param nInputOffset
     *            смещение входных данных во входном буфере
     * @param nInputLen
     *            длина подлежащих зашифровке данных
     * @param byOutput
     *            выходной буфер, где - шифрованный вариант данных.
     * @param nOutputOffset
     *            смещение выходных данных в выходном буфере
     */
    public void processBlock(final byte[] byInput, final int nInputOffset,
            final int nInputLen, final byte[] byOutput, final int nOutputOffset) {
        switch (this.m_nMode) {
        // Простая замена
        case MODE_SS:
            // Data length is passed in 8-byte blocks, so bytes beyond a multiple of 8 are not
            // processed.
            G28147.CoderSS(this.m_nCoderMode, byInput, byOutput, nInputOffset, nInputLen / 8,
                    nOutputOffset, this.m_key, this.m_Sblock);
            break;
        // Гаммирование
        case MODE_GAMMA:
            G28147.CoderGamma(this.m_nCoderMode, byInput, byOutput, nInputOffset, nInputLen / 8,
                    nOutputOffset, this.m_nGamma, this.m_key, this.m_Sblock);
            break;
        // Гаммирование с обратной связью
        case MODE_GAMMAFB:
            G28147.CoderGammaFB(this.m_nCoderMode, byInput, byOutput, nInputOffset, nInputLen / 8,
                    nOutputOffset, this.m_nGamma, this.m_key, this.m_Sblock);
            break;
        default:
            break;
        }

        // Bit 2 is set after the first call and stays until reset, marking later calls as
        // continuations of the same stream.
        this.m_nCoderMode |= 2;
    }

    /**
     * Непосредственное шифрование/дешифрование.
     *
     * @param input
     *            Шифруемые/дешифруемые данные.
     * @param inputOffset
     *            Смещение данных в буфере input.
     * @param inputLen
     *            Размер шифруемых/дешифруемых данных.
     * @param output
     *            Буфер вывода зашифрованных/дешифрованных данных.
     * @param outputOffset
     *            Смещение в выходном буфере output.
     * @return Размер зашифрованных/дешифрованных данных в байтах, записанных в выходной буфер.
     * @throws ShortBufferException
     *             Очень короткий выходной буфер.
     */
    @Override
    public int engineUpdate(final byte[] input, final int inputOffset, final int inputLen,
            final byte[] output, final int outputOffset) throws ShortBufferException {
        // Определяем результат, который должен получиться
        int nOutputLen = (inputLen + this.m_nRemainderSize) & ~7;

        // Проверим размер выходного буфера
        if (nOutputLen > output.length - outputOffset) {
            throw new ShortBufferException("Buffer too short to hold result");
        }

        int currentInputOffset = inputOffset;
        int currentOutputOffset = outputOffset;
        int currentInputLen = inputLen;

        // Если в нашей коллекции остаток, то нам его нужно добить.
        if (this.m_nRemainderSize > 0) {
            // The held tail is completed to 8 bytes first so blocks line up across calls.
            int nBytesToProcess = 8 - this.m_nRemainderSize;
            if (nBytesToProcess > currentInputLen) {
                nBytesToProcess = currentInputLen;
            }

            if (nBytesToProcess != 0) {
                System.arraycopy(input, currentInputOffset, this.m_byRemainder, this.m_nRemainderSize,
                        nBytesToProcess);
                currentInputOffset += nBytesToProcess;
                currentInputLen -= nBytesToProcess;
                this.m_nRemainderSize += nBytesToProcess;
            }
        }

        // Если накопился весь хвост, то добавим его в начало результата
        if (this.m_nRemainderSize == 8) {
            processBlock(this.m_byRemainder, 0, 8, output, currentOutputOffset);
            currentOutputOffset += 8;
            this.m_nRemainderSize = 0;
        }

        // Шифруем целые блоки из оставшихся данных.
        int nBytesToProcess = currentInputLen & ~7;
        if (nBytesToProcess > 0) {
            processBlock(input, currentInputOffset, nBytesToProcess, output, currentOutputOffset);
            currentInputOffset += nBytesToProcess;
            currentInputLen -= nBytesToProcess;
            currentOutputOffset += nBytesToProcess;
        }

        // Оставшийся хвост добавим к остатку.
        if (currentInputLen != 0) {
            // Fewer than 8 bytes remain here; they wait for the next update or final call.
            System.arraycopy(input, currentInputOffset, this.m_byRemainder, 0, currentInputLen);
            this.m_nRemainderSize = currentInputLen;
        }

        return nOutputLen;
    }

    /**
     * Непосредственное шифрование/дешифрование.
     *
     * @param input
     *            шифруемые/дешифруемые данные
     * @param inputOffset
     *            смещение данных в байтовом массиве input
     * @param inputLen
     *            размер шифруемых/дешифруемых данных
     * @return зашифрованные/дешифрованные данные
     */
    @Override
    public byte[] engineUpdate(final byte[] input, final int inputOffset, final int inputLen) {
        int nOutputLen = (inputLen + this.m_nRemainderSize) & ~7;
        final byte[] byOutput = new byte[nOutputLen];

        try {
            nOutputLen = engineUpdate(input, inputOffset, inputLen, byOutput, 0);
        }
        catch (final ShortBufferException e) {
            // can't happen
        }

        return byOutput;
    }

    /**
     * Завершение шифрования/дешифрования, возврат результата в заданном
     * буфере.
     *
     * @param input
     *            Данные, которые нужно еще зашифровать
     * @param inputOffset
     *            Смещение в байтовом массиве input
     * @param inputLen
     *            Количество данных для шифрования
     * @param output
     *            Байтовый массив output, где будет результат операции
     * @param outputOffset
     *            Смещение в байтовом массиве output
     * @return Размер результата.
     */
    @Override
    public int engineDoFinal(final byte[] input, final int inputOffset, final int inputLen,
            final byte[] output, final int outputOffset) throws ShortBufferException,
            BadPaddingException {
        // The total is rounded only when encrypting by simple substitution; otherwise the final
        // partial block is cut to its true length.
        int nOutputLen = engineGetOutputSize(inputLen);
        int bytesProcessed = engineUpdate(input, inputOffset, inputLen, output, outputOffset);

        if (this.m_nRemainderSize != 0) {
            // The tail is zero-filled to a full block before processing; only the bytes up to
            // nOutputLen of the result are copied out.
            Arrays.fill(this.m_byRemainder, this.m_nRemainderSize, this.m_byRemainder.length,
                    (byte) 0);

            final byte[] block = new byte[8];
            processBlock(this.m_byRemainder, 0, this.m_byRemainder.length, block, 0);

            System.arraycopy(block, 0, output, outputOffset + bytesProcessed, nOutputLen - bytesProcessed);
            this.m_nRemainderSize = 0;
        }

        // Reset rewinds the gamma to the IV, so another message can follow with the same key and
        // IV.
        reset();

        return nOutputLen;
    }

    /**
     * Завершение шифрования/дешифрования, возврат результата в новом байтовом
     * массиве.
     *
     * @param input
     *            данные, которые нужно еще зашифровать
     * @param inputOffset
     *            смещение в байтовом массиве input
     * @param inputLen
     *            количество данных для шифрования
     * @return обработанные данные
     */
    @Override
    public byte[] engineDoFinal(final byte[] input, final int inputOffset, final int inputLen)
            throws BadPaddingException {
        int nOutputLen = engineGetOutputSize(inputLen);
        final byte[] byOutput = new byte[nOutputLen];

        try {
            engineDoFinal(input, inputOffset, inputLen, byOutput, 0);
        }
        catch (final ShortBufferException e) {
            // can't happen
        }

        return byOutput;
    }
}
