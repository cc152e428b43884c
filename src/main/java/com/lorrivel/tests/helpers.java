package com.lorrivel.tests;

/**
 * Класс содержи вспомогательные функции для тестирования.
 */
public class helpers {
    //region Конвертация ключа ГОСТ 28147-89
    /** Преобразование ключа ГОСТ 28147-89 из пословной в побайтовую форму */
    public static byte[] ConvertLongKeyFromGost28147(int[] Key) {
        int i = 0;
        byte[] out = new byte[Key.length * 4];

        // Words are emitted last word first, each in little-endian byte order; for example, {A, B}
        // becomes the bytes of B followed by the bytes of A.
        for (int nIndex = (Key.length - 1); nIndex >= 0; nIndex--)
        {
            int temp = Key[nIndex];

            out[i++] = (byte)(temp & 0xff);
            out[i++] = (byte)((temp >> 8) & 0xff);
            out[i++] = (byte)((temp >> 16) & 0xff);
            out[i++] = (byte)((temp >> 24) & 0xff);
        }

        return out;
    }
    //endregion
}
