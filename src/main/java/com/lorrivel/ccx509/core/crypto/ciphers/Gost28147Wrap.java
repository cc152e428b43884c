package com.lorrivel.ccx509.core.crypto.ciphers;

import com.lorrivel.ccx509.core.crypto.DSTUSecureRandom;
import com.lorrivel.ccx509.core.crypto.DataIntegrityException;
import com.ixrodor.security.G28147;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147Sblock;
import com.ixrodor.util.PLYUtils;

/**
 * Класс, содержащий 
 * - вычисление имитостойкой вставки (MAC) 
 * - последующую wrap-обертку закрытого ключа 
 * - unwrap его вскрытие
 * 
 */
public class Gost28147Wrap {

	/**
	 * Метод выполняет шифрацию в режиме обратной связи по шифртексту (CFB).
	 * 
	 * @param mode
	 *            флаг режима шифрации
	 * @param data
	 *            массив шифруемых данных
	 * @param offset
	 *            смещение в массиве, начиная с которого расположаются шифруемые
	 *            данные
	 * @param length
	 *            длина шифруемых данных
	 * @param gamma
	 *            начальное значение гаммы
	 * @param key
	 *            ключ шифрования
	 * @param sbox
	 *            значение блока замен
	 */
	static void cfb(int mode, byte[] data, int offset, int length,
			int[] gamma, G28147Key key, G28147Sblock sbox) {
		/*
		 * Вычисляется требуемое количество полных блоков размера 8 байт
		 */
		int full_blocks = length / 8;
		if (full_blocks > 0) {
			G28147.CoderGammaFB(mode, data, data, offset, full_blocks, offset,
					gamma, key, sbox);
			// After full blocks are processed, bit 2 is set in the mode passed on, so the tail
			// block continues with the updated gamma.
			mode |= 2;
		}
		int remainder_size = length - full_blocks * 8;
		/*
		 * Обрабатывается неполный остаток
		 */
		if (remainder_size > 0) {
			/*
			 * Остаток копируется во временный блок полного размера
			 */
			byte[] block = new byte[8];
			// The tail is padded with zeros to a full block and processed, and only remainder_size
			// bytes are copied back. For example, length 13 gives one full block and a 5-byte
			// tail.
			System
					.arraycopy(data, offset + full_blocks * 8, block, 0,
							remainder_size);
			G28147.CoderGammaFB(mode, block, block, 0, 1, 0, gamma, key, sbox);
			System.arraycopy(block, 0, data, offset + full_blocks * 8,
					remainder_size);
		}
	};

	/**
	 * Метод выполняет вычисление имитовставки.
	 * 
	 * @param data
	 *            массив шифруемых данных
	 * @param offset
	 *            смещение в массиве, начиная с которого расположаются шифруемые
	 *            данные
	 * @param length
	 *            длина шифруемых данных
	 * @param key
	 *            ключ шифрования
	 * @param sbox
	 *            значение блока замен
	 * @return имитовставка
	 */
	public static int mac(byte[] data, int offset, int length, G28147Key key,
			G28147Sblock sbox) {
		/*
		 * Инициализируется буфер, содержащий имитовставку
		 */
		int[] imit = new int[2];
		imit[1] = 0;
		imit[0] = 0;
		/*
		 * Вычисляется требуемое количество полных блоков размера 8 байт
		 */
		int full_blocks = length / 8;
		if (full_blocks > 0) {
			// The MAC state is carried over in imit between calls, so the zero-padded tail
			// continues the same chain.
			G28147.Imit(data, offset, full_blocks, imit, key, sbox);
		}
		int remainder_size = length - full_blocks * 8;
		/*
		 * Дополняем остаток
		 */
		if (remainder_size > 0) {
			/*
			 * Неполный блок дополняется нулями
			 */
			byte[] block = new byte[8];
			// A new Java array is already zeroed, so this fill only makes the zero padding
			// explicit.
			PLYUtils.fillArray(block, (byte) 0);
			System
					.arraycopy(data, offset + full_blocks * 8, block, 0,
							remainder_size);
			G28147.Imit(block, 0, 1, imit, key, sbox);
		}
		// Only the first 32-bit word of the state is returned as the MAC.
		return imit[0];
	}

	/**
	 * Метод выполняет wrap-формирование структуры зашифрованого ключа со
	 * случайным IV.
	 * 
	 * @param key_bytes
	 *            байты закрытого ключа
	 * @param kek
	 *            ключ шифрования ключа
	 * @param sbox
	 *            блок замен
	 * @return структура зашифрованого ключа
	 * @throws IllegalArgumentException
	 *             возникает, в случае, когда IV-параметр зашифрования имеет не
	 *             допустимую длину
	 */
	public static byte[] wrap(byte[] key_bytes, G28147Key kek, G28147Sblock sbox)
			throws IllegalArgumentException {
		/*
		 * Параметр IV для CFB зашифрования - задается случайно
		 */
		byte[] iv_bytes = new byte[8];
		new DSTUSecureRandom().nextBytes(iv_bytes);
		return wrap(key_bytes, iv_bytes, kek, sbox);
	}

