package com.lorrivel.ccx509.core.crypto.digests;

import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.ixrodor.security.G28147Sblock;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.dstu.G34311AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Обгортка алгоритмов геширования JCE в класс {@link Hash}.
 */
public class JCEDigest
    implements Hash
{
    private final AlgorithmIdentifier digestAlgId;
    private final String digestName;
    private final DigestConfig digestConfig;
    private final MessageDigest md;


    /**
     * Созданиние обгортки заданного алгоритма хэширования.
     * @param jceDigestName наименование алгоритма хэширования, поддерживаемое Java
     * @return обгортка алгоритма хэширования
     */
    public static JCEDigest getInstance(String jceDigestName) throws CCX509UnsupportedAlgorithmException {
        DigestConfig digestConfig = DigestConfig.getDigestConfig(jceDigestName);
        AlgorithmIdentifier algId = new AlgorithmIdentifier(digestConfig.getOid());
        return new JCEDigest(algId);
    }

    /**
     * Созданиние обгортки заданного алгоритма хэширования.
     * @param algId параметры алгоритма
     * @return обгортка алгоритма хэширования
     */
    public static JCEDigest getInstance(AlgorithmIdentifier algId) throws CCX509UnsupportedAlgorithmException {
        return new JCEDigest(algId);
    }


    /**
     * Создание обгортки алгоритма хэширования.
     *
     * @param algId алгоритм хэширования
     * @throws CCX509UnsupportedAlgorithmException или параметры алгоритма не распознан (для ГОСТ 34311)
     */
    public JCEDigest(AlgorithmIdentifier algId) throws CCX509UnsupportedAlgorithmException
    {
        // The OID is mapped to a JCE name; the same name selects the size configuration and the
        // provider implementation.
        digestName = JCEHelper.getDigestName(algId.getAlgorithm());
        digestConfig = DigestConfig.getDigestConfig(digestName);

        try
        {
            md = MessageDigest.getInstance(digestName);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new CCX509UnsupportedAlgorithmException(String.format("Непідтримуваний алгоритм дайджеста %s: %s", digestName, e.getLocalizedMessage()), e);
        }

        // For GOST 34.311 the identifier is parsed so that getAlgId returns the typed form with
        // its S-box.
        if (algId.getAlgorithm().equals(DSTUObjectIdentifiers.gost34311hash))
        {
            try
            {
                G34311AlgorithmIdentifier gost34311AlgId = G34311AlgorithmIdentifier.getInstance(algId);
                this.digestAlgId = gost34311AlgId;
                G28147Sblock sbox = gost34311AlgId.getSblock();
                if (!sbox.is_default()) {
                    // Нестандартный блок подстановок передаётся провайдеру со смещением -1
                    byte[] sboxBytes = sbox.GetSblock();
                    // The offset -1 is a provider-specific signal for the S-box, not data; it must
                    // come before any message bytes. A reset keeps it.
                    md.update(sboxBytes, -1, sboxBytes.length);
                }
            }
            catch (IllegalArgumentException e)
            {
                // A malformed GOST parameter set is reported as an unsupported algorithm, not as
                // an argument error.
                throw new CCX509UnsupportedAlgorithmException("Неможливо перетворити параметри алгоритму ГОСТ 34.311 в потрібний тип: " + e.getLocalizedMessage(), e);
            }
        }
        else
        {
            this.digestAlgId = algId;
        }
    }

    /**
     * Возвращает размер блока данных для вычисления дайджеста.
     *
     * @return размер блока данных в байтах
     */
    public int getByteLength()
    {
        // The configured lengths are in bits; for example, a 512-bit state gives 64 bytes.
        return digestConfig.getInternalStateLength() / 8;
    }

    public int getBlockLength() {
        return digestConfig.getBlockLength();
    }

    /**
     * Возвращает размер дайджеста, вычисляемого с помощью данной реализации алгоритма хэширования, в байтах.
     *
     * @return размер дайджеста в бйатах.
     */
    public int getDigestSize()
    {
        return digestConfig.getDigestValueLength() / 8;
    }

    /**
     * Возвращает наименование алгоритма хэширования.
     *
     * @return наименование алгоритма хэширования
     */
    public String getAlgorithmName()
    {
        return digestName;
    }

    /**
     * Добавление байта данных в последовательность, для которой вычисляется hash-значение.
     *
     * @param in байт данных
     */
    public void update(byte in)
    {
        md.update(in);
    }

    /**
     * Добавление последовательности данных в последовательность, для которой вычисляется hash-значение.
     *
     * @param data байты данных
     */
    public void update(byte[] data)
    {
        md.update(data);
    }

    /**
     * Добавление сегмента последовательности байт данных в последовательность, для которой вычисляется hash-значение.
     *
     * @param data   байты данных
     * @param offset смещение сегмента
     * @param length длина сегмента
     */
    public void update(byte[] data, int offset, int length)
    {
        md.update(data, offset, length);
    }

    /**
     * Завершение вычисления hash-значения. Длина дайджеста определяется используемым алгоритмом и равна величине
     * {@link #getDigestSize()}.
     *
     * @param out       байтовый массив для сохранения значения дайджеста
     * @param outOff смещение в байтовом массиве, по которому будет записан результат
     * @return количество реально записанных в массив out байт
     * @throws IllegalArgumentException в случае, если пустой массив out или недостаточно длины массива out,
     *                                  начиная с позиции outOff, чтобы записать туда дайджест.
     */
    public int doFinal(byte[] out, int outOff)
    {
        // out must hold getDigestSize() bytes from outOff, or the provider raises DigestException,
        // wrapped here.
        int length = getDigestSize();
        try {
            int outSize = md.digest(out, outOff, length);
            return outSize;
        } catch (DigestException e) {
            throw new CCX509RuntimeException("Помилка обчислення дайджеста: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Сброс вычисляемого hash-значения (обычно означает инициализацию всех внутренних состояний, реализующих
     * алгоритм хэширования).
     */
    public void reset()
    {
        md.reset();
    }

    /**
     * Завершение вычисления hash-значения. Длина дайджеста определяется используемым алгоритмом и равна величине
     * {@link #getDigestSize()}.
     *
     * @return байтовый массив - дайджест
     */
    public byte[] doFinal()
    {
        // MessageDigest.digest resets the digest afterwards, so the object can be reused.
        byte[] digestValue = md.digest();
        return digestValue;
    }

    /**
     * Возвращает параметры алгоритма хэширования.
     *
     * @return параметры алгоритма хэширования
     */
    public AlgorithmIdentifier getAlgId()
    {
        return digestAlgId;
    }

    /**
     * Получение обгорнутого обработчика дайджеста.
     * @return обработчик дайджеста
     */
    public MessageDigest getMessageDigest() {
        return md;
    }
}
