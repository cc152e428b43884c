package com.lorrivel.ccx509.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class Utils {
    /**
     * Преобразование целочисленного BigInteger в байтовый массив заданной длины.
     * 
     * @param bn
     *            Целочисленное значение.
     * @param nBytesSize
     *            Размер выходного массива в байтах.
     * @return Массив байт, младшими байтами вначале.
     */
    public static final byte[] BigIntegerToBytes(BigInteger bn, int nBytesSize) {
        // toByteArray is big-endian two's complement and may carry a leading sign byte; the offset
        // below skips it. Example: 255 gives {0x00, 0xFF}, bitLength 8, one byte kept.
        byte[] byBigBytes = bn.toByteArray();
        int nBigSize = bn.bitLength();
        // Zero has bitLength 0 but still needs one output byte.
        if (nBigSize == 0) {
            nBigSize = 1;
        }
        // Rounds bits up to whole bytes: 9 bits -> 16 -> 2 bytes.
        nBigSize = ((nBigSize + 7) & (~7)) / 8;
        int nBigOffset = byBigBytes.length - nBigSize;
        // If nBytesSize is smaller than the value's byte length the result grows to fit, so it is
        // never truncated.
        byte[] byLitBytes = reverseArray(byBigBytes, nBigOffset, nBigSize, nBytesSize);
        return byLitBytes;
    }

    /**
     * Преобразование целочисленного BigInteger в обычный байтовый массив.
     * 
     * @param bn
     * @return Байтовый массив, старшими байтами первыми.
     */
    public static final byte[] BigIntegerToBigBytes(BigInteger bn) {
        byte[] byBigBytes = bn.toByteArray();
        int nBigSize = bn.bitLength();
        if (nBigSize == 0) {
            nBigSize = 1;
        }
        // Same byte count as BigIntegerToBytes, so the result has no sign byte: 255 gives {0xFF},
        // not {0x00, 0xFF}.
        nBigSize = ((nBigSize + 7) & (~7)) / 8;
        int nBigOffset = byBigBytes.length - nBigSize;

        byte[] byBytes = new byte[nBigSize];
        System.arraycopy(byBigBytes, nBigOffset, byBytes, 0, nBigSize);
        return byBytes;
    }

    /**
     * Преобразование целочисленного BigInteger в целочисленный массив.
     * 
     * @param bn
     *            Целочисленное значение.
     * @param nSize
     *            Минимальный размер промежуточного массива в байтах. Отрицательное значение - по размеру числа.
     * @return Массив целых, младшими байтами вначале.
     */
    public static final int[] BigIntegerToInts(BigInteger bn, int nSize) {
        byte[] byBigBytes = bn.toByteArray();
        int nBigSize = bn.bitLength();
        if (nBigSize == 0) {
            nBigSize = 1;
        }
        nBigSize = ((nBigSize + 7) & (~7)) / 8;
        if (nSize < 0) {
            nSize = nBigSize;
        }
        int nBigOffset = byBigBytes.length - nBigSize;
        byte[] byLitBytes = reverseArray(byBigBytes, nBigOffset, nBigSize, nSize);
        // Length -1 converts the whole padded array; a size not a multiple of 4 leaves the top int
        // zero-extended.
        int[] nInts = bytesToInts(byLitBytes, 0, -1);
        return nInts;
    }

    /**
     * Преобразование байтового массива с числом (младшие байты вначале) в BigInteger.
     * 
     * @param byData
     *            Массив данных.
     * @param nOffset
     *            Смещение в массиве.
     * @param nSize
     *            Размер данных или все данные с в массиве с заданным смещением.
     * @return Полученной число.
     */
    public static final BigInteger bytesToBigInteger(byte[] byData, int nOffset, int nSize) {
        if (nSize < 0) {
            nSize = byData.length - nOffset;
        }
        byte[] byTemp = Utils.reverseArray(byData, nOffset, nSize, nSize);
        // Signum 1 reads the bytes as unsigned, so a high top byte never yields a negative value.
        BigInteger bn = new BigInteger(1, byTemp);
        return bn;
    }

    /**
     * Преобразование целочисленного массива с числом (младшие целые вначале) в BigInteger.
     * 
     * @param nData
     *            Массив данных.
     * @param nOffset
     *            Смещение в массиве.
     * @param nSize
     *            Размер данных в int-ах или все данные с в массиве с заданным смещением.
     * @return Полученной число.
     */
    public static final BigInteger intsToBigInteger(int[] nData, int nOffset, int nSize) {
        if (nSize < 0) {
            nSize = nData.length - nOffset;
        }
        // nSize becomes a byte count from here; the call below divides it back to ints.
        nSize *= 4;
        byte[] byData = new byte[nSize];
        intsToBytes(nData, nOffset, nSize / 4, byData, 0);
        byte[] byTemp = Utils.reverseArray(byData, 0, nSize, nSize);
        BigInteger bn = new BigInteger(1, byTemp);
        return bn;

    }

    /**
     * Создает новый массив заданного размера, копируя его из существующего массив, меняя порядок байтов на обратный.
     * @param byData Исходный массив.
     * @param nOffset Смещение в исходном массиве.
     * @param nSize Размер перегруппировываемой части массива.
     * @param nDestSize Размер нового массива. 
     * @return Новый массив.
     */
    public static final byte[] reverseArray(byte[] byData, int nOffset, int nSize, int nDestSize) {
        if (nSize < 0) {
            nSize = byData.length - nOffset;
        }
        // The destination never shrinks below the copied size; extra bytes stay zero at the high
        // end.
        if (nSize > nDestSize) {
            nDestSize = nSize;
        }
        byte[] bytes = new byte[nDestSize];
        fillArray(bytes, 0, -1, (byte) 0);
        for (int nIndex = 0; nIndex < nSize; ++nIndex) {
            // Reads the source backwards from nOffset + nSize - 1, so byte 0 of the result is the
            // last source byte.
            bytes[nIndex] = byData[nSize - nIndex - 1 + nOffset];
        }
        return bytes;
    }

    /**
     * Заполняет массив bytes указанным значением.
     * @param bytes Массив.
     * @param nOffset Смещение (индекс первого байта, который нужно заполнить).
     * @param nSize Размер участка массива.
     * @param byValue Новое значение элементов массива.
     */
    public static final void fillArray(byte[] bytes, int nOffset, int nSize, byte byValue) {
        if (nSize < 0) {
            nSize = bytes.length - nOffset;
        }
        for (int nIndex = nOffset; nIndex < nOffset + nSize; ++nIndex) {
            bytes[nIndex] = byValue;
        }
    }

    /**
     * Преобразование массива целых значений в байтовый массив. Каждое целое преобразуется в 4 байта по-литлиндовски, младшими байтами впереди.
     * @param ints
     * @param nIntsOffset
     * @param nSize Размер в целых. Или отрицательное значение - все данные с указанной позиции.
     * @param bytes Массив. Размер массива д.б. достаточен (как minimum, nSize * 4 + nBytesOffset).
     * @param nBytesOffset
     */
    public static final void intsToBytes(int[] ints, int nIntsOffset, int nSize, byte[] bytes, int nBytesOffset) {
        if (nSize < 0) {
            nSize = ints.length - nIntsOffset;
        }
        // Each int yields 4 bytes, lowest first: 0x11223344 -> 44 33 22 11.
        for (int j = 0; j < nSize * 4; ++j) {
            bytes[j + nBytesOffset] = (byte) ((ints[j / 4 + nIntsOffset] >>> (8 * (j % 4))) & 0xff);
        }
    }

    /**
     * Преобразование массива целых значений в байтовый массив. Каждое целое преобразуется в 4 байта по-литлиндовски, младшими байтами впереди.
     * @param ints
     * @param nIntsOffset
     * @param nSize Размер в целых. Или отрицательное значение - все данные с указанной позиции.
     * @return Массив длинной nSize * 4 байт.
     */
    public static final byte[] intsToBytes(int[] ints, int nIntsOffset, int nSize) {
        if (nSize < 0) {
            nSize = ints.length - nIntsOffset;
        }
        byte[] bytes = new byte[nSize * 4];
        for (int j = 0; j < nSize * 4; ++j) {
            bytes[j] = (byte) ((ints[j / 4 + nIntsOffset] >>> (8 * (j % 4))) & 0xff);
        }
        return bytes;
    }

    /**
     * Преобразование байтов (по 4 байта на целое) в целое по-литлиндовски (младшими байтами вначале).
     * @param bytes
     * @param offset
     * @param length
     * @return
     */
    public static final int[] bytesToInts(byte[] bytes, int offset, int length) {
        if (length < 0) {
            length = bytes.length - offset;
        }
        // Rounds up so a trailing 1-3 bytes still get an int: 5 bytes -> 2 ints.
        int[] retval = new int[(length + 3) / 4];
        for (int j = 0; j < length; ++j)
            retval[j / 4] += (bytes[j + offset] & 0xff) << (8 * (j % 4));

        return retval;
    }

    /**
     * Возвращает true, если массивы left и right ссылаются на один и тот же массив или идентичны - одна длина, и
     * все элементы между собой равны. Если только один из них null - возвращает false.
     * 
     * @param left
     * @param right
     * @return true - по приведенным выше правилам, если то есть если значения между массивами одинаковы.
     */
    public static boolean equals(byte[] left, byte[] right) {
        if (left == right) {
            return true;
        }
        if (left == null || right == null) {
            return  false;
        }
        final int length = left.length;
        if (right.length != length) {
            return false;
        }
        for (int i = 0; i < length; ++i) {
            if (left[i] != right[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Возвращает 4 байта - целое значение представленное по-литлиндовски (младшими байтами вначале).
     * @param value
     * @return Возвращает 4 байта - целое значение представленное по-литлиндовски (младшими байтами вначале).
     */
    public static final byte[] toBytes(int value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (value & 0xff);
        bytes[1] = (byte) ((value >>> 8) & 0xff);
        bytes[2] = (byte) ((value >>> 16) & 0xff);
        bytes[3] = (byte) ((value >>> 24) & 0xff);
        return bytes;
    }
    
    /**
     * Прочитать целое значение представленное по-литлиндовски (младшими байтами вначле) из заданного потока данных.
     * @param is Поток данных.
     * @return Прочитанной целое число.
     * @throws IOException
     */
    public static final int readInt(InputStream is) throws IOException {
        byte[] bytes = new byte[4];
        int nRead = 0;
        // поток может вернуть данные частями
        while (nRead < bytes.length) {
            // A return of 0 does not end the loop; only a negative value (end of stream) does.
            int n = is.read(bytes, nRead, bytes.length - nRead);
            if (n < 0) {
                throw new IOException("Read incomplete.");
            }
            nRead += n;
        }
        // Masking with 0xFF stops sign extension of negative bytes before shifting.
        int value = ((bytes[0] & 0xFF) << 0) | ((bytes[1] & 0xFF) << 8) | ((bytes[2] & 0xFF) << 16) | ((bytes[3] & 0xFF) << 24);
        return value;
    }
    
    /**
     * Returns the lower-cased text before the first "://", or null when url is null or has no
     * "://".
     */
    public static final String getUrlScheme(String url) {
        String scheme = null;
        if (null != url) {
            int scheme_end_index = url.indexOf("://");
            if (scheme_end_index >= 0) {
                scheme = url.substring(0,  scheme_end_index).toLowerCase();
            } else {
                scheme = null;
            }
        } else {
            scheme = null;
        }
        return scheme;
    }

}