	/**
	 * Метод выполняет wrap-формирование структуры зашифрованого ключа с
	 * заданным IV.
	 * 
	 * @param key_bytes
	 *            байты закрытого ключа
	 * @param iv_bytes
	 *            байты значения IV-параметра
	 * @param kek
	 *            ключ шифрования ключа
	 * @param sbox
	 *            блок замен
	 * @return структура зашифрованого ключа
	 * @throws IllegalArgumentException
	 *             возникает, в случае, когда IV-параметр зашифрования имеет не
	 *             допустимую длину
	 */
	public static byte[] wrap(byte[] key_bytes, byte[] iv_bytes,
			G28147Key kek, G28147Sblock sbox) throws IllegalArgumentException {

		// The layout is an 8-byte IV, then the key, then a 4-byte MAC. A 32-byte key gives 44
		// bytes.
		byte[] ekey = new byte[8 + key_bytes.length + 4];
		if (iv_bytes.length != 8) {
			throw new IllegalArgumentException(
					"Неприпустима довжина IV: " + iv_bytes.length);
		}
		// Расчет имитовствки
		System.arraycopy(iv_bytes, 0, ekey, 0, 8);
		System.arraycopy(key_bytes, 0, ekey, 8, key_bytes.length);
		// The MAC covers the key in plaintext, before it is encrypted, and is stored
		// little-endian.
		int imit = mac(key_bytes, 0, key_bytes.length, kek, sbox);
		ekey[8 + key_bytes.length + 0] = (byte) (imit & 0xff);
		ekey[8 + key_bytes.length + 1] = (byte) (imit >>> 8);
		ekey[8 + key_bytes.length + 2] = (byte) (imit >>> 16);
		ekey[8 + key_bytes.length + 3] = (byte) (imit >>> 24);

		// Шифрование ключа на ключе шифрования ключа
		int[] iv = new int[2];
		// The IV words are read little-endian from the first 8 bytes.
		iv[0] = (ekey[0] & 0xff) | ((ekey[1] & 0xff) << 8)
				| ((ekey[2] & 0xff) << 16) | ((ekey[3] & 0xff) << 24);
		iv[1] = (ekey[4] & 0xff) | ((ekey[5] & 0xff) << 8)
				| ((ekey[6] & 0xff) << 16) | ((ekey[7] & 0xff) << 24);
		// The key and the MAC are encrypted in CFB mode; the IV stays in plaintext until the
		// second pass.
		cfb(0, ekey, 8, ekey.length - 8, iv, kek, sbox);

		// Шифрование всей структуры (в обратном порядке байт) на ключе шифрования ключа
		PLYUtils.reverse_array(ekey, 0, ekey.length);
		// The second pass runs over the whole byte-reversed structure with a fixed IV. unwrap must
		// use the same two values.
		iv[0] = 748870986;
		iv[1] = 86108281;
		cfb(0, ekey, 0, ekey.length, iv, kek, sbox);
		return ekey;
	}

	/**
	 * Метод выполняет wrap-вскрытие структуры зашифрованого ключа.
	 * 
	 * @param wcek
	 *            байты структуры зашифрованого ключа
	 * @param kek
	 *            ключ шифрования ключа
	 * @param sbox
	 *            блок замен
	 * @return восстановленные байты закрытого ключа
	 * @throws IllegalArgumentException
	 *             возникает, в случае, когда структура зашифрованого ключа
	 *             имеет не допустимую длину
	 * @throws DataIntegrityException
	 *             возникает, в случае, когда код имитовставки не совпадает с
	 *             расчетным (возможно вскрыт не верный ключ)
	 */
	public static byte[] unwrap(byte[] wcek, G28147Key kek, G28147Sblock sbox)
			throws DataIntegrityException, IllegalArgumentException {
		// The minimum length is 20 bytes: an 8-byte IV, 4 bytes of MAC, and room for a single
		// 8-byte block of key.
		if (wcek.length < (8 + 4 + 8)) {
			throw new IllegalArgumentException(
					"Неприпустима довжина зашифрованого ключа: " + wcek.length);
		}
		// The work is done on a copy, so the caller's array is left unchanged.
		byte[] ekey = new byte[wcek.length];
		System.arraycopy(wcek, 0, ekey, 0, wcek.length);
		int[] iv = new int[2];

		// Расшифровываем всю структуру и восстанавливаем порядок байт
		iv[0] = 748870986;
		iv[1] = 86108281;
		// wrap's steps are undone in reverse order: decrypt with the fixed IV, then reverse the
		// bytes, then use the recovered IV.
		cfb(1, ekey, 0, ekey.length, iv, kek, sbox);
		PLYUtils.reverse_array(ekey, 0, ekey.length);
		iv[0] = (ekey[0] & 0xff) | ((ekey[1] & 0xff) << 8)
				| ((ekey[2] & 0xff) << 16) | ((ekey[3] & 0xff) << 24);
		iv[1] = (ekey[4] & 0xff) | ((ekey[5] & 0xff) << 8)
				| ((ekey[6] & 0xff) << 16) | ((ekey[7] & 0xff) << 24);

		// Расшифровываем ключ
		cfb(1, ekey, 8, ekey.length - 8, iv, kek, sbox);
		int imit = mac(ekey, 8, ekey.length - 8 - 4, kek, sbox);
		int org_imit = (ekey[ekey.length - 4] & 0xff)
				| ((ekey[ekey.length - 3] & 0xff) << 8)
				| ((ekey[ekey.length - 2] & 0xff) << 16)
				| ((ekey[ekey.length - 1] & 0xff) << 24);
		// A mismatch means either a wrong KEK or table, or damaged data; the two cases cannot be
		// told apart.
		if (org_imit != imit) {
			throw new DataIntegrityException(
					"Помилка розшифрування ключа або порушено його цілістність.");
		}
		/*
		 * Извлекается ключ, исключая зашифрованную имитовставку
		 */
		byte[] cek = new byte[ekey.length - 8 - 4];
		System.arraycopy(ekey, 8, cek, 0, cek.length);
		return cek;
	}
}
