package com.lorrivel.ccx509.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Класс, содержащий некоторые полезные методы для чтения и записи потоков ввода-вывода
 */
public class StreamUtils {
	/**
	 * Прочитать весь контент файла в байтовый массив
	 * @throws IOException 
	 */
	public static final byte[] readFileFully(String filePath) throws IOException {
		try (InputStream is = new FileInputStream(filePath)) {
			return readStreamFully(is);
		}
	}
	/**
	 * Прочитать весь контент файла в байтовый массив
	 * @throws IOException 
	 */
	public static final byte[] readFileFully(File file) throws IOException {
		try (InputStream is = new FileInputStream(file)) {
			return readStreamFully(is);
		}
	}
	/**
	 * Прочитать поток ввода целиком в байтовый массив
	 * @throws IOException 
	 */
	public static final byte[] readStreamFully(InputStream is) throws IOException {
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
			// Reads whole chunks of 16 KB; a read of 0 bytes is skipped and the loop continues,
			// and only -1 ends it.
			byte[] buffer = new byte[16384]; // размер буфера равен 16кб
			while(true) {
				int bytes_read = is.read(buffer);
				if (bytes_read < 0)
					break;
				if (bytes_read > 0)
					bos.write(buffer, 0, bytes_read);
			}
			return bos.toByteArray();
		}
	}
	/**
	 * Прочитать поток результата целиком в байтовый массив, но не более указанного количества байтов
	 * @param size Количество байт, которое нужно прочитать. Если задано меньше 0,
	 * то будет прочитана вся доступная длина
	 * @throws IOException 
	 */
	public static final byte[] readStreamFully(InputStream is, long size) throws IOException {
		if (size < 0)
			return readStreamFully(is);
		// Array sizes are limited to int range, so larger sizes are refused before allocation.
		if (size > Integer.MAX_VALUE)
			throw new IOException(String.format(
				"Читання більше ніж %d байт не підтримується, запит на читання %d байт.",
				Integer.MAX_VALUE, size
			));
		byte[] buffer = new byte[(int)size];
		readStreamFully(is, buffer);
		return buffer;
	}
	/**
	 * Прочитать поток результата полностью в заданный буфер
	 * @throws IOException 
	 */
	public static void readStreamFully(InputStream is, byte[] buffer) throws IOException {
		int offset = 0;
		int bytesToRead = buffer.length;
		while (bytesToRead > 0) {
			int bytesRead = is.read(buffer, offset, bytesToRead);
			if (bytesRead < 0) {
				// This check never succeeds, because the loop only runs while bytesToRead > 0; end
				// of stream before the buffer is filled always throws.
				if (bytesToRead == 0)
					break;
				throw new IOException(String.format(
					"Кінець даних при спробі читання %d байт.", bytesToRead
				));
			}
			offset += bytesRead;
			bytesToRead -= bytesRead;
		}
	}
	/**
	 * Считать целое 32-битное из потока
	 * @throws IOException 
	 */
	public static int readInt32(InputStream is) throws IOException {
        // Little-endian order: the first byte is the lowest. For example, the bytes 01 02 03 04
        // give 0x04030201.
        byte[] bytes = StreamUtils.readStreamFully(is, 4);
        int intValue = (bytes[0] & 0xFF) |
            ((bytes[1] << 8) & 0xFF00) |
            ((bytes[2] << 16) & 0xFF0000) |
            ((bytes[3] << 24) & 0xFF000000);
        return intValue;
	}
	/**
	 * Считать целое 64-битное из потока
	 * @throws IOException 
	 */
	public static long readInt64(InputStream is) throws IOException {
        int low = readInt32(is);
        int high = readInt32(is);
        // The low half is masked so its sign bit does not spread into the high 32 bits; low=-1,
        // high=0 gives 0x00000000FFFFFFFF.
        long longValue = (low & 0xFFFFFFFFL) | ((long)high << 32);
		return longValue;
	}
	
	/**
	 * Записать 32-битное целое число
	 * @throws IOException 
	 */
	public static void writeInt32(OutputStream os, int intValue) throws IOException {
       byte[] bytes = new byte[4];
	   // Writes bytes in little-endian order, matching readInt32.
	   bytes[0] = (byte)(intValue & 0xFF);
	   bytes[1] = (byte)((intValue >>> 8) & 0xFF);
	   bytes[2] = (byte)((intValue >>> 16) & 0xFF);
	   bytes[3] = (byte)((intValue >>> 24) & 0xFF);
	   os.write(bytes);
	}
	
	/**
	 * Записать 64-битное целое число
	 * @throws IOException 
	 */
	public static void writeInt64(OutputStream os, long longValue) throws IOException {
       byte[] bytes = new byte[8];
	   // Little-endian order, matching readInt64: low 32 bits first, then high.
	   bytes[0] = (byte)(longValue & 0xFF);
	   bytes[1] = (byte)((longValue >>> 8) & 0xFF);
	   bytes[2] = (byte)((longValue >>> 16) & 0xFF);
	   bytes[3] = (byte)((longValue >>> 24) & 0xFF);
	   bytes[4] = (byte)((longValue >>> 32) & 0xFF);
	   bytes[5] = (byte)((longValue >>> 40) & 0xFF);
	   bytes[6] = (byte)((longValue >>> 48) & 0xFF);
	   bytes[7] = (byte)((longValue >>> 56) & 0xFF);
	   os.write(bytes);
	}
}
