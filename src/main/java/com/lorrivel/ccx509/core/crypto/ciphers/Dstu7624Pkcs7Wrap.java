package com.lorrivel.ccx509.core.crypto.ciphers;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509CipherException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.crypto.DSTUSecureRandom;
import com.ixrodor.util.PLYUtils;

import java.util.Arrays;
import java.util.Objects;

import javax.crypto.ShortBufferException;

import ply.bouncycastle.crypto.modes.CFBBlockCipher;
import ply.bouncycastle.crypto.params.KeyParameter;
import ply.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Алгоритм зберігання (wrap) / витягнення (unwrap) ключа шифрування контенту з 
 * використанням ДСТУ 7624.
 *
 */
public class Dstu7624Pkcs7Wrap {

    /**
     * Fixed 32-byte IV for the second CFB pass, shared by wrap and unwrap. Changing it makes
     * previously wrapped keys unreadable.
     */
    private static final byte[] iv1 = DSTUUtils.hexToByteArray("6973271D6E611D06616715046C65504C2020004F6D68011F65610C0C73734714");

    public static final byte[] wrap(Dstu7624SecretKey cek, Dstu7624SecretKey kek) throws CCX509CipherException {
        // Відразу генерирємо випадковий 256-бітний вектор синхропосилики.
        DSTUSecureRandom rnd = new DSTUSecureRandom();
        // The IV must be 32 bytes, the 256-bit block size of the engine.
        byte[] iv = new byte[32];
        rnd.nextBytes(iv);
        return wrap(cek, kek, iv);
    }

