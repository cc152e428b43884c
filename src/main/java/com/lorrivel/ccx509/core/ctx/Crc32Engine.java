package com.lorrivel.ccx509.core.ctx;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Обчислення CRC-32 (поліном 0xEDB88320, як у zlib) над даними, що передаються в update або
 * читаються з потоку методами read_*. Числа в потоці - у порядку little-endian.
 */
public class Crc32Engine extends CRC32 {
	public Crc32Engine() {
	}

	/**
	 * @param crc початкове значення; {@link CRC32} завжди починає нове обчислення (0)
	 */
	public Crc32Engine(int crc) {
	}

	public void reset(int crc) {
		reset();
	}

	public int getCrc32() {
		// Narrows the unsigned 32-bit value to int, so a CRC of 0x80000000 or more comes out
		// negative.
		return (int) getValue();
	}

	public int get_crc32() {
		return getCrc32();
	}

	/**
	 * Читає рівно length байт і додає їх до CRC.
	 */
	public byte[] read(InputStream is, int length) throws IOException {
		final byte[] data = new byte[length];
		int offset = 0;
		// InputStream.read may return fewer bytes than asked, so reading repeats until length
		// bytes have arrived.
		while (offset < length) {
			final int n = is.read(data, offset, length - offset);
			if (n < 0) {
				throw new EOFException("спроба читання після кінця файлу (файл пошкоджено?)");
			}
			offset += n;
		}
		// The CRC is updated only after all bytes were read; an EOFException leaves it unchanged.
		update(data);
		return data;
	}

	public byte read_byte(InputStream is) throws IOException {
		return read(is, 1)[0];
	}

	public short read_short(InputStream is) throws IOException {
		final byte[] b = read(is, 2);
		// Little-endian: bytes 34 12 give 0x1234.
		return (short) ((b[1] & 0xff) << 8 | (b[0] & 0xff));
	}

	public int read_int(InputStream is) throws IOException {
		final byte[] b = read(is, 4);
		return (b[3] & 0xff) << 24 | (b[2] & 0xff) << 16 | (b[1] & 0xff) << 8 | (b[0] & 0xff);
	}
}
