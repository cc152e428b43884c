package com.lorrivel.ccx509.core.crypto.jce;

import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147AlgorithmParameterSpecOld;
import com.lorrivel.ccx509.core.crypto.DSTUSecureRandom;
import com.ixrodor.security.G28147;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147Sblock;
import com.ixrodor.util.PLYUtils;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Провайдер ГОСТ 28147-89, реализация CipherSpi
 * 
 */
public final class Gost28147Cipher extends CipherSpi {
	/**
	 * Режим ECB
	 */
	protected static final int MODE_ECB = 1;
	/**
	 * Потоковый режим
	 */
	protected static final int MODE_STREAM = 2;
	/**
	 * Режим CFB
	 */
	protected static final int MODE_CFB = 3;
	/**
	 * Режим шифрования ключей согласования
	 */
	protected static final int MODE_GOSTWRAP = 4;
	/**
	 * Размер блока для шифрования блочным режимом.
	 */
	public static final int ECB_BLOCK_SIZE = 8;
	/**
	 * Нет дополнения.
	 */
	public static final String PADDING_NONE = "NOPADDING";
	/**
	 * Алгоритм PKCS#5 (выравнивание по границе).
	 */
	public static final String PADDING_PKCS5 = "PKCS5PADDING";
	/**
	 * Дополнение длины как в ISO10126.
	 */
	public static final String PADDING_ISO10126 = "ISO10126PADDING";
	/**
	 * Режим дополнения блока не используется
	 */
	protected static final int PADDING_MODE_NONE = 0;
	/**
	 * Алгоритм PKCS#5
	 */
	protected static final int PADDING_MODE_PKCS5 = 1;
	/**
	 * Режим дополнения как в ISO10126
	 */
	protected static final int PADDING_MODE_ISO10126 = 2;
	/**
	 * Флаги
	 */
	protected int g28147_flags;
	/**
	 * Текущий режим
	 */
	protected int mode;
	/**
	 * Текущий режим, как ей бы его определил JCE
	 */
	protected int spi_mode;
	/**
	 * Текущий режим дополнения
	 */
	protected int padding_mode;
	/**
	 * Текущий ключ
	 */
	protected Gost28147SecretKey key;
	/**
	 * Текущая таблица замен
	 */
	protected G28147Sblock sbox;
	/**
	 * IV-вектор
	 */
	protected int[] iv;
	/**
	 * Буфер гаммы
	 */
	protected int[] gamma;
	/**
	 * Объект ГПСЧ
	 */
	protected SecureRandom random;
	/**
	 * Буфер для числа байт, не кратного кол-ву байт в блоке. Для шифрования -
	 * это переносимый остаток. Для расшифрования - с этого остатка снимается
	 * дополнение.
	 */

	protected byte[] remainder;
	/**
	 * Кол-во байт в остатке
	 */
	protected int remainder_size;

	/**
	 * Создает объект.
	 */
	public Gost28147Cipher() {
		super();
		// Every buffering path assumes remainder.length equals ECB_BLOCK_SIZE.
		remainder = new byte[ECB_BLOCK_SIZE];
		mode = MODE_ECB;
		g28147_flags = 0;
		spi_mode = 0;
		key = null;
		sbox = null;
		iv = null;
		remainder_size = 0;
		// Without engineSetPadding the cipher is ECB with PKCS5 padding.
		padding_mode = PADDING_MODE_PKCS5;
		random = null;
	}

	/**
	 * Возвращает состояние шифратора в исходное.
	 * 
	 */
	void reset_cipher() {
		// Restarting gamma from iv means a following message on the same instance begins with the
		// same IV.
		if ((mode == MODE_STREAM || mode == MODE_CFB) && iv != null) {
			if (gamma == null)
				gamma = new int[2];
			gamma[0] = iv[0];
			gamma[1] = iv[1];
		}
		remainder_size = 0;
		// Clearing bit 2 makes the next process_blocks call treat its data as the first block
		// again.
		g28147_flags &= ~2;
	}

