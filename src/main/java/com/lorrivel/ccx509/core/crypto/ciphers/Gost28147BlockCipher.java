package com.lorrivel.ccx509.core.crypto.ciphers;

import com.ixrodor.security.G28147;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147Sblock;

import java.security.InvalidKeyException;

import ply.bouncycastle.crypto.BlockCipher;
import ply.bouncycastle.crypto.CipherParameters;
import ply.bouncycastle.crypto.DataLengthException;
import ply.bouncycastle.crypto.params.KeyParameter;
import ply.bouncycastle.crypto.params.ParametersWithSBox;

/**
 * Класс, содержащий шифр для алгоритма ГОСТ 28147-89.
 * 
 */
public class Gost28147BlockCipher implements BlockCipher {
	/**
	 * Размер блока в байтах
	 */
	protected int BLOCK_SIZE = 8;
	/**
	 * Значение таблицы замен
	 */
	protected G28147Sblock sbox;
	/**
	 * Ключ шифрования
	 */
	protected G28147Key key;
	/**
	 * encrypting (true) or decrypting (false)
	 */
	protected boolean forEncryption;

	/*
	 * @see ply.bouncycastle.crypto.BlockCipher#init(boolean,
	 * ply.bouncycastle.crypto.CipherParameters)
	 */
	@Override
	public void init(boolean forEncryption, CipherParameters params)
			throws IllegalArgumentException {
		/*
		 * Устанавливается флаг шифрования
		 */
		this.forEncryption = forEncryption;
		try {
			/*
			 * Если параметры передаются в SBox-оболочке
			 */
			if (params instanceof ParametersWithSBox) {
				/*
				 * Каст с нужным типом
				 */
				ParametersWithSBox param = (ParametersWithSBox) params;
				/*
				 * Получаются, передаются параметры таблицы замен
				 */
				byte[] sBox = param.getSBox();
				// A table passed with the parameters replaces any table from an earlier init.
				this.sbox = new G28147Sblock(sBox);
				/*
				 * Извлекаются остальные параметры
				 */
				params = param.getParameters();
			}
			// A wrapper holding no inner key parameters also ends up here.
			if (null == params) {
				throw new IllegalArgumentException(
						"Відсутній ключ шифрування.");
			}
			/*
			 * Следует рассматривать случай, когда в параметрах передается
			 * ключ-как обычные параметры
			 */
			if (params instanceof KeyParameter) {
				this.key = new G28147Key(((KeyParameter) params).getKey());
			} else if (params != null) {
				throw new IllegalArgumentException(
						"invalid parameter passed to GOST28147 init - "
								+ params.getClass().getName());
			}
			/*
			 * Если таблица замен небыла установлена
			 */
			if (null == this.sbox) {
				// Without a table in the parameters, a default table is used on the first init;
				// later inits keep the previous one.
				this.sbox = new G28147Sblock();
			}
		} catch (InvalidKeyException e) {
			throw new IllegalArgumentException(
					"Неприпустиме значення ключа шифрування ГОСТ 28147-89.", e);
		}
	}

	/*
	 * @see ply.bouncycastle.crypto.BlockCipher#getAlgorithmName()
	 */
	@Override
	public String getAlgorithmName() {
		return "GOST28147";
	}

	/*
	 * @see ply.bouncycastle.crypto.BlockCipher#getBlockSize()
	 */
	@Override
	public int getBlockSize() {
		return this.BLOCK_SIZE;
	}

	/*
	 * @see
	 * ply.bouncycastle.crypto.BlockCipher#processBlock(byte[], int, byte[], int)
	 */
	@Override
	public int processBlock(byte[] in, int inOff, byte[] out, int outOff)
			throws DataLengthException, IllegalStateException {
		// The key is what marks the cipher as initialised; a cipher with no init call fails here.
		if (this.key == null) {
			throw new IllegalStateException(
					"Gost28147BlockCipher не ініціалізован.");
		}
		/*
		 * Проверяется соответствие
		 */
		if ((inOff + this.BLOCK_SIZE) > in.length) {
			throw new DataLengthException("input buffer too short");
		}
		/*
		 * Проверяется соответствие
		 */
		if ((outOff + this.BLOCK_SIZE) > out.length) {
			throw new DataLengthException("output buffer too short");
		}
		/*
		 * Происходит обработка данных
		 */
		G28147
				.CoderSS(this.forEncryption ? 0 : 1, in, out, inOff, 1, outOff,
						this.key, this.sbox);
		return this.BLOCK_SIZE;
	}

	/*
	 * @see ply.bouncycastle.crypto.BlockCipher#reset()
	 */
	@Override
	public void reset() {
	}
}
