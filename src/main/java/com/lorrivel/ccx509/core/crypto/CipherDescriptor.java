package com.lorrivel.ccx509.core.crypto;

import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.crypto.ciphers.DSTU7624Engine;
import com.lorrivel.ccx509.core.crypto.ciphers.Gost28147BlockCipher;

import java.util.Objects;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.crypto.BlockCipher;
import ply.bouncycastle.crypto.modes.CBCBlockCipher;
import ply.bouncycastle.crypto.modes.CFBBlockCipher;
import ply.bouncycastle.crypto.modes.OFBBlockCipher;

/**
 * Класс, описывающий алгоритм блочного шифрования.
 *
 */
public class CipherDescriptor {

    private final String cipherAlgFamilyName;
    private final String cipherAlgName;
    private final ASN1ObjectIdentifier cipherOid;
    private final CipherMode cipherMode;
    private final int keyBitLength;
    private final int blockBitLength;
    private final int ivBitLength;


    /**
     * Конструктор. Создает описатель алгоритма блочного шифрования.
     * @param cipherAlgFamilyName String - семейство алгоритмов
     * @param oid ASN1ObjectIdentifier - идентификатор алгоритма.
     * @param cipherMode CipherMode - режим шифрования (ECB/OFB/CBC/etc).
     * @param keyBitLength int - длина ключа в битах.
     * @param blockBitLength - длина блока в битах.
     */
    public CipherDescriptor(String cipherAlgFamilyName, ASN1ObjectIdentifier oid, CipherMode cipherMode, int keyBitLength, int blockBitLength) {
        // The IV length defaults to the block length, e.g. a 128-bit block gives a 128-bit IV.
        this(cipherAlgFamilyName, oid, cipherMode, keyBitLength, blockBitLength, blockBitLength);
    }

    /**
     * Конструктор. Создает описатель алгоритма блочного шифрования.
     * @param cipherAlgFamilyName String - семейство алгоритмов
     * @param oid ASN1ObjectIdentifier - идентификатор алгоритма.
     * @param cipherMode CipherMode - режим шифрования (ECB/OFB/CBC/etc).
     * @param keyBitLength int - длина ключа в битах.
     * @param blockBitLength - длина блока в битах.
     * @param ivBitLength - длина вектора синхронизации (для ECB равна 0).
     */
    public CipherDescriptor(String cipherAlgFamilyName, ASN1ObjectIdentifier oid, CipherMode cipherMode, int keyBitLength, int blockBitLength, int ivBitLength) {
        this.cipherAlgFamilyName = Objects.requireNonNull(cipherAlgFamilyName);
        this.cipherOid = Objects.requireNonNull(oid);
        this.cipherMode = Objects.requireNonNull(cipherMode);
        // Key and block lengths must be 64..1024 bits and a multiple of 8, so their byte lengths
        // are exact (256 bits gives 32 bytes). The IV length is not validated.
        if(keyBitLength < 64 || keyBitLength > 1024 || keyBitLength % 8 != 0) {
            throw new IllegalArgumentException("Неприпустима довжина ключа: " + keyBitLength);
        }
        if(blockBitLength < 64 || blockBitLength > 1024 || blockBitLength % 8 != 0) {
            throw new IllegalArgumentException("Неприпустима довжина блока шифра: " + blockBitLength);
        }
        this.keyBitLength = keyBitLength;
        this.blockBitLength = blockBitLength;
        // Stored as given even for ECB; getIvBitLength reports 0 in that case.
        this.ivBitLength = ivBitLength;
        // The name is built once here from family, mode, key and block length; it does not include
        // the IV length.
        cipherAlgName = CipherNames.createName(cipherAlgFamilyName, cipherMode, blockBitLength, keyBitLength);
    }

    @Override
    public String toString() {
        String s =  String.format("{ family='%s' algName='%s', oid=%s, mode=%s, keyLength=%d, blockLength=%d, ivLength=%d }",
                cipherAlgFamilyName,
                cipherAlgName,
                cipherOid,
                cipherMode.getStringMode(),
                keyBitLength,
                blockBitLength,
                getIvBitLength()
                );
        return s;
    }
    /**
     * Возвращает имя семейства алгоритмов.
     * @return String - имя семейства алгоритмов.
     */
    public final String getAlgFamilyName() {
        return cipherAlgFamilyName;
    }