    /**
     * Зберегти ключ.
     *
     * @param cek Контент Encryption Key.
     * @param kek Key Encryption Key.
     * @param iv Вектор ініціалізації.
     * @return Зашифрований контент ключ.
     */
    public static final byte[] wrap(Dstu7624SecretKey cek, Dstu7624SecretKey kek, byte[] iv) throws CCX509CipherException {
        Objects.requireNonNull(cek);
        Objects.requireNonNull(kek);
        Objects.requireNonNull(iv);
        // Any IV length other than 32 bytes is rejected before any cryptographic work is done.
        if (iv.length != 32) {
            throw new IllegalArgumentException(String.format("Неприпустима довжина синхропосилки: %d.", iv.length));
        } else {
            try {
                // Параметри ключа шифрування ключа (KEK) та синхропосилки.
                KeyParameter kekParam = new KeyParameter(kek.getKeyBytes());
                ParametersWithIV kekParamWithIv = new ParametersWithIV(kekParam, iv);

                // Обчислюємо цілісністний блок.
                DSTU7624Mac cmac = new DSTU7624Mac(256, 256);
                // The ICV is a 256-bit MAC of the CEK, keyed with the KEK itself.
                cmac.init(kekParam);

                byte[] cekBytes = cek.getKeyBytes();
                cmac.update(cekBytes, 0, cekBytes.length);
                byte[] icv = new byte[cmac.getMacSize()];
                cmac.doFinal(icv, 0);

                // Конкатенуємо ключ шифрування контенту (CEK) та його цілісніність блок ICV
                byte[] cekicv = new byte[cek.length() + icv.length];
                System.arraycopy(cekBytes, 0, cekicv, 0, cekBytes.length);
                System.arraycopy(icv, 0, cekicv, cekBytes.length, icv.length);

                DSTU7624Engine dstu7624Engine = new DSTU7624Engine(256);
                // CFB runs over full blocks, 32 bytes times 8 gives 256 bits.
                CFBBlockCipher dstu7624cfb = new CFBBlockCipher(dstu7624Engine, dstu7624Engine.getBlockSize() * 8);
                StreamBlockCipherProcessor dstu7624 = new StreamBlockCipherProcessor(dstu7624cfb);

                // Шифруємо пару Наш ключ (CEK) + його цілісніність блок (ICV) 
                // на ключі шифрування ключа (KEK) у режимі CFB.
                dstu7624cfb.init(true, kekParamWithIv);
                byte[] temp1 = new byte[cekicv.length];
                dstu7624.update(cekicv, 0, cekicv.length, temp1, 0);
                // A zero-length doFinal flushes the processor and writes nothing past the update
                // output.
                dstu7624.doFinal(cekicv, 0, 0, temp1, cekicv.length);

                // Конкатенуємо VA = IV + EK(CEK+ICV).
                byte[] temp2 = new byte[iv.length + temp1.length];
                System.arraycopy(iv, 0, temp2, 0, iv.length);
                System.arraycopy(temp1, 0, temp2, iv.length, temp1.length);

                // Побайтово реверсуємо VA.
                byte[] temp3 = PLYUtils.reverseArray(temp2, 0, temp2.length, temp2.length);

                // Шифруємо результат на ключі шифрування ключа (KEK) і фіксованому
                // вектором ініціалізації у режимі CFB.
                ParametersWithIV kekiv1 = new ParametersWithIV(kekParam, iv1);
                // The same CFB cipher object is re-initialised for the second pass, this time with
                // the fixed iv1.
                dstu7624cfb.init(true, kekiv1);
                byte[] res = new byte[temp3.length];
                dstu7624.update(temp3, 0, temp3.length, res, 0);
                dstu7624.doFinal(temp3, 0, 0, res, temp3.length);

                return res;
            } catch (CCX509UnsupportedAlgorithmException | ShortBufferException e) {
                throw new CCX509CipherException(e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Витягнути ключ.
     *
     * @param encryptedKey Зашифрований контент ключ.
     * @param kek Key Encryption Key.
     * @return SecretKey.
     */
    public static final Dstu7624SecretKey unwrap(byte[] encryptedKey, Dstu7624SecretKey kek) throws CCX509CipherException {
        Objects.requireNonNull(encryptedKey);
        Objects.requireNonNull(kek);
        // Wrapped output is a 32-byte IV plus the CEK plus a 32-byte ICV. With 16, 32 or 64-byte
        // keys, the total is always a multiple of 16 bytes.
        if (encryptedKey.length % 16 != 0) {
            throw new IllegalArgumentException(String.format("Довжина зашифрованого ключа не кратна %d бітам.", 128));
        } else {
            try {
                // Дешифруємо контейнер на ключі шифрування ключа (KEK) і 
                // фіксованому вектором ініціалізації у режимі CFB.
                KeyParameter kekParam = new KeyParameter(kek.getKeyBytes());
                ParametersWithIV kekiv1 = new ParametersWithIV(kekParam, iv1);

                DSTU7624Engine dstu7624Engine = new DSTU7624Engine(256);
                CFBBlockCipher dstu7624cfb = new CFBBlockCipher(dstu7624Engine, dstu7624Engine.getBlockSize() * 8);
                StreamBlockCipherProcessor dstu7624 = new StreamBlockCipherProcessor(dstu7624cfb);

                // Steps run in the exact reverse order of wrap: undo the iv1 pass, reverse the
                // bytes, split off the IV, then undo the inner pass.
                dstu7624cfb.init(false, kekiv1);
                byte[] temp3 = new byte[encryptedKey.length];
                dstu7624.update(encryptedKey, 0, encryptedKey.length, temp3, 0);
                dstu7624.doFinal(encryptedKey, 0, 0, temp3, encryptedKey.length);

                // Побайтово реверсуємо VA.
                byte[] temp2 = PLYUtils.reverseArray(temp3, 0, temp3.length, temp3.length);

                // Отримуємо вектор ініціалізації з початку зведеного значення.
                byte[] iv = new byte[32];
                // After reversing, the first 32 bytes are the IV that wrap generated.
                System.arraycopy(temp2, 0, iv, 0, iv.length);

                // Тимчасовий масив зашифрованого ключа та його цілісніністі блока.
                byte[] temp1 = new byte[temp2.length - iv.length];
                System.arraycopy(temp2, iv.length, temp1, 0, temp2.length - iv.length);

                // Дешифруємо результат на ключі шифрування ключа (KEK) і 
                // отриманому вектору ініціалізації.
                ParametersWithIV kekivParam = new ParametersWithIV(kekParam, iv);
                dstu7624cfb.init(false, kekivParam);
                byte[] cekicv = new byte[temp1.length];
                dstu7624.update(temp1, 0, temp1.length, cekicv, 0);
                dstu7624.doFinal(temp1, 0, 0, cekicv, temp1.length);

                // Отримуємо CEK (Content Encryption Key) - ключ шифрування контенту,
                byte[] cekBytes = new byte[cekicv.length - 32];
                System.arraycopy(cekicv, 0, cekBytes, 0, cekicv.length - 32);

                // отримуємо цілісністний блок (ICV) 
                byte[] icv = new byte[cekicv.length - cekBytes.length];
                System.arraycopy(cekicv, cekBytes.length, icv, 0, icv.length);

                // обчислюємо код аутентифікації повідомлення
                DSTU7624Mac cmac = new DSTU7624Mac(256, 256);
                cmac.init(kekParam);
                cmac.update(cekBytes, 0, cekBytes.length);
                byte[] icv1 = new byte[cmac.getMacSize()];
                cmac.doFinal(icv1, 0);

                // A wrong KEK and tampered data give the same error, because both show up only as
                // an ICV mismatch.
                if (!Arrays.equals(icv, icv1)) {
                    // повідомляємо, що CEK недійсний.
                    throw new CCX509CipherException("Порушено цілістність зашифрованого ключа або невірний ключ розшифрування.");
                }

                return new Dstu7624SecretKey(cekBytes);
            } catch (CCX509UnsupportedAlgorithmException | ShortBufferException e) {
                throw new CCX509CipherException(e.getLocalizedMessage(), e);
            }
        }
    }
}