	/**
	 * Оборачивает шифруемый ключ.
	 * 
	 * @param key_to_be_wrapped
	 *            Шифруемый ключ
	 * @return Зашифрованный ключ.
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 */
	@Override
	protected byte[] engineWrap(Key key_to_be_wrapped)
	throws InvalidKeyException, IllegalBlockSizeException {
		// The wrapped layout is 8 IV bytes, then the key bytes, then a 4-byte imito word. The
		// whole buffer is then reversed and encrypted a second time under a fixed IV, and
		// engineUnwrap undoes these steps in reverse order.
		byte[] cek;
		cek = key_to_be_wrapped.getEncoded();

		// Keys with no encoding are rejected because the encoded bytes are what get wrapped.
		if (cek == null || cek.length < 1) {
			throw new InvalidKeyException(
					"Ошибка DER-кодирования ключа.");
		}

		// For a 32-byte key the output is 32 + 4 + 8 = 44 bytes.
		final int output_length = cek.length + 4 + ECB_BLOCK_SIZE;
		// sum(CEK) + ICV
		int result_offset = ECB_BLOCK_SIZE;
		byte[] output = new byte[cek.length + 4 + ECB_BLOCK_SIZE];
		int[] imito = new int[2];
		imito[0] = imito[1] = 0;
		// | imito(0) | imito(1) |
		final int full_blocks = cek.length & ~7;
		G28147.Imit(cek, 0, full_blocks / ECB_BLOCK_SIZE, imito, key, sbox);
		if (cek.length - full_blocks > 0) {
			// The partial block is zero-filled before the imito step. engineUnwrap zero-fills the
			// same way, so both sides compute the same value.
			PLYUtils.fillArray(remainder, (byte) 0);
			System.arraycopy(cek, full_blocks, remainder, 0, cek.length
					- full_blocks);
			G28147.Imit(remainder, 0, 1, imito, key, sbox);
		}
		System.arraycopy(cek, 0, output, result_offset, cek.length);
		// | imito(0) | imito(1) |
		byte[] temp_buffer = PLYUtils.intsToBytes(imito, 0, 1);
		// | imito(0) | imito(1) |
		// (sum(cek) + 4)
		System.arraycopy(temp_buffer, 0, output, result_offset + cek.length,
				temp_buffer.length);
		// | iv(0) | iv(1) | // | cek .. | imito(0) | imito(1) |

		// generate iv
		int[] iv = new int[2];
		// The inner IV comes from the generator stored by engineInit, so engineInit must have been
		// given one.
		int[] gamma = new int[2];
		iv[0] = random.nextInt();
		iv[1] = random.nextInt();
		gamma[0] = iv[0];
		gamma[1] = iv[1];
		temp_buffer = PLYUtils.intsToBytes(iv, 0, iv.length);

		// iv
		System.arraycopy(temp_buffer, 0, output, 0, temp_buffer.length);

		result_offset = 0;
		// encrypting cek
		int full_blocks_size = (cek.length + 4) & ~7;
		// Flag 0 marks the first block of the inner pass. The tail below uses flag 2 to continue
		// the same gamma.
		G28147.CoderGammaFB(0, output, output, ECB_BLOCK_SIZE + result_offset,
				full_blocks_size / ECB_BLOCK_SIZE, ECB_BLOCK_SIZE + result_offset, gamma,
				key, sbox);
		// For a 32-byte key the key and imito span 36 bytes: 32 bytes in whole blocks and a 4-byte
		// tail.
		if (cek.length + 4 - full_blocks_size > 0) {
			System
					.arraycopy(output, ECB_BLOCK_SIZE + full_blocks_size,
							remainder, 0, cek.length + 4 - full_blocks_size);
			G28147.CoderGammaFB(2, remainder,
					remainder, 0, 1, 0, gamma, key, sbox);
			System
					.arraycopy(remainder, 0, output,
							ECB_BLOCK_SIZE + full_blocks_size, cek.length + 4
									- full_blocks_size);
		}

		// Reversing the bytes puts the IV at the end before the outer encryption. engineUnwrap
		// reverses again after its first decryption.
		PLYUtils.reverse_array(output, 0, output_length);

		// These fixed outer IV words must equal those in engineUnwrap, or no wrapped key can be
		// unwrapped.
		iv[0] = 748870986;
		iv[1] = 86108281;
		// For the 44-byte example this gives 40 bytes in whole blocks and a 4-byte tail.
		full_blocks_size = (output_length & ~7);
		G28147.CoderGammaFB(0, output, output, 0, full_blocks_size / ECB_BLOCK_SIZE, 0, iv,
				key, sbox);
		if (output_length - full_blocks_size > 0) {
			System.arraycopy(output, full_blocks_size, remainder, 0,
					output_length - full_blocks_size);
			G28147.CoderGammaFB(2, remainder,
					remainder, 0, 1, 0, iv, key, sbox);
			System.arraycopy(remainder, 0, output, full_blocks_size,
					output_length - full_blocks_size);
		}
		// Restores streaming state, because wrapping reuses the shared remainder buffer.
		reset_cipher();

		return output;
	}