    /**
     * Возвращает конкретное имя алгоритма.
     * @return String - конкретное имя алгоритма.
     */
    public final String getAlgName() {
        return cipherAlgName;
    }

    /**
     * Возвращает OID алгоритма шифрования.
     * @return ASN1ObjectIdentifier - стандартный идентификатор алгоритма.
     */
    public final ASN1ObjectIdentifier getOid() {
        return cipherOid;
    }

    /**
     * Возвращает режим использования шифра см. класс {@link CipherMode}.
     * @return CipherMode - режим использования шифра.
     */
    public final CipherMode getCipherMode() {
        return cipherMode;
    }
    
    /**
     * Возвращает длину ключа в битах
     * @return int - длина ключа шифрования в битах.
     */
    public final int getKeyBitLength() {
        return keyBitLength;
    }
    
    /**
     * Возвращает длину ключа в байтах.
     * @return int - длина ключа в байтах.
     */
    public final int getKeyByteLength() {
        return getKeyBitLength() / 8;
    }

    /**
     * Возвращает длину блока шифрования в битах
     * @return int - длина блока шифрования в битах.
     */
    public final int getBlockBitLength() {
        return blockBitLength;
    }

    /**
     * Возвращает длину блока шифрования в байтах.
     * @return int - длина блока шифрования в байтах.
     */
    public final int getBlockByteLength() {
        return getBlockBitLength() / 8;
    }

    /**
     * Возвращает длину вектора синхронизации IV в битах
     * @return int - длина вектора синхронизации в битах (для ECB равна 0).
     */
    public final int getIvBitLength() {
        // ECB uses no IV regardless of the stored length.
        if(cipherMode == CipherMode.ECB) return 0;
        else return ivBitLength;
    }

    /**
     * Возвращает длину вектора синхронизации в байтах.
     * @return int - длина вектора синхронизации в байтах.
     */
    public final int getIvByteLength() {
        // Integer division: an IV length that is not a multiple of 8 is truncated, e.g. 60 bits
        // gives 7 bytes.
        return getIvBitLength() / 8;
    }

    /**
     * Wraps the given engine in the descriptor's mode without initialising it. OFB and CFB use a
     * feedback size equal to the full block, in bits as those constructors take it. ECB returns
     * the engine itself.
     */
    public BlockCipher getCipher(BlockCipher engine) {
        BlockCipher cipher;
        switch(cipherMode) {
            case ECB:
                cipher = engine;
                break;
            case OFB:
                cipher = new OFBBlockCipher(engine, blockBitLength);
                break;
            case CFB:
                cipher = new CFBBlockCipher(engine, blockBitLength);
                break;
            case CBC:
                cipher = new CBCBlockCipher(engine);
                break;
            default:
                throw new IllegalStateException(String.format("Непідтримуваний режим шифрування: %s.", cipherMode));
        }
        return cipher;
    }

    public BlockCipher getCipherEngine() throws CCX509UnsupportedAlgorithmException {
        BlockCipher engine;
        // The family is matched by exact string, so these names must match cipherAlgFamilyName
        // character for character. Any other family throws a checked exception even though the
        // descriptor was constructed without error.
        switch(cipherAlgFamilyName) {
            // The Kalyna engine takes the descriptor's block length. The key length is not passed
            // here; it comes from the key at init.
            case "Калина": engine = new DSTU7624Engine(blockBitLength); break;
            case "ГОСТ28147": engine = new Gost28147BlockCipher(); break;
            default: throw new CCX509UnsupportedAlgorithmException(String.format("Непідтримуваний алгоритм шифрування: %s.", cipherAlgFamilyName));
        }
        return engine;
    }

    /**
     * A fresh engine is created on each call, so ciphers returned by separate calls share no
     * state.
     */
    public BlockCipher getCipher() throws CCX509UnsupportedAlgorithmException {
        BlockCipher engine = getCipherEngine();
        BlockCipher cipher = getCipher(engine);
        return cipher;
    }
}
