/*
 * Keeps a key container image in memory. It is filled from a stream or byte array at construction,
 * or later through the output stream it hands out. It is read back as bytes or as a fresh input
 * stream. Until something is written the buffer is null and reads yield zero bytes.
 */
package com.lorrivel.ccx509.utils;

import com.lorrivel.ccx509.CCX509KeyContainerIO;
import com.lorrivel.ccx509.CCX509RuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteArrayContainerIO implements CCX509KeyContainerIO {

	private static final byte[] nullBuffer = new byte[0];

	/**
	 * Возвращает массив байт, введённых в контейнер. Вместо null возвращает
	 * массив длины 0.
	 *
	 * @return Массив байтов.
	 * @throws IllegalStateException
	 */
	public byte[] getBytes() throws IllegalStateException {
		// Returns the shared empty array rather than null when nothing was written or after
		// invalidate_and_delete.
		if (null == os) {
			return nullBuffer;
		} else {
			return os.toByteArray();
		}
	}

	private ByteArrayOutputStream os = null;

	public ByteArrayContainerIO() {
	}

	/**
	 * Reads in 4096-byte chunks until end of stream, and leaves the stream open.
	 */
	public ByteArrayContainerIO(InputStream container) throws IOException {
		os = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (;;) {
			int bytesRead = container.read(buffer);
			if (bytesRead < 0) {
				break;
			} else if (bytesRead > 0) {
				os.write(buffer, 0, bytesRead);
			}
		}
	}

	public ByteArrayContainerIO(byte[] image) {
		os = new ByteArrayOutputStream();
		try {
			os.write(image);
		} catch (IOException e) {
			throw new CCX509RuntimeException(e);
		}
	}

	@Override
	public InputStream get_input_stream() throws IOException {
		if (null != os) {
			// Works on a copy of the buffer, so later writes do not show in a stream already
			// returned.
			return new ByteArrayInputStream(os.toByteArray());
		}
		// no data written yet: return an empty stream
		return new ByteArrayInputStream(nullBuffer);
	}

	@Override
	public OutputStream get_output_stream() throws IOException {
		// Each call starts a new buffer and drops any bytes held before.
		os = new ByteArrayOutputStream();
		return os;
	}

	@Override
	public void invalidate_and_delete() throws IOException {
		if (null != os) {
			os = null;
		}
	}

	@Override
	public int get_is_flags() {
		return 0;
	}

	@Override
	public int get_os_flags() {
		return 0;
	}

}