	/**
	 * Производит операцию расшифровки данных.
	 * 
	 * @param wrappedKey
	 *            Данные, которые нужно расшифровать.
	 * @param wrappedKeyAlgorithm
	 *            Алгоритм расшифровываемого ключа.
	 * @param wrappedKeyType
	 *            Тип расшифровываемого ключа
	 * @return Расшифрованные данные
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 */
	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
			int wrappedKeyType) throws InvalidKeyException,
			NoSuchAlgorithmException {

		// Works on a copy, so the caller's array is never decrypted in place.
		final byte[] temp_buffer = new byte[wrappedKey.length];
		System.arraycopy(wrappedKey, 0, temp_buffer, 0, wrappedKey.length);

		// Subtracts the 8 IV bytes and the 4 imito bytes. Anything shorter than 13 bytes leaves no
		// key material and is rejected below.
		final int output_length = temp_buffer.length - 8 - 4;
		// encrypted(sum(CEK)+ICV)
		final int result_offset = 0;

		if (output_length <= 0) {
			throw new InvalidKeyException(
					"Недопустимый размер зашифрованного ключа: "
							+ temp_buffer.length);
		}

		int[] iv = new int[2];
		// These must match the fixed outer IV used in engineWrap.
		iv[0] = 748870986;
		iv[1] = 86108281;

		// encrypted(sum(CEK)+ICV)
		int full_blocks_size = (temp_buffer.length & ~7);

		G28147.CoderGammaFB(1, temp_buffer, temp_buffer, result_offset,
				full_blocks_size / ECB_BLOCK_SIZE, result_offset, iv, key, sbox);

		if (temp_buffer.length - full_blocks_size > 0) {
			System.arraycopy(temp_buffer, full_blocks_size, remainder, 0,
					temp_buffer.length - full_blocks_size);
			G28147.CoderGammaFB(1, remainder, remainder, 0, 1, 0, iv, key, sbox);
			System.arraycopy(remainder, 0, temp_buffer, full_blocks_size,
					temp_buffer.length - full_blocks_size);
		}

		// Undoes the reversal done by engineWrap, which puts the inner IV back in the first 8
		// bytes.
		PLYUtils.reverse_array(temp_buffer, 0, temp_buffer.length);

		// The inner IV is whatever the first 8 bytes now hold.
		iv = PLYUtils.bytesToInts(temp_buffer, 0, 8);
		// Subtraction binds tighter than &, so this is (length - 8) rounded down to a multiple of
		// 8.
		full_blocks_size = (temp_buffer.length - 8 & ~7);
		G28147.CoderGammaFB(1, temp_buffer, temp_buffer,
				ECB_BLOCK_SIZE + result_offset, full_blocks_size / ECB_BLOCK_SIZE,
				ECB_BLOCK_SIZE + result_offset, iv, key, sbox);

		if (temp_buffer.length - 8 - full_blocks_size > 0) {
			System.arraycopy(temp_buffer, full_blocks_size + 8, remainder, 0,
					temp_buffer.length - 8 - full_blocks_size);
			G28147.CoderGammaFB(1, remainder, remainder, 0, 1, 0, iv, key, sbox);
			System.arraycopy(remainder, 0, temp_buffer, full_blocks_size + 8,
					temp_buffer.length - 8 - full_blocks_size);
		}

		// The last 4 bytes are the imito word that engineWrap stored after the key.
		int cek_imit = PLYUtils
				.bytes_to_int(temp_buffer, temp_buffer.length - 4, 4);

		full_blocks_size = (output_length & ~7);
		// The iv array is reused as the imito accumulator, so it must start at zero, as in
		// engineWrap.
		iv[0] = iv[1] = 0;

		G28147.Imit(temp_buffer, 8, full_blocks_size / ECB_BLOCK_SIZE, iv, key, sbox);

		if (output_length - full_blocks_size > 0) {
			PLYUtils.fillArray(remainder, (byte) 0);
			System.arraycopy(temp_buffer, full_blocks_size + 8, remainder, 0,
					output_length - full_blocks_size);
			G28147.Imit(remainder, 0, 1, iv, key, sbox);
		}
		// check imito
		if (cek_imit != iv[0]) {
			throw new InvalidKeyException(
					"Нарушена целостность расшифрованного ключа.");
		}

		// create Session Key
		byte[] encoded_key = new byte[output_length];
		System.arraycopy(temp_buffer, 8, encoded_key, 0, output_length);

		Key unwrapped_key = null;
		// Only secret keys can be returned. A SecretKeyFactory must exist for wrappedKeyAlgorithm,
		// or getInstance throws.
		if (wrappedKeyType == Cipher.SECRET_KEY) {
			try {
				SecretKeySpec secret_key_spec = new SecretKeySpec(encoded_key,
						wrappedKeyAlgorithm);
				SecretKeyFactory sk_factory = SecretKeyFactory
						.getInstance(wrappedKeyAlgorithm);
				SecretKey secret_key = sk_factory
						.generateSecret(secret_key_spec);
				unwrapped_key = secret_key;
			} catch (InvalidKeySpecException e) {
				throw new InvalidKeyException(e);
			}
			reset_cipher();
		} else {
			throw new NoSuchAlgorithmException(
					"Неподдерживаемый тип ключа: "
							+ wrappedKeyType);
		}
		return unwrapped_key;
	}

	/**
	 * Выполняет завершающий шаг криптографической операции шифрования.
	 * 
	 * @param input
	 *            входные данные
	 * @param input_offset
	 *            смещение
	 * @param input_len
	 *            длина
	 * @return результат операции
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	@Override
	protected byte[] engineDoFinal(byte[] input, int input_offset, int input_len)
			throws IllegalBlockSizeException, BadPaddingException {

		int output_size = input_len + remainder_size;
		if (mode == MODE_ECB) {
			if ((output_size & ~(ECB_BLOCK_SIZE)) != 0) {
				output_size = (output_size + ECB_BLOCK_SIZE)
						& ~(ECB_BLOCK_SIZE - 1);
			} else {
				output_size = ((output_size + ECB_BLOCK_SIZE) & ~(ECB_BLOCK_SIZE - 1))
						+ ECB_BLOCK_SIZE;
			}
		}
		try {
			// The trimming below returns exactly the bytes written, and an empty array when
			// nothing was written.
			byte[] output = new byte[output_size];
			final int ret_size = engineDoFinal(input, input_offset, input_len,
					output, 0);
			if (ret_size == 0)
				return new byte[0];
			else if (ret_size == output.length) {
				return output;
			} else {
				byte[] buf = new byte[ret_size];
				System.arraycopy(output, 0, buf, 0, ret_size);
				return buf;
			}
		} catch (ShortBufferException e) {
			throw new RuntimeException("Неожиданная ошибка: " + e.getMessage(),
					e);
		}
	}

	/**
	 * Производит шифрование блоков данных, выбранным режимом шифрования.
	 * 
	 * @param input
	 *            Входные данные для шифрования
	 * @param input_offset
	 *            Смещение данных для шифрования.
	 * @param input_len
	 *            Длина данных для шифрования.
	 * @param output
	 *            Буфер для шифрованных данных.
	 * @param output_offset
	 *            Смещение в буфере зашифрованных данных.
	 */
	private void process_blocks(byte[] input, int input_offset, int input_len,
			byte[] output, int output_offset) {

		switch (mode) {
		case MODE_ECB:
			G28147.CoderSS(g28147_flags, input, output, input_offset, input_len
					/ ECB_BLOCK_SIZE, output_offset, key, sbox);
			break;
		case MODE_STREAM:
			G28147.CoderGamma(g28147_flags, input, output, input_offset,
					input_len / ECB_BLOCK_SIZE, output_offset, gamma, key,
					sbox);
			break;
		case MODE_CFB:
			G28147.CoderGammaFB(g28147_flags, input, output, input_offset,
					input_len / ECB_BLOCK_SIZE, output_offset, gamma, key,
					sbox);
			break;
		default:
			throw new RuntimeException(
					"Внутренняя ошибка. Неизвестный режим шифратора: " + mode);
		}
		// далее - никакого первого блока
		g28147_flags |= 2;
	}

	/**
	 * Выполняет один шаг криптографической операции шифрования, путем
	 * последовательного вызова движка для обработки блоков данных.
	 * 
	 * @param input_offset
	 *            смещение
	 * @param input_len
	 *            длина
	 * @return число байт, записанных в выходной буфер
	 * @throws ShortBufferException
	 *             в случае если оутпут буфер не достаточен для хранения данных
	 *             шага операции шифрования.
	 */
	@Override
	protected int engineUpdate(byte[] input, int input_offset, int input_len,
			byte[] output, int output_offset) throws ShortBufferException {
		if (input_len == 0)
			return 0;
		final int org_output_offset = output_offset;
		int output_len = output.length - output_offset;
		if (output_len < 0)
			throw new ShortBufferException(
					"Недостаточный размер буфера: " + output_len);

		// сначала нужно дополнить остаток данными из буфера
		if (remainder_size > 0) {
			int bytes_to_copy;
			if (input_len > remainder.length - remainder_size) {
				bytes_to_copy = remainder.length - remainder_size;
			} else {
				bytes_to_copy = input_len;
			}
			System.arraycopy(input, input_offset, remainder, remainder_size,
					bytes_to_copy);
			input_offset += bytes_to_copy;
			input_len -= bytes_to_copy;
			remainder_size += bytes_to_copy;
		}
		// если остаток дополнен, то можно его зашифровать
		if (remainder_size == remainder.length && input_len > 0) {
			if (output_len < remainder.length) {
				throw new ShortBufferException(
						"Недостаточный размер буфера: "
								+ output_len);
			}
			process_blocks(remainder, 0, remainder.length, output,
					output_offset);
			output_len -= remainder.length;
			output_offset += remainder.length;
			remainder_size = 0;
		}
		// теперь запишем данных не более, чем осталось на буфере или сколько
		// есть
		if (input_len >= ECB_BLOCK_SIZE) {
			int bytes_to_process = input_len;
			// In padded ECB decryption the last whole block is held back in remainder, so that
			// doFinal can strip the padding. With 16 bytes of input, 8 are processed here and 8
			// are kept.
			if (spi_mode == Cipher.DECRYPT_MODE && mode == MODE_ECB
					&& padding_mode != PADDING_MODE_NONE) {
				// при расшифровании нельзя обрабатывать последний блок, т. к.
				// неизвестно где кончаются данные.
				bytes_to_process &= ~(ECB_BLOCK_SIZE - 1);
				if (bytes_to_process == input_len) {
					bytes_to_process -= ECB_BLOCK_SIZE;
				}
			} else {
				bytes_to_process &= ~(ECB_BLOCK_SIZE - 1);
			}
			if (bytes_to_process > 0) {
				if (output_len < bytes_to_process) {
					throw new ShortBufferException(
							"Недостаточный размер буфера: "
									+ output_len);
				}
				process_blocks(input, input_offset, bytes_to_process, output,
						output_offset);
				input_offset += bytes_to_process;
				input_len -= bytes_to_process;
				output_offset += bytes_to_process;
				output_len -= bytes_to_process;
			}
		}
		// осталось скопировать неполный блок
		if (input_len > 0) {
			// At this point remainder is either empty or was just flushed, so at most 8 bytes are
			// copied into an 8-byte buffer.
			System.arraycopy(input, input_offset, remainder, remainder_size,
					input_len);
			remainder_size += input_len;
		}
		return output_offset - org_output_offset;
	}

	/**
	 * Производит завершающий шаг криптографической операции шифрования или
	 * расшифрования в потоковом режиме
	 * 
	 * @param input
	 *            - входные данные.
	 * @param input_offset
	 *            - отступ во входных данных
	 * @param input_len
	 *            - длина данных
	 * @param output
	 *            - данные результат выполнения операции
	 * @param output_offset
	 *            - отступ в данных результата выполнения операции
	 * @return - длина данных результата операции
	 * @throws ShortBufferException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	protected int engineDoFinal_stream(byte[] input, int input_offset,
			int input_len, byte[] output, int output_offset)
			throws ShortBufferException, IllegalBlockSizeException,
			BadPaddingException {
		if (gamma == null) {
			throw new IllegalStateException(
					"Шифратор не был инициализирован: не задана синхропосылка.");
		}
		int output_len = output.length - output_offset;
		final int org_output_offset = output_offset;
		if (output_len < 0)
			throw new ShortBufferException("Недостаточный размер буфера: "
					+ output_len);
		// сначала нужно дополнить остаток данными из буфера
		if (input_len > 0) {
			int bytes_to_copy;
			if (input_len > remainder.length - remainder_size) {
				bytes_to_copy = remainder.length - remainder_size;
			} else {
				bytes_to_copy = input_len;
			}
			System.arraycopy(input, input_offset, remainder, remainder_size,
					bytes_to_copy);
			input_offset += bytes_to_copy;
			input_len -= bytes_to_copy;
			remainder_size += bytes_to_copy;
		}
		// если остаток дополнен, то можно его зашифровать
		if (remainder_size == remainder.length) {
			if (output_len < remainder.length) {
				throw new ShortBufferException(
						"Недостаточный размер буфера: "
								+ output_len);
			}
			process_blocks(remainder, 0, remainder.length, output,
					output_offset);
			output_len -= remainder.length;
			output_offset += remainder.length;
			remainder_size = 0;
		}

		final int bytes_to_process = input_len & ~(ECB_BLOCK_SIZE - 1);
		if (bytes_to_process > 0) {
			// Whole blocks can only be left after remainder has been filled and flushed, so a
			// non-empty remainder here breaks the buffering rule.
			if (remainder_size != 0)
				throw new RuntimeException(
						"Остаток должен быть равен 0: " + remainder_size);

			if (output_len < bytes_to_process) {
				throw new ShortBufferException(
						"Недостаточный размер буфера: "
								+ output_len);
			}
			process_blocks(input, input_offset, bytes_to_process, output,
					output_offset);
			input_offset += bytes_to_process;
			input_len -= bytes_to_process;
			output_offset += bytes_to_process;
			output_len -= bytes_to_process;
		}
		if (input_len > 0) {
			System.arraycopy(input, input_offset, remainder, 0, input_len);
			remainder_size = input_len;
		}

		// The tail is run through the cipher as a full 8-byte block in place, but only
		// remainder_size bytes are emitted. Output length therefore equals input length, and
		// whatever the bytes past the tail produce is discarded.
		if (remainder_size > 0) {
			// остаток, зашифрованный как полный 8-байтовый блок
			process_blocks(remainder, 0, ECB_BLOCK_SIZE, remainder, 0);
			// копируем зашифрованный остаток на свое место
			System.arraycopy(remainder, 0, output, output_offset,
					remainder_size);
			output_offset += remainder_size;
		}
		reset_cipher();
		return output_offset - org_output_offset;
	}

	/**
	 * Выполняет завершающий шаг операции шифрования блочным режимом без
	 * дополнения.
	 * 
	 * @param input
	 *            - данные для шифрования
	 * @param input_offset
	 *            - смещение данных для шифрования
	 * @param input_len
	 *            - размер данных для шифрования
	 * @param output
	 *            - результат операции
	 * @param output_offset
	 *            - смещение результата операции
	 * @throws ShortBufferException
	 *             в случае, если размер буфера не достаточен
	 * @throws IllegalBlockSizeException
	 *             в случае, если размер блока не совпадает с размером
	 *             установленным для данного режима.
	 * @throws BadPaddingException
	 *             в случае, если дополнение установлено, но при расшифровании
	 *             дополнение не найдено.
	 */
	protected int engineDoFinal_ECB_no_padding(byte[] input, int input_offset,
			int input_len, byte[] output, int output_offset)
			throws ShortBufferException, IllegalBlockSizeException,
			BadPaddingException {
		int output_len = output.length - output_offset;
		final int org_output_offset = output_offset;

		if (output_len < 0)
			throw new ShortBufferException(
					"Недостаточный размер буфера: " + output_len);

		// Without padding, the pending bytes plus the new input must be a whole number of 8-byte
		// blocks. For example, 5 + 11 = 16 passes and 5 + 10 fails.
		if (((input_len + remainder_size) & (ECB_BLOCK_SIZE - 1)) != 0)
			throw new IllegalBlockSizeException(
					"Длина данных должна быть кратной "
							+ ECB_BLOCK_SIZE
							+ " байт.");

		if (input_len > 0) {
			int bytes_to_copy;
			if (input_len > remainder.length - remainder_size) {
				bytes_to_copy = remainder.length - remainder_size;
			} else {
				bytes_to_copy = input_len;
			}
			System.arraycopy(input, input_offset, remainder, remainder_size,
					bytes_to_copy);
			input_offset += bytes_to_copy;
			input_len -= bytes_to_copy;
			remainder_size += bytes_to_copy;
		}

		if (remainder_size == ECB_BLOCK_SIZE) {
			if (output_len < ECB_BLOCK_SIZE) {
				throw new ShortBufferException(
						"Недостаточный размер буфера: "
								+ output_len);
			}
			process_blocks(remainder, 0, ECB_BLOCK_SIZE, output, output_offset);
			output_offset += ECB_BLOCK_SIZE;
			output_len -= ECB_BLOCK_SIZE;
			remainder_size = 0;
		}
		if ((input_len & (ECB_BLOCK_SIZE - 1)) != 0) {
			throw new IllegalBlockSizeException(
					"Размер данных должен быть кратен размеру блока шифратора: "
							+ (input_len & (ECB_BLOCK_SIZE - 1)));
		}
		if (remainder_size == ECB_BLOCK_SIZE) {
			throw new RuntimeException(
					"Остаток должен быть равен 0: " + remainder_size);
		}
		if (input_len > 0) {
			if (output_len < input_len) {
				throw new ShortBufferException(
						"Недостаточный размер буфера: "
								+ output_len);
			}
			process_blocks(input, input_offset, input_len, output, output_offset);
			input_offset += input_len;
			output_offset += input_len;
			output_len -= input_len;
			input_len -= input_len;
		}
		reset_cipher();
		return output_offset - org_output_offset;
	}

	/**
	 * Производит завершающий шаг криптографической операции блочном режиме,
	 * шифрование или расшифрование с использованием дополнения блоков.
	 * 
	 * @param input
	 *            Данные.
	 * @param input_offset
	 *            Смещение данных.
	 * @param input_len
	 *            Длина данных.
	 * @param output
	 *            Результат выполнения операции.
	 * @param output_offset
	 *            Смещение данных результата.
	 * @throws ShortBufferException
	 *             в случае, если размер буфера не достаточен
	 * @throws IllegalBlockSizeException
	 *             в случае, если размер блока не совпадает с размером
	 *             установленным для данного режима.
	 * @throws BadPaddingException
	 *             в случае, если дополнение установлено, но при расшифровании
	 *             дополнение не найдено.
	 */
	protected int engineDoFinal_ECB_with_padding(byte[] input, int input_offset,
			int input_len, byte[] output, int output_offset)
			throws ShortBufferException, IllegalBlockSizeException,
			BadPaddingException {
		int output_len = output.length - output_offset;
		final int org_output_offset = output_offset;

		if (output_len < 0)
			throw new ShortBufferException(
					"Недостаточный размер буфера: " + output_len);

		if (input_len > 0) {
			int bytes_to_copy;
			if (input_len > remainder.length - remainder_size) {
				bytes_to_copy = remainder.length - remainder_size;
			} else {
				bytes_to_copy = input_len;
			}
			System.arraycopy(input, input_offset, remainder, remainder_size,
					bytes_to_copy);
			input_offset += bytes_to_copy;
			input_len -= bytes_to_copy;
			remainder_size += bytes_to_copy;
		}

		// если остаток дополнен, то можно его зашифровать - но только не
		// последний блок при расшифровании
		if (remainder_size == ECB_BLOCK_SIZE
				&& (spi_mode == Cipher.ENCRYPT_MODE || input_len > 0)) {
			if (output_len < ECB_BLOCK_SIZE) {
				throw new ShortBufferException(
						"Недостаточный размер буфера: "
								+ output_len);
			}
			process_blocks(remainder, 0, ECB_BLOCK_SIZE, output, output_offset);
			output_offset += ECB_BLOCK_SIZE;
			output_len -= ECB_BLOCK_SIZE;
			remainder_size = 0;
		}
		// в режиме расшифрования - не забывать, что последний блок
		// расшифровывать не нужно. а если в буфере его нет, то нужно записать
		// пустой.
		int bytes_to_process = input_len & ~(ECB_BLOCK_SIZE - 1);
		// Decryption keeps back the last whole block of the input. It lands in remainder below and
		// is decrypted separately, so its padding can be checked.
		if (input_len >= ECB_BLOCK_SIZE && spi_mode == Cipher.DECRYPT_MODE) {
			bytes_to_process -= ECB_BLOCK_SIZE;
		}
		if (bytes_to_process > 0) {
			if (output_len < bytes_to_process) {
				throw new ShortBufferException(
						"Недостаточный размер буфера: "
								+ output_len);
			}
			process_blocks(input, input_offset, bytes_to_process, output,
					output_offset);
			input_offset += bytes_to_process;
			input_len -= bytes_to_process;
			output_offset += bytes_to_process;
			output_len -= bytes_to_process;
		}
		if (input_len > 0) {
			// даже если input_len меньше, чем осталось в remainder, то
			// скопировать
			// только оставшееся. останется - в следующий раз обработать.
			bytes_to_process = ECB_BLOCK_SIZE - remainder_size;
			if (bytes_to_process > input_len) {
				bytes_to_process = input_len;
			}
			System.arraycopy(input, input_offset, remainder, remainder_size,
					bytes_to_process);
			input_len -= bytes_to_process;
			input_offset += bytes_to_process;
			remainder_size += bytes_to_process;
		}
		if (input_len != 0)
			throw new RuntimeException("input_len != 0: " + input_len);

		// только в режиме шифрования шифруем то, что сейчас есть, полный блок.
		// если дополнения нет. расшифровывать не нужно. проверка произойдет
		// позднее.
		if (remainder_size == ECB_BLOCK_SIZE && spi_mode == Cipher.ENCRYPT_MODE) {
			if (output_len < ECB_BLOCK_SIZE) {
				throw new ShortBufferException(
						"Недостаточный размер буфера: "
								+ output_len);
			}
			process_blocks(remainder, 0, ECB_BLOCK_SIZE, output, output_offset);
			output_offset += ECB_BLOCK_SIZE;
			output_len -= ECB_BLOCK_SIZE;
			remainder_size = 0;
		}

		if (spi_mode == Cipher.ENCRYPT_MODE) {
			// дополнить буфер остатка до размера блока и зашифровать
			final byte pad_byte_count = (byte) (ECB_BLOCK_SIZE - remainder_size);

			if (padding_mode == PADDING_MODE_PKCS5) {
				for (int i = ECB_BLOCK_SIZE - 1; i >= remainder_size; i--)
					remainder[i] = pad_byte_count;
			} else if (padding_mode == PADDING_MODE_ISO10126) {
				// ISO10126 fills the pad with bytes from the generator stored by engineInit, and
				// only the last byte holds the count.
				for (int i = ECB_BLOCK_SIZE - 2; i >= remainder_size; i--)
					remainder[i] = (byte) random.nextInt();
				remainder[ECB_BLOCK_SIZE - 1] = pad_byte_count;
			}
			// зашифровать последнюю порцию
			if (output_len < ECB_BLOCK_SIZE) {
				throw new ShortBufferException(
						"Недостаточный размер буфера: "
								+ output_len);
			}
			process_blocks(remainder, 0, ECB_BLOCK_SIZE, output, output_offset);
			output_len -= ECB_BLOCK_SIZE;
			output_offset += ECB_BLOCK_SIZE;
		} else if (spi_mode == Cipher.DECRYPT_MODE) {
			// расшифровать в буфере остатка и переносить данные в буфер выхода. с
			// учетом дополнения.
			if (remainder_size != ECB_BLOCK_SIZE) {
				throw new IllegalBlockSizeException(
						"Размер данных не кратен размеру блока шифрования: "
								+ remainder_size);
			}

			// The last block is decrypted in place so that the padding can be read before any of
			// it is copied out.
			process_blocks(remainder, 0, ECB_BLOCK_SIZE, remainder, 0);
			final int pad_bytes_count = remainder[ECB_BLOCK_SIZE - 1] & 0xff;
			// A valid count is 1 to 8. Zero or more than 8 means wrong key, wrong data or wrong
			// padding scheme.
			if (pad_bytes_count > ECB_BLOCK_SIZE || pad_bytes_count == 0) {
				throw new BadPaddingException(
						"Неверное значение выравнивающего заполнения: "
								+ pad_bytes_count);
			}
			// проверить правильным ли образом дополнение
			if (padding_mode == PADDING_MODE_PKCS5) {
				// PKCS5 requires every pad byte to equal the count.
				for (int i = ECB_BLOCK_SIZE - 1; i >= ECB_BLOCK_SIZE
						- pad_bytes_count; i--) {
					if (remainder[i] != pad_bytes_count) {
						throw new BadPaddingException(
								"Неверное значение выравнивающего заполнения: "
										+ remainder[i] + " @" + i);
					}
				}
			} else if (padding_mode == PADDING_MODE_ISO10126) {
			}

			// A count of 8 means the block was all padding, so nothing from it is emitted.
			if (pad_bytes_count < ECB_BLOCK_SIZE) {
				System.arraycopy(remainder, 0, output, output_offset,
						ECB_BLOCK_SIZE - pad_bytes_count);
				output_len += ECB_BLOCK_SIZE - pad_bytes_count;
				output_offset += ECB_BLOCK_SIZE - pad_bytes_count;
			}
		}
		reset_cipher();
		return output_offset - org_output_offset;
	}

	/**
	 * Производит завершающий шаг криптографической операции шифрования или
	 * расшифрования, в зависимости от режима.
	 * 
	 * @param input
	 *            Данные.
	 * @param input_offset
	 *            Смещение данных.
	 * @param input_len
	 *            Длина данных.
	 * @param output
	 *            Результат выполнения операции.
	 * @param output_offset
	 *            Смещение данных результата.
	 * @throws ShortBufferException
	 *             в случае, если размер буфера не достаточен
	 * @throws IllegalBlockSizeException
	 *             в случае, если размер блока не совпадает с размером
	 *             установленным для данного режима.
	 * @throws BadPaddingException
	 *             в случае, если дополнение установлено, но при расшифровании
	 *             дополнение не найдено.
	 */
	@Override
	protected int engineDoFinal(byte[] input, int input_offset, int input_len,
			byte[] output, int output_offset) throws ShortBufferException,
			IllegalBlockSizeException, BadPaddingException {
		// The key and sbox are set only by engineInit, so doFinal before init is refused.
		if (sbox == null || key == null) {
			throw new IllegalStateException(
					"Шифратор не был инициализирован");
		}
		// finalize
		if (mode == MODE_CFB || mode == MODE_STREAM)
			return engineDoFinal_stream(input, input_offset, input_len, output,
					output_offset);

		if (padding_mode == PADDING_MODE_NONE)
			return engineDoFinal_ECB_no_padding(input, input_offset, input_len,
					output, output_offset);
		else
			return engineDoFinal_ECB_with_padding(input, input_offset,
					input_len, output, output_offset);
	}

	/**
	 * Размер блока шифрования.
	 * 
	 * @return Размер блока шифрования
	 */
	@Override
	protected int engineGetBlockSize() {
		// Returning 0 tells JCE that the stream and CFB modes are not block modes.
		if (mode == MODE_ECB)
			return ECB_BLOCK_SIZE;
		else
			return 0;
	}

	/**
	 * Возвращает значение iv-вектора.
	 * 
	 * @return значение iv-вектора.
	 */
	@Override
	protected byte[] engineGetIV() {
		// ECB has no IV, and before init there is none in any mode.
		if (mode != MODE_STREAM && mode != MODE_CFB)
			return null;
		if (iv == null)
			return null;
		byte[] ivb = PLYUtils.intsToBytes(iv, 0, iv.length);
		return ivb;
	}

	/**
	 * 
	 * @param input_len
	 *            Длина данных для операции шифрования.
	 * @return Длина данных для получения.
	 */
	@Override
	protected int engineGetOutputSize(int input_len) {
		int output_size = input_len + remainder_size;

		// Encryption in ECB rounds up to a whole block and adds one more block when padded data
		// ends on a boundary. With padding, 13 bytes give 16 and 16 give 24; without padding, 16
		// give 16. Decryption returns input plus pending as an upper bound, because unpadding only
		// shrinks the output.
		if (mode == MODE_ECB && spi_mode == Cipher.ENCRYPT_MODE) {
			if ((output_size & (ECB_BLOCK_SIZE - 1)) != 0) {
				output_size = (output_size + ECB_BLOCK_SIZE - 1)
						& ~(ECB_BLOCK_SIZE - 1);
			} else if (padding_mode != PADDING_MODE_NONE) {
				output_size += ECB_BLOCK_SIZE;
			}
		}
		return output_size;
	}

	/**
	 * Возвращает параметры шифра.
	 * 
	 * @return Параметры шифра.
	 */
	@Override
	protected AlgorithmParameters engineGetParameters() {
		try {
			int[] iv_ = null;
			// Only stream and CFB modes export an IV. ECB parameters carry just the sbox.
			if (mode == MODE_CFB || mode == MODE_STREAM)
				iv_ = iv;
			Gost28147AlgorithmParameterSpecOld spec = new Gost28147AlgorithmParameterSpecOld(
					sbox, iv_);
			// Requires AlgorithmParameters for GOST28147 from a registered provider named
			// CipherJCE. Any failure becomes a RuntimeException.
			AlgorithmParameters params = AlgorithmParameters.getInstance(
					"GOST28147", "CipherJCE");
			params.init(spec);
			return params;
		} catch (Exception e) {
			throw new RuntimeException("Неожиданная ошибка: " + e.getMessage(),
					e);
		}
	}

	/**
	 * Инициализирует CipherSpi
	 * 
	 * @param opmode
	 *            Сама операция.
	 * @param key
	 *            Ключ.
	 * @param random
	 *            Генератор случайных чисел.
	 * @throws InvalidKeyException
	 *             неподдерживаемый тип ключа
	 */
	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException {
		try {
			engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
		} catch (InvalidAlgorithmParameterException e) {
			throw new InvalidKeyException(e.getMessage(), e);
		}
	}

	/**
	 * Инициализирует CipherSpi
	 * 
	 * @param opmode
	 *            операция.
	 * @param key
	 *            Ключ.
	 * @param alg_spec
	 *            Параметры, могут быть данные для инициализации вектора и
	 *            S-box.
	 * @param random
	 *            Генератор случайных чисел.
	 * @throws InvalidKeyException
	 *             неподдерживаемый тип ключа
	 * @throws InvalidAlgorithmParameterException
	 *             неподдерживаемый тип парметров.
	 */
	@Override
	protected void engineInit(int opmode, Key key,
			AlgorithmParameterSpec alg_spec, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (alg_spec != null
				&& !(alg_spec instanceof Gost28147AlgorithmParameterSpecOld)) {
			throw new InvalidAlgorithmParameterException(
					"Неподдерживаемый тип параметров алгоритма: "
							+ alg_spec.getClass().getName());
		}
		Gost28147AlgorithmParameterSpecOld spec = (Gost28147AlgorithmParameterSpecOld) alg_spec;
		spi_mode = opmode;
		switch (opmode) {
		case Cipher.ENCRYPT_MODE:
			// Flag bit 0 selects decryption. Wrap and unwrap set the same bit, although engineWrap
			// and engineUnwrap pass their own flags to G28147.
			g28147_flags = 0;
			break;
		case Cipher.DECRYPT_MODE:
			g28147_flags = 1;
			break;
		case Cipher.WRAP_MODE:
			g28147_flags = 0;
			break;
		case Cipher.UNWRAP_MODE:
			g28147_flags = 1;
			break;
		default:
			throw new IllegalArgumentException(
					"Неподдерживаемый режим шифрования: " + opmode);

		}
		// The generator is kept for engineWrap and for ISO10126 padding. If null is passed, it
		// stays null.
		this.random = random;
		if (!(key instanceof Gost28147SecretKey))
			throw new InvalidKeyException(
					"Недопустимый тип ключа: " + key.getClass().getName());
		this.key = (Gost28147SecretKey) key;
		// Clears any IV from a previous init, so one is reused only if the new parameters supply
		// it.
		iv = null;
		if (spec != null) {
			sbox = spec.get_sbox();
			// The mode must be chosen before init, because whether an IV is read depends on it.
			if (mode == MODE_STREAM || mode == MODE_CFB) {
				byte[] iv_ = spec.get_IV();
				if (iv_ != null)
					iv = PLYUtils.bytesToInts(spec.get_IV(), 0, -1);
			}
		} else {
			// set default sbox
			sbox = new G28147Sblock();
		}
		// для потокового и CFB режима нужен iv
		if (mode == MODE_STREAM || mode == MODE_CFB) {
			if (gamma == null)
				gamma = new int[2];
			// Only ENCRYPT_MODE may invent a random IV. Any other opmode in these modes needs one
			// in the parameters.
			if (iv == null) {
				if (opmode == Cipher.ENCRYPT_MODE) {
					if (random == null) {
						// DSTU
						random = new DSTUSecureRandom();
					}
					iv = new int[2];
					iv[0] = random.nextInt();
					iv[1] = random.nextInt();
				} else {
					throw new InvalidAlgorithmParameterException(
							"В параметрах не задана синхропосылка, необходимая для расшифрования.");
				}
			}
			// gamma starts as a copy of iv, and reset_cipher copies it back after each message.
			gamma[0] = iv[0];
			gamma[1] = iv[1];
		}
	}

	/**
	 * Инициализирует CipherSpi c параметрами
	 * 
	 * @param opmode
	 *            операция.
	 * @param key
	 *            Ключ.
	 * @param params
	 *            Параметры, могут быть данные для инициализации вектора или
	 *            S-box.
	 * @param random
	 *            Генератор случайных чисел.
	 * @throws InvalidKeyException
	 *             неподдерживаемый тип ключа.
	 * @throws InvalidAlgorithmParameterException
	 *             неподдерживаемый тип параметров.
	 */
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		try {
			Gost28147AlgorithmParameterSpecOld spec = null;
			if (params != null) {
				spec = params
						.getParameterSpec(Gost28147AlgorithmParameterSpecOld.class);
			}
			engineInit(opmode, key, (AlgorithmParameterSpec) spec, random);
		} catch (InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException(e);
		}
	}

	/**
	 * Установить режим шифрования.
	 * 
	 * @param mode
	 *            режим шифрования.
	 */
	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		// Mode names are case-insensitive. SM, STREAM and CNTR all select the same gamma mode.
		if (mode.equalsIgnoreCase("ECB")) {
			this.mode = MODE_ECB;
		} else if (mode.equalsIgnoreCase("SM") || mode.equalsIgnoreCase("STREAM")
				|| mode.equalsIgnoreCase("CNTR")) {
			this.mode = MODE_STREAM;
		} else if (mode.equalsIgnoreCase("CFB")) {
			this.mode = MODE_CFB;
		} else if (mode.equalsIgnoreCase("GOSTWRAP")) {
			// process_blocks has no branch for this mode, so it is meant for engineWrap and
			// engineUnwrap.
			this.mode = MODE_GOSTWRAP;
		} else
			throw new NoSuchAlgorithmException(
					"Неподдерживаемый режим шифрования: " + mode);
	}

	/**
	 * Устанавливает наполнение.
	 * 
	 * @param padding
	 *            - наполнение.
	 */
	@Override
	protected void engineSetPadding(String padding)
			throws NoSuchPaddingException {
		// A null or empty padding name means no padding.
		if (padding == null || padding.equalsIgnoreCase(PADDING_NONE)
				|| padding.equalsIgnoreCase("")) {
			padding_mode = PADDING_MODE_NONE;
		} else if (padding.equalsIgnoreCase(PADDING_PKCS5)) {
			padding_mode = PADDING_MODE_PKCS5;
		} else if (padding.equalsIgnoreCase(PADDING_ISO10126)) {
			padding_mode = PADDING_MODE_ISO10126;
		} else {
			throw new NoSuchPaddingException(
					"Неподдерживаемый режим дополнения блока: " + padding);
		}
	}

	/**
	 * Возвращает размер ключа.
	 * 
	 * @param key
	 *            ключ
	 * @return размер ключа.
	 */
	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		// Only G28147Key instances get a size, 256 bits. Any other type throws.
		if (key instanceof G28147Key) {
			return 256;
		} else {
			throw new InvalidKeyException(
					"Неподдерживаемый тип ключа: " + key.getClass().getName());
		}
	}

	/**
	 * Производит шаг криптографической операции шифрования.
	 * 
	 * @param input
	 *            буфер с данными для шифрования.
	 * @param input_offset
	 *            смещение данных для шифрования.
	 * @param input_len
	 *            длина данных для шифрования.
	 */
	@Override
	protected byte[] engineUpdate(byte[] input, int input_offset, int input_len) {
		// Null is returned when no bytes are produced, including for an empty input.
		if (input_len == 0)
			return null;
		try {
			// Sized from engineGetOutputSize, which can overestimate, so the result is trimmed to
			// the bytes actually written.
			int output_len = engineGetOutputSize(input_len);
			byte[] output = new byte[output_len];
			int true_output_len = engineUpdate(input, input_offset, input_len,
					output, 0);
			if (true_output_len == output_len)
				return output;
			else if (true_output_len == 0)
				return null;
			else {
				byte[] out = new byte[true_output_len];
				System.arraycopy(output, 0, out, 0, true_output_len);
				return out;
			}
		} catch (ShortBufferException e) {				
			throw new RuntimeException("Неожиданная ошибка: " + e.getMessage(),
					e);
		}
	}
}
