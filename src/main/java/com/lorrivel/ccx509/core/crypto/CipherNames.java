/*
 * Builds algorithm names of the form family-block/key-MODE and holds precomputed names for the
 * DSTU 7624 and GOST 28147 combinations. Each constant is produced by createName during class
 * initialization, so a bad size argument would fail the loading of the class. For block sizes 128
 * and 256, DSTU 7624 has two names each: key equal to the block, and key twice the block; at 512
 * only the equal form exists.
 */
package com.lorrivel.ccx509.core.crypto;

import java.util.Objects;

public abstract class CipherNames {

    public static final String FAMILY_DSTU7624 = "Калина";

    /**
     * Key length 0 selects a key equal to the block, so this yields the family name followed by
     * -128/128-CBC.
     */
    public static final String ALGNAME_DSTU7624_CBC_128 = createName(FAMILY_DSTU7624, CipherMode.CBC, 128, 0);
    /**
     * Passing 256 explicitly gives -128/256-CBC, a 128-bit block with a 256-bit key.
     */
    public static final String ALGNAME_DSTU7624_CBC_128_256 = createName(FAMILY_DSTU7624, CipherMode.CBC, 128, 256);

    public static final String ALGNAME_DSTU7624_CBC_256 = createName(FAMILY_DSTU7624, CipherMode.CBC, 256, 0);
    public static final String ALGNAME_DSTU7624_CBC_256_512 = createName(FAMILY_DSTU7624, CipherMode.CBC, 256, 512);

    public static final String ALGNAME_DSTU7624_CBC_512 = createName(FAMILY_DSTU7624, CipherMode.CBC, 512, 0);


    public static final String ALGNAME_DSTU7624_ECB_128 = createName(FAMILY_DSTU7624, CipherMode.ECB, 128, 0);
    public static final String ALGNAME_DSTU7624_ECB_128_256 = createName(FAMILY_DSTU7624, CipherMode.ECB, 128, 256);

    public static final String ALGNAME_DSTU7624_ECB_256 = createName(FAMILY_DSTU7624, CipherMode.ECB, 256, 0);
    public static final String ALGNAME_DSTU7624_ECB_256_512 = createName(FAMILY_DSTU7624, CipherMode.ECB, 256, 512);

    public static final String ALGNAME_DSTU7624_ECB_512 = createName(FAMILY_DSTU7624, CipherMode.ECB, 512, 0);


    public static final String ALGNAME_DSTU7624_OFB_128 = createName(FAMILY_DSTU7624, CipherMode.OFB, 128, 0);
    public static final String ALGNAME_DSTU7624_OFB_128_256 = createName(FAMILY_DSTU7624, CipherMode.OFB, 128, 256);

    public static final String ALGNAME_DSTU7624_OFB_256 = createName(FAMILY_DSTU7624, CipherMode.OFB, 256, 0);
    public static final String ALGNAME_DSTU7624_OFB_256_512 = createName(FAMILY_DSTU7624, CipherMode.OFB, 256, 512);

    public static final String ALGNAME_DSTU7624_OFB_512 = createName(FAMILY_DSTU7624, CipherMode.OFB, 512, 0);


    public static final String ALGNAME_DSTU7624_CFB_128 = createName(FAMILY_DSTU7624, CipherMode.CFB, 128, 0);
    public static final String ALGNAME_DSTU7624_CFB_128_256 = createName(FAMILY_DSTU7624, CipherMode.CFB, 128, 256);

    public static final String ALGNAME_DSTU7624_CFB_256 = createName(FAMILY_DSTU7624, CipherMode.CFB, 256, 0);
    public static final String ALGNAME_DSTU7624_CFB_256_512 = createName(FAMILY_DSTU7624, CipherMode.CFB, 256, 512);

    public static final String ALGNAME_DSTU7624_CFB_512 = createName(FAMILY_DSTU7624, CipherMode.CFB, 512, 0);


    public static final String FAMILY_GOST28147 = "ГОСТ28147";

    /**
     * Block length comes before key length, giving -64/256-ECB here; swapped, the key check would
     * reject 64 because it is below 128.
     */
    public static final String ALGNAME_GOST28147_ECB_256 = createName(FAMILY_GOST28147, CipherMode.ECB, 64, 256);

    public static final String ALGNAME_GOST28147_CFB_256 = createName(FAMILY_GOST28147, CipherMode.CFB, 64, 256);




    /**
     * Checks both sizes and then formats family, block length, resolved key length and the
     * getStringMode text.
     */
    public static final String createName(String algFamily, CipherMode cipherMode, int blockLength, int keyLength) {

        Objects.requireNonNull(algFamily);
        // Blocks must be at least 64 bits and whole bytes: 72 passes, while 60 and 100 throw.
        if (blockLength < 64 || blockLength % 8 != 0)
            throw new IllegalArgumentException(String.format("Неприпустиме значення довжини блока шифру: %d.", blockLength));
        // a key length of 0 means "same as the block length"
        int actualKeyLength = keyLength == 0 ? blockLength : keyLength;
        // Runs on the resolved length, so block 64 with key 0 resolves to 64 and throws, whereas
        // the GOST constants pass 256 and succeed.
        if (actualKeyLength < 128 || actualKeyLength % 8 != 0)
            throw new IllegalArgumentException(String.format("Неприпустиме значення довжини ключа шифру: %d.", keyLength));

        String algName = String.format("%s-%d/%d-%s", algFamily, blockLength, actualKeyLength, cipherMode.getStringMode());
        return algName;
    }

}
