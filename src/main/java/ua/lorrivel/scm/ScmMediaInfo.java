/*
 * Holds a snapshot of one PKCS#11 token's descriptive data (memory, identity strings, flag word,
 * PIN limits, media type) and turns numeric PKCS#11 codes into readable names. Four static lookup
 * tables are filled once in the static initializer and then only read by the static name methods,
 * so those methods can be called without any instance. Instances are built by code in this package
 * through one of two constructors and read through getters. toString prints the identity and
 * memory fields and expands the flag word through the same flag table, so instances and static
 * helpers share that table.
 */
package ua.lorrivel.scm;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Use this class to keep all information about token/media.
 * Also converts PKCS#11 mechanism, object class, token info flag and attribute
 * codes to their names.
 */
public class ScmMediaInfo {

    /**
     * Token-info flag bits, each a single set bit, so they can be tested with (flags & CKF_X) !=
     * 0. They are also keys in tokenInfoFlagsToTextMap, which is what lets getTokenInfoFlagsText
     * name a bit it finds set.
     */
    public static final long CKF_RNG = 0x00000001L; // has random # generator
    public static final long CKF_WRITE_PROTECTED = 0x00000002L; // token is write - protected
    public static final long CKF_LOGIN_REQUIRED = 0x00000004L; // user must login
    public static final long CKF_USER_PIN_INITIALIZED = 0x00000008L; // normal user's PIN is set
    /**
     * Bit 5; bit 4 (0x10) has no constant here and no name in the flag table, so when set it
     * prints as 0x10.
     */
    public static final long CKF_RESTORE_KEY_NOT_NEEDED = 0x00000020L;
    public static final long CKF_CLOCK_ON_TOKEN = 0x00000040L; // has its own clock
    public static final long CKF_PROTECTED_AUTHENTICATION_PATH = 0x00000100L; // token has its own keypad
    public static final long CKF_DUAL_CRYPTO_OPERATIONS = 0x00000200L; // can do parallel operations for both "Encrypt" and "Digest"
    public static final long CKF_TOKEN_INITIALIZED = 0x00000400L; // token is initialized
    public static final long CKF_SECONDARY_AUTHENTICATION = 0x00000800L; // secondary authentication supported
    /**
     * Bits 16 to 19 describe the user PIN retry state; the matching SO PIN bits 20 to 23 are only
     * named in the flag table below and have no public constant.
     */
    public static final long CKF_USER_PIN_COUNT_LOW = 0x00010000L;
    public static final long CKF_USER_PIN_FINAL_TRY = 0x00020000L;
    public static final long CKF_USER_PIN_LOCKED = 0x00040000L;
    public static final long CKF_USER_PIN_TO_BE_CHANGED = 0x00080000L;

    /**
     * Fields are protected and have no setters, so after construction they change only through
     * subclasses or code in this package.
     */
    protected long free_private_memory;
    protected long free_public_memory;
    /**
     * The string fields are stored as given, with no trimming or null check, so toString prints
     * "null" for any missing value.
     */
    protected String manufacturer;
    protected String label;
    protected String model;
    protected String serial_number;
    /**
     * Raw token-info flag word, decoded bit by bit in toString through getTokenInfoFlagsText.
     */
    protected long flags;
    /**
     * PIN length bounds are kept and returned by getters but are not printed by toString.
     */
    protected long min_pin_length;
    protected long max_pin_length;
    /**
     * Media type is kept and returned by get_media_type but is not printed by toString.
     */
    protected ScmMediaType media_type;

    /**
     * Int overload; each int widens to long by sign extension, so a negative int flags value such
     * as one with bit 31 set becomes a long with bits 32 to 63 set too. getTokenInfoFlagsText
     * looks only at bits 0 to 31, so those extra bits never show in the text. Note the parameter
     * order puts model before label; the fields are assigned by name, so callers must pass them in
     * that order.
     */
    ScmMediaInfo(int free_private_memory, int free_public_memory, String manufacturer, String model, String label, String serial_number, int flags, int min_pin_length, int max_pin_length, ScmMediaType media_type) {
        this.free_private_memory = free_private_memory;
        this.free_public_memory = free_public_memory;
        this.manufacturer = manufacturer;
        this.label = label;
        this.model = model;
        this.serial_number = serial_number;
        this.flags = flags;
        this.min_pin_length = min_pin_length;
        this.max_pin_length = max_pin_length;
        this.media_type = media_type;
    }

    /**
     * Long overload with the same parameter order as the int one (model before label), storing
     * every value unchanged.
     */
    ScmMediaInfo(long free_private_memory, long free_public_memory, String manufacturer, String model, String label, String serial_number, long flags, long min_pin_length, long max_pin_length, ScmMediaType media_type) {
        this.free_private_memory = free_private_memory;
        this.free_public_memory = free_public_memory;
        this.manufacturer = manufacturer;
        this.label = label;
        this.model = model;
        this.serial_number = serial_number;
        this.flags = flags;
        this.min_pin_length = min_pin_length;
        this.max_pin_length = max_pin_length;
        this.media_type = media_type;
    }

    public long get_free_private_memory() {
        return free_private_memory;
    }

    public long get_free_public_memory() {
        return free_public_memory;
    }

    public String get_manufacturer() {
        return manufacturer;
    }

    public String get_label() {
        return label;
    }

    public String get_model() {
        return model;
    }

    public String get_serial_number() {
        return serial_number;
    }

    /**
     * Returns the raw word; use getTokenInfoFlagsText on it for names, or mask with the CKF_
     * constants to test single bits.
     */
    public long get_flags() {
        return flags;
    }

    public long get_min_pin_length() {
        return min_pin_length;
    }

    public long get_max_pin_length() {
        return max_pin_length;
    }

    public ScmMediaType get_media_type() {
        return media_type;
    }

    @Override
    public String toString() {
        // Builds a multi-line report, one "Name: value" line each, ending with a newline after the
        // flags line.
        StringBuilder sb = new StringBuilder();
        sb.append("Label: " + get_label() + "\n");
        sb.append("Manufacturer: " + get_manufacturer() + "\n");
        sb.append("Model: " + get_model() + "\n");
        sb.append("Serial #: " + get_serial_number() + "\n");
        // Memory values print as plain decimal longs with no unit conversion.
        sb.append("Free private memory: " + get_free_private_memory() + "\n");
        sb.append("Free public memory: " + get_free_public_memory() + "\n");
        // Shows the flags both as hex and as names. For flags 0x405, bits 0, 2 and 10 are set, so
        // the line reads "Flags: 0x405 (CKF_RNG, CKF_LOGIN_REQUIRED, CKF_TOKEN_INITIALIZED)". With
        // flags 0 the parenthesised list is empty.
        sb.append(String.format("Flags: %#x (%s)\n", flags, getTokenInfoFlagsText(flags)));
        return sb.toString();
    }

    /**
     * Mechanism code to name table, read by both mechanism methods. Only get is ever used on these
     * maps, so the insertion order of the LinkedHashMap has no effect on any result.
     */
    private static final Map<Long, String> mechToTextMap = new LinkedHashMap<Long, String>();
    /**
     * Object class code to name table, read only by getObjectClassText.
     */
    private static final Map<Long, String> objClassToTextMap = new LinkedHashMap<Long, String>();
    /**
     * Single-bit flag to name table, shared by getSingleTokenInfoFlagText and
     * getTokenInfoFlagsText. Keys must be single bits for the per-bit loop to find them.
     */
    private static final Map<Long, String> tokenInfoFlagsToTextMap = new LinkedHashMap<Long, String>();
    /**
     * Attribute type code to name table, read only by getAttributeCodeText.
     */
    private static final Map<Long, String> attrToTextMap = new LinkedHashMap<Long, String>();

    static {
        // Runs once when the class is initialised, before any static method can read the tables. A
        // repeated key would silently replace the earlier name, so each code must appear once per
        // table.
        mechToTextMap.put(0x00000000L, "CKM_RSA_PKCS_KEY_PAIR_GEN");
        mechToTextMap.put(0x00000001L, "CKM_RSA_PKCS");
        mechToTextMap.put(0x00000002L, "CKM_RSA_9796");
        mechToTextMap.put(0x00000003L, "CKM_RSA_X_509");
        mechToTextMap.put(0x00000004L, "CKM_MD2_RSA_PKCS");
        mechToTextMap.put(0x00000005L, "CKM_MD5_RSA_PKCS");
        mechToTextMap.put(0x00000006L, "CKM_SHA1_RSA_PKCS");
        mechToTextMap.put(0x00000007L, "CKM_RIPEMD128_RSA_PKCS");
        mechToTextMap.put(0x00000008L, "CKM_RIPEMD160_RSA_PKCS");
        mechToTextMap.put(0x00000009L, "CKM_RSA_PKCS_OAEP");
        mechToTextMap.put(0x0000000AL, "CKM_RSA_X9_31_KEY_PAIR_GEN");
        mechToTextMap.put(0x0000000BL, "CKM_RSA_X9_31");
        mechToTextMap.put(0x0000000CL, "CKM_SHA1_RSA_X9_31");
        mechToTextMap.put(0x0000000DL, "CKM_RSA_PKCS_PSS");
        mechToTextMap.put(0x0000000EL, "CKM_SHA1_RSA_PKCS_PSS");

        // Codes are grouped by algorithm family in blocks; gaps between blocks are simply codes
        // with no name here, and they fall back to hex in the lookup methods.
        mechToTextMap.put(0x00000010L, "CKM_DSA_KEY_PAIR_GEN");
        mechToTextMap.put(0x00000011L, "CKM_DSA");
        mechToTextMap.put(0x00000012L, "CKM_DSA_SHA1");
        mechToTextMap.put(0x00000020L, "CKM_DH_PKCS_KEY_PAIR_GEN");
        mechToTextMap.put(0x00000021L, "CKM_DH_PKCS_DERIVE");

        mechToTextMap.put(0x00000030L, "CKM_X9_42_DH_KEY_PAIR_GEN");
        mechToTextMap.put(0x00000031L, "CKM_X9_42_DH_DERIVE");
        mechToTextMap.put(0x00000032L, "CKM_X9_42_DH_HYBRID_DERIVE");
        mechToTextMap.put(0x00000033L, "CKM_X9_42_MQV_DERIVE");

        mechToTextMap.put(0x00000040L, "CKM_SHA256_RSA_PKCS");
        mechToTextMap.put(0x00000041L, "CKM_SHA384_RSA_PKCS");
        mechToTextMap.put(0x00000042L, "CKM_SHA512_RSA_PKCS");
        mechToTextMap.put(0x00000043L, "CKM_SHA256_RSA_PKCS_PSS");
        mechToTextMap.put(0x00000044L, "CKM_SHA384_RSA_PKCS_PSS");
        mechToTextMap.put(0x00000045L, "CKM_SHA512_RSA_PKCS_PSS");

        mechToTextMap.put(0x00000046L, "CKM_SHA224_RSA_PKCS");
        mechToTextMap.put(0x00000047L, "CKM_SHA224_RSA_PKCS_PSS");

        // Symmetric cipher families follow a pattern: key generation at the block base, then ECB,
        // CBC, MAC, MAC_GENERAL and CBC_PAD at base+1 to base+5.
        mechToTextMap.put(0x00000100L, "CKM_RC2_KEY_GEN");
        mechToTextMap.put(0x00000101L, "CKM_RC2_ECB");
        mechToTextMap.put(0x00000102L, "CKM_RC2_CBC");
        mechToTextMap.put(0x00000103L, "CKM_RC2_MAC");
        mechToTextMap.put(0x00000104L, "CKM_RC2_MAC_GENERAL");
        mechToTextMap.put(0x00000105L, "CKM_RC2_CBC_PAD");

        mechToTextMap.put(0x00000110L, "CKM_RC4_KEY_GEN");
        mechToTextMap.put(0x00000111L, "CKM_RC4");
        mechToTextMap.put(0x00000120L, "CKM_DES_KEY_GEN");
        mechToTextMap.put(0x00000121L, "CKM_DES_ECB");
        mechToTextMap.put(0x00000122L, "CKM_DES_CBC");
        mechToTextMap.put(0x00000123L, "CKM_DES_MAC");
        mechToTextMap.put(0x00000124L, "CKM_DES_MAC_GENERAL");
        mechToTextMap.put(0x00000125L, "CKM_DES_CBC_PAD");

        mechToTextMap.put(0x00000130L, "CKM_DES2_KEY_GEN");
        mechToTextMap.put(0x00000131L, "CKM_DES3_KEY_GEN");
        mechToTextMap.put(0x00000132L, "CKM_DES3_ECB");
        mechToTextMap.put(0x00000133L, "CKM_DES3_CBC");
        mechToTextMap.put(0x00000134L, "CKM_DES3_MAC");
        mechToTextMap.put(0x00000135L, "CKM_DES3_MAC_GENERAL");
        mechToTextMap.put(0x00000136L, "CKM_DES3_CBC_PAD");
        mechToTextMap.put(0x00000140L, "CKM_CDMF_KEY_GEN");
        mechToTextMap.put(0x00000141L, "CKM_CDMF_ECB");
        mechToTextMap.put(0x00000142L, "CKM_CDMF_CBC");
        mechToTextMap.put(0x00000143L, "CKM_CDMF_MAC");
        mechToTextMap.put(0x00000144L, "CKM_CDMF_MAC_GENERAL");
        mechToTextMap.put(0x00000145L, "CKM_CDMF_CBC_PAD");

        mechToTextMap.put(0x00000150L, "CKM_DES_OFB64");
        mechToTextMap.put(0x00000151L, "CKM_DES_OFB8");
        mechToTextMap.put(0x00000152L, "CKM_DES_CFB64");
        mechToTextMap.put(0x00000153L, "CKM_DES_CFB8");

        // Digest families use base for the hash, base+1 for HMAC and base+2 for HMAC_GENERAL;
        // SHA224 sits at 0x255 inside the SHA256 block rather than in a block of its own.
        mechToTextMap.put(0x00000200L, "CKM_MD2");
        mechToTextMap.put(0x00000201L, "CKM_MD2_HMAC");
        mechToTextMap.put(0x00000202L, "CKM_MD2_HMAC_GENERAL");

        mechToTextMap.put(0x00000210L, "CKM_MD5");
        mechToTextMap.put(0x00000211L, "CKM_MD5_HMAC");
        mechToTextMap.put(0x00000212L, "CKM_MD5_HMAC_GENERAL");

        mechToTextMap.put(0x00000220L, "CKM_SHA_1");
        mechToTextMap.put(0x00000221L, "CKM_SHA_1_HMAC");
        mechToTextMap.put(0x00000222L, "CKM_SHA_1_HMAC_GENERAL");
        mechToTextMap.put(0x00000230L, "CKM_RIPEMD128");
        mechToTextMap.put(0x00000231L, "CKM_RIPEMD128_HMAC");
        mechToTextMap.put(0x00000232L, "CKM_RIPEMD128_HMAC_GENERAL");
        mechToTextMap.put(0x00000240L, "CKM_RIPEMD160");
        mechToTextMap.put(0x00000241L, "CKM_RIPEMD160_HMAC");
        mechToTextMap.put(0x00000242L, "CKM_RIPEMD160_HMAC_GENERAL");
        mechToTextMap.put(0x00000250L, "CKM_SHA256");
        mechToTextMap.put(0x00000251L, "CKM_SHA256_HMAC");
        mechToTextMap.put(0x00000252L, "CKM_SHA256_HMAC_GENERAL");
        mechToTextMap.put(0x00000255L, "CKM_SHA224");
        mechToTextMap.put(0x00000256L, "CKM_SHA224_HMAC");
        mechToTextMap.put(0x00000257L, "CKM_SHA224_HMAC_GENERAL");
        mechToTextMap.put(0x00000260L, "CKM_SHA384");
        mechToTextMap.put(0x00000261L, "CKM_SHA384_HMAC");
        mechToTextMap.put(0x00000262L, "CKM_SHA384_HMAC_GENERAL");
        mechToTextMap.put(0x00000270L, "CKM_SHA512");
        mechToTextMap.put(0x00000271L, "CKM_SHA512_HMAC");
        mechToTextMap.put(0x00000272L, "CKM_SHA512_HMAC_GENERAL");

        mechToTextMap.put(0x00000280L, "CKM_SECURID_KEY_GEN");
        mechToTextMap.put(0x00000282L, "CKM_SECURID");
        mechToTextMap.put(0x00000290L, "CKM_HOTP_KEY_GEN");
        mechToTextMap.put(0x00000291L, "CKM_HOTP");
        mechToTextMap.put(0x000002A0L, "CKM_ACTI");
        mechToTextMap.put(0x000002A1L, "CKM_ACTI_KEY_GEN");

        mechToTextMap.put(0x00000300L, "CKM_CAST_KEY_GEN");
        mechToTextMap.put(0x00000301L, "CKM_CAST_ECB");
        mechToTextMap.put(0x00000302L, "CKM_CAST_CBC");
        mechToTextMap.put(0x00000303L, "CKM_CAST_MAC");
        mechToTextMap.put(0x00000304L, "CKM_CAST_MAC_GENERAL");
        mechToTextMap.put(0x00000305L, "CKM_CAST_CBC_PAD");
        mechToTextMap.put(0x00000310L, "CKM_CAST3_KEY_GEN");
        mechToTextMap.put(0x00000311L, "CKM_CAST3_ECB");
        mechToTextMap.put(0x00000312L, "CKM_CAST3_CBC");
        mechToTextMap.put(0x00000313L, "CKM_CAST3_MAC");
        mechToTextMap.put(0x00000314L, "CKM_CAST3_MAC_GENERAL");
        mechToTextMap.put(0x00000315L, "CKM_CAST3_CBC_PAD");
        mechToTextMap.put(0x00000320L, "CKM_CAST128_KEY_GEN");
        mechToTextMap.put(0x00000321L, "CKM_CAST128_ECB");
        mechToTextMap.put(0x00000322L, "CKM_CAST128_CBC");
        mechToTextMap.put(0x00000323L, "CKM_CAST128_MAC");
        mechToTextMap.put(0x00000324L, "CKM_CAST128_MAC_GENERAL");
        mechToTextMap.put(0x00000325L, "CKM_CAST128_CBC_PAD");

        mechToTextMap.put(0x00000330L, "CKM_RC5_KEY_GEN");
        mechToTextMap.put(0x00000331L, "CKM_RC5_ECB");
        mechToTextMap.put(0x00000332L, "CKM_RC5_CBC");
        mechToTextMap.put(0x00000333L, "CKM_RC5_MAC");
        mechToTextMap.put(0x00000334L, "CKM_RC5_MAC_GENERAL");
        mechToTextMap.put(0x00000335L, "CKM_RC5_CBC_PAD");

        mechToTextMap.put(0x00000340L, "CKM_IDEA_KEY_GEN");
        mechToTextMap.put(0x00000341L, "CKM_IDEA_ECB");
        mechToTextMap.put(0x00000342L, "CKM_IDEA_CBC");
        mechToTextMap.put(0x00000343L, "CKM_IDEA_MAC");
        mechToTextMap.put(0x00000344L, "CKM_IDEA_MAC_GENERAL");
        mechToTextMap.put(0x00000345L, "CKM_IDEA_CBC_PAD");

        mechToTextMap.put(0x00000350L, "CKM_GENERIC_SECRET_KEY_GEN");

        mechToTextMap.put(0x00000360L, "CKM_CONCATENATE_BASE_AND_KEY");
        mechToTextMap.put(0x00000362L, "CKM_CONCATENATE_BASE_AND_DATA");
        mechToTextMap.put(0x00000363L, "CKM_CONCATENATE_DATA_AND_BASE");
        mechToTextMap.put(0x00000364L, "CKM_XOR_BASE_AND_DATA");
        mechToTextMap.put(0x00000365L, "CKM_EXTRACT_KEY_FROM_KEY");

        mechToTextMap.put(0x00000370L, "CKM_SSL3_PRE_MASTER_KEY_GEN");
        mechToTextMap.put(0x00000371L, "CKM_SSL3_MASTER_KEY_DERIVE");
        mechToTextMap.put(0x00000372L, "CKM_SSL3_KEY_AND_MAC_DERIVE");
        mechToTextMap.put(0x00000373L, "CKM_SSL3_MASTER_KEY_DERIVE_DH");
        mechToTextMap.put(0x00000374L, "CKM_TLS_PRE_MASTER_KEY_GEN");
        mechToTextMap.put(0x00000375L, "CKM_TLS_MASTER_KEY_DERIVE");
        mechToTextMap.put(0x00000376L, "CKM_TLS_KEY_AND_MAC_DERIVE");
        mechToTextMap.put(0x00000377L, "CKM_TLS_MASTER_KEY_DERIVE_DH");
        mechToTextMap.put(0x00000378L, "CKM_TLS_PRF");

        mechToTextMap.put(0x00000380L, "CKM_SSL3_MD5_MAC");
        mechToTextMap.put(0x00000381L, "CKM_SSL3_SHA1_MAC");

        mechToTextMap.put(0x00000390L, "CKM_MD5_KEY_DERIVATION");
        mechToTextMap.put(0x00000391L, "CKM_MD2_KEY_DERIVATION");
        mechToTextMap.put(0x00000392L, "CKM_SHA1_KEY_DERIVATION");
        mechToTextMap.put(0x00000393L, "CKM_SHA256_KEY_DERIVATION");
        mechToTextMap.put(0x00000394L, "CKM_SHA384_KEY_DERIVATION");
        mechToTextMap.put(0x00000395L, "CKM_SHA512_KEY_DERIVATION");
        mechToTextMap.put(0x00000396L, "CKM_SHA224_KEY_DERIVATION");

        mechToTextMap.put(0x000003A0L, "CKM_PBE_MD2_DES_CBC");
        mechToTextMap.put(0x000003A1L, "CKM_PBE_MD5_DES_CBC");
        mechToTextMap.put(0x000003A2L, "CKM_PBE_MD5_CAST_CBC");
        mechToTextMap.put(0x000003A3L, "CKM_PBE_MD5_CAST3_CBC");
        mechToTextMap.put(0x000003A4L, "CKM_PBE_MD5_CAST128_CBC");
        mechToTextMap.put(0x000003A5L, "CKM_PBE_SHA1_CAST128_CBC");
        mechToTextMap.put(0x000003A6L, "CKM_PBE_SHA1_RC4_128");
        mechToTextMap.put(0x000003A7L, "CKM_PBE_SHA1_RC4_40");
        mechToTextMap.put(0x000003A8L, "CKM_PBE_SHA1_DES3_EDE_CBC");
        mechToTextMap.put(0x000003A9L, "CKM_PBE_SHA1_DES2_EDE_CBC");
        mechToTextMap.put(0x000003AAL, "CKM_PBE_SHA1_RC2_128_CBC");
        mechToTextMap.put(0x000003ABL, "CKM_PBE_SHA1_RC2_40_CBC");

        mechToTextMap.put(0x000003B0L, "CKM_PKCS5_PBKD2");

        mechToTextMap.put(0x000003C0L, "CKM_PBA_SHA1_WITH_SHA1_HMAC");

        mechToTextMap.put(0x000003D0L, "CKM_WTLS_PRE_MASTER_KEY_GEN");
        mechToTextMap.put(0x000003D1L, "CKM_WTLS_MASTER_KEY_DERIVE");
        mechToTextMap.put(0x000003D2L, "CKM_WTLS_MASTER_KEY_DERIVE_DH_ECC");
        mechToTextMap.put(0x000003D3L, "CKM_WTLS_PRF");
        mechToTextMap.put(0x000003D4L, "CKM_WTLS_SERVER_KEY_AND_MAC_DERIVE");
        mechToTextMap.put(0x000003D5L, "CKM_WTLS_CLIENT_KEY_AND_MAC_DERIVE");

        mechToTextMap.put(0x00000400L, "CKM_KEY_WRAP_LYNKS");
        mechToTextMap.put(0x00000401L, "CKM_KEY_WRAP_SET_OAEP");

        mechToTextMap.put(0x00000500L, "CKM_CMS_SIG");

        mechToTextMap.put(0x00000510L, "CKM_KIP_DERIVE");
        mechToTextMap.put(0x00000511L, "CKM_KIP_WRAP");
        mechToTextMap.put(0x00000512L, "CKM_KIP_MAC");

        mechToTextMap.put(0x00000550L, "CKM_CAMELLIA_KEY_GEN");
        mechToTextMap.put(0x00000551L, "CKM_CAMELLIA_ECB");
        mechToTextMap.put(0x00000552L, "CKM_CAMELLIA_CBC");
        mechToTextMap.put(0x00000553L, "CKM_CAMELLIA_MAC");
        mechToTextMap.put(0x00000554L, "CKM_CAMELLIA_MAC_GENERAL");
        mechToTextMap.put(0x00000555L, "CKM_CAMELLIA_CBC_PAD");
        mechToTextMap.put(0x00000556L, "CKM_CAMELLIA_ECB_ENCRYPT_DATA");
        mechToTextMap.put(0x00000557L, "CKM_CAMELLIA_CBC_ENCRYPT_DATA");
        mechToTextMap.put(0x00000558L, "CKM_CAMELLIA_CTR");

        mechToTextMap.put(0x00000560L, "CKM_ARIA_KEY_GEN");
        mechToTextMap.put(0x00000561L, "CKM_ARIA_ECB");
        mechToTextMap.put(0x00000562L, "CKM_ARIA_CBC");
        mechToTextMap.put(0x00000563L, "CKM_ARIA_MAC");
        mechToTextMap.put(0x00000564L, "CKM_ARIA_MAC_GENERAL");
        mechToTextMap.put(0x00000565L, "CKM_ARIA_CBC_PAD");
        mechToTextMap.put(0x00000566L, "CKM_ARIA_ECB_ENCRYPT_DATA");
        mechToTextMap.put(0x00000567L, "CKM_ARIA_CBC_ENCRYPT_DATA");

        mechToTextMap.put(0x00001000L, "CKM_SKIPJACK_KEY_GEN");
        mechToTextMap.put(0x00001001L, "CKM_SKIPJACK_ECB64");
        mechToTextMap.put(0x00001002L, "CKM_SKIPJACK_CBC64");
        mechToTextMap.put(0x00001003L, "CKM_SKIPJACK_OFB64");
        mechToTextMap.put(0x00001004L, "CKM_SKIPJACK_CFB64");
        mechToTextMap.put(0x00001005L, "CKM_SKIPJACK_CFB32");
        mechToTextMap.put(0x00001006L, "CKM_SKIPJACK_CFB16");
        mechToTextMap.put(0x00001007L, "CKM_SKIPJACK_CFB8");
        mechToTextMap.put(0x00001008L, "CKM_SKIPJACK_WRAP");
        mechToTextMap.put(0x00001009L, "CKM_SKIPJACK_PRIVATE_WRAP");
        mechToTextMap.put(0x0000100AL, "CKM_SKIPJACK_RELAYX");

        mechToTextMap.put(0x00001010L, "CKM_KEA_KEY_PAIR_GEN");
        mechToTextMap.put(0x00001011L, "CKM_KEA_KEY_DERIVE");
        mechToTextMap.put(0x00001020L, "CKM_FORTEZZA_TIMESTAMP");

        mechToTextMap.put(0x00001030L, "CKM_BATON_KEY_GEN");
        mechToTextMap.put(0x00001031L, "CKM_BATON_ECB128");
        mechToTextMap.put(0x00001032L, "CKM_BATON_ECB96");
        mechToTextMap.put(0x00001033L, "CKM_BATON_CBC128");
        mechToTextMap.put(0x00001034L, "CKM_BATON_COUNTER");
        mechToTextMap.put(0x00001035L, "CKM_BATON_SHUFFLE");
        mechToTextMap.put(0x00001036L, "CKM_BATON_WRAP");

        mechToTextMap.put(0x00001040L, "CKM_EC_KEY_PAIR_GEN");
        mechToTextMap.put(0x00001041L, "CKM_ECDSA");
        mechToTextMap.put(0x00001042L, "CKM_ECDSA_SHA1");
        mechToTextMap.put(0x00001050L, "CKM_ECDH1_DERIVE");
        mechToTextMap.put(0x00001051L, "CKM_ECDH1_COFACTOR_DERIVE");
        mechToTextMap.put(0x00001052L, "CKM_ECMQV_DERIVE");

        mechToTextMap.put(0x00001060L, "CKM_JUNIPER_KEY_GEN");
        mechToTextMap.put(0x00001061L, "CKM_JUNIPER_ECB128");
        mechToTextMap.put(0x00001062L, "CKM_JUNIPER_CBC128");
        mechToTextMap.put(0x00001063L, "CKM_JUNIPER_COUNTER");
        mechToTextMap.put(0x00001064L, "CKM_JUNIPER_SHUFFLE");
        mechToTextMap.put(0x00001065L, "CKM_JUNIPER_WRAP");
        mechToTextMap.put(0x00001070L, "CKM_FASTHASH");

        // Only the AES entries listed here get names; any other AES-related code is printed as
        // hex.
        mechToTextMap.put(0x00001080L, "CKM_AES_KEY_GEN");
        mechToTextMap.put(0x00001081L, "CKM_AES_ECB");
        mechToTextMap.put(0x00001082L, "CKM_AES_CBC");
        mechToTextMap.put(0x00001083L, "CKM_AES_MAC");
        mechToTextMap.put(0x00001084L, "CKM_AES_MAC_GENERAL");
        mechToTextMap.put(0x00001085L, "CKM_AES_CBC_PAD");
        mechToTextMap.put(0x00001086L, "CKM_AES_CTR");

        mechToTextMap.put(0x00001090L, "CKM_BLOWFISH_KEY_GEN");
        mechToTextMap.put(0x00001091L, "CKM_BLOWFISH_CBC");

        mechToTextMap.put(0x00001092L, "CKM_TWOFISH_KEY_GEN");
        mechToTextMap.put(0x00001093L, "CKM_TWOFISH_CBC");

        mechToTextMap.put(0x00001100L, "CKM_DES_ECB_ENCRYPT_DATA");
        mechToTextMap.put(0x00001101L, "CKM_DES_CBC_ENCRYPT_DATA");
        mechToTextMap.put(0x00001102L, "CKM_DES3_ECB_ENCRYPT_DATA");
        mechToTextMap.put(0x00001103L, "CKM_DES3_CBC_ENCRYPT_DATA");
        mechToTextMap.put(0x00001104L, "CKM_AES_ECB_ENCRYPT_DATA");
        mechToTextMap.put(0x00001105L, "CKM_AES_CBC_ENCRYPT_DATA");

        mechToTextMap.put(0x00002000L, "CKM_DSA_PARAMETER_GEN");
        mechToTextMap.put(0x00002001L, "CKM_DH_PKCS_PARAMETER_GEN");
        mechToTextMap.put(0x00002002L, "CKM_X9_42_DH_PARAMETER_GEN");


        // Codes from 0x80000000 upward lie in the PKCS#11 vendor-defined range. The L suffix keeps
        // them positive long keys; written without it they would be negative ints and could never
        // match a long argument.
        mechToTextMap.put(0x80420011L, "CKM_GOST28147_ECB");
        mechToTextMap.put(0x80420012L, "CKM_GOST28147_CNT");
        mechToTextMap.put(0x80420013L, "CKM_GOST28147_CFB");
        mechToTextMap.put(0x80420014L, "CKM_GOST28147_MAC");
        mechToTextMap.put(0x80420015L, "CKM_GOST28147_MAC_GENERAL");
        mechToTextMap.put(0x80420016L, "CKM_GOST28147_WRAP");

        mechToTextMap.put(0x80420021L, "CKM_GOST34311");

        mechToTextMap.put(0x80420031L, "CKM_DSTU4145");
        mechToTextMap.put(0x80420032L, "CKM_GOST34311_DSTU4145");

        mechToTextMap.put(0x80420041L, "CKM_GOST28147_KEY_GEN");
        mechToTextMap.put(0x80420042L, "CKM_DSTU4145_KEY_PAIR_GEN");

        mechToTextMap.put(0x80420043L, "CKM_DSTUDH_DERIVE");
        mechToTextMap.put(0x80420044L, "CKM_DSTUDH_COFACTOR_DERIVE");

        // Listed in the mechanism table, so getMechanismIdText and getMechanismName return this
        // name for the code like any other entry.
        mechToTextMap.put(0x80420211L, "CKD_GOST34311_KDF");

        // Object class codes 0 to 8; any other class, vendor-defined ones included, comes back
        // from getObjectClassText as hex.
        objClassToTextMap.put(0x00000000L, "CKO_DATA");
        objClassToTextMap.put(0x00000001L, "CKO_CERTIFICATE");
        objClassToTextMap.put(0x00000002L, "CKO_PUBLIC_KEY");
        objClassToTextMap.put(0x00000003L, "CKO_PRIVATE_KEY");
        objClassToTextMap.put(0x00000004L, "CKO_SECRET_KEY");
        objClassToTextMap.put(0x00000005L, "CKO_HW_FEATURE");
        objClassToTextMap.put(0x00000006L, "CKO_DOMAIN_PARAMETERS");
        objClassToTextMap.put(0x00000007L, "CKO_MECHANISM");
        objClassToTextMap.put(0x00000008L, "CKO_OTP_KEY");

        // Registers the public constants by reference, so the names always track the constant
        // values above.
        tokenInfoFlagsToTextMap.put(ScmMediaInfo.CKF_RNG, "CKF_RNG");
        tokenInfoFlagsToTextMap.put(ScmMediaInfo.CKF_WRITE_PROTECTED, "CKF_WRITE_PROTECTED");
        tokenInfoFlagsToTextMap.put(ScmMediaInfo.CKF_LOGIN_REQUIRED, "CKF_LOGIN_REQUIRED");
        tokenInfoFlagsToTextMap.put(ScmMediaInfo.CKF_USER_PIN_INITIALIZED, "CKF_USER_PIN_INITIALIZED");

        tokenInfoFlagsToTextMap.put(ScmMediaInfo.CKF_RESTORE_KEY_NOT_NEEDED, "CKF_RESTORE_KEY_NOT_NEEDED");
        tokenInfoFlagsToTextMap.put(ScmMediaInfo.CKF_CLOCK_ON_TOKEN, "CKF_CLOCK_ON_TOKEN");

        tokenInfoFlagsToTextMap.put(ScmMediaInfo.CKF_PROTECTED_AUTHENTICATION_PATH, "CKF_PROTECTED_AUTHENTICATION_PATH");
        tokenInfoFlagsToTextMap.put(ScmMediaInfo.CKF_DUAL_CRYPTO_OPERATIONS, "CKF_DUAL_CRYPTO_OPERATIONS");
        tokenInfoFlagsToTextMap.put(ScmMediaInfo.CKF_TOKEN_INITIALIZED, "CKF_TOKEN_INITIALIZED");

        tokenInfoFlagsToTextMap.put(ScmMediaInfo.CKF_SECONDARY_AUTHENTICATION, "CKF_SECONDARY_AUTHENTICATION");

        tokenInfoFlagsToTextMap.put(ScmMediaInfo.CKF_USER_PIN_COUNT_LOW, "CKF_USER_PIN_COUNT_LOW");
        tokenInfoFlagsToTextMap.put(ScmMediaInfo.CKF_USER_PIN_FINAL_TRY, "CKF_USER_PIN_FINAL_TRY");
        tokenInfoFlagsToTextMap.put(ScmMediaInfo.CKF_USER_PIN_LOCKED, "CKF_USER_PIN_LOCKED");
        tokenInfoFlagsToTextMap.put(ScmMediaInfo.CKF_USER_PIN_TO_BE_CHANGED, "CKF_USER_PIN_TO_BE_CHANGED");

        // SO PIN state bits are registered by literal value because no constants exist for them;
        // changing one literal here changes only its printed name.
        tokenInfoFlagsToTextMap.put(0x00100000L, "CKF_SO_PIN_COUNT_LOW");
        tokenInfoFlagsToTextMap.put(0x00200000L, "CKF_SO_PIN_FINAL_TRY");
        tokenInfoFlagsToTextMap.put(0x00400000L, "CKF_SO_PIN_LOCKED");
        tokenInfoFlagsToTextMap.put(0x00800000L, "CKF_SO_PIN_TO_BE_CHANGED");

        // Attribute type codes; unlisted codes, such as those between the groups, fall back to hex
        // in getAttributeCodeText.
        attrToTextMap.put(0x00000000L, "CKA_CLASS");
        attrToTextMap.put(0x00000001L, "CKA_TOKEN");
        attrToTextMap.put(0x00000002L, "CKA_PRIVATE");
        attrToTextMap.put(0x00000003L, "CKA_LABEL");
        attrToTextMap.put(0x00000010L, "CKA_APPLICATION");
        attrToTextMap.put(0x00000011L, "CKA_VALUE");
        attrToTextMap.put(0x00000012L, "CKA_OBJECT_ID");
        attrToTextMap.put(0x00000080L, "CKA_CERTIFICATE_TYPE");
        attrToTextMap.put(0x00000081L, "CKA_ISSUER");
        attrToTextMap.put(0x00000082L, "CKA_SERIAL_NUMBER");
        attrToTextMap.put(0x00000083L, "CKA_AC_ISSUER");
        attrToTextMap.put(0x00000084L, "CKA_OWNER");
        attrToTextMap.put(0x00000085L, "CKA_ATTR_TYPES");
        attrToTextMap.put(0x00000086L, "CKA_TRUSTED");
        attrToTextMap.put(0x00000087L, "CKA_CERTIFICATE_CATEGORY");
        attrToTextMap.put(0x00000088L, "CKA_JAVA_MIDP_SECURITY_DOMAIN");
        attrToTextMap.put(0x00000089L, "CKA_URL");
        attrToTextMap.put(0x0000008AL, "CKA_HASH_OF_SUBJECT_PUBLIC_KEY");
        attrToTextMap.put(0x0000008BL, "CKA_HASH_OF_ISSUER_PUBLIC_KEY");
        attrToTextMap.put(0x00000090L, "CKA_CHECK_VALUE");
        attrToTextMap.put(0x00000100L, "CKA_KEY_TYPE");
        attrToTextMap.put(0x00000101L, "CKA_SUBJECT");
        attrToTextMap.put(0x00000102L, "CKA_ID");
        attrToTextMap.put(0x00000103L, "CKA_SENSITIVE");
        attrToTextMap.put(0x00000104L, "CKA_ENCRYPT");
        attrToTextMap.put(0x00000105L, "CKA_DECRYPT");
        attrToTextMap.put(0x00000106L, "CKA_WRAP");
        attrToTextMap.put(0x00000107L, "CKA_UNWRAP");
        attrToTextMap.put(0x00000108L, "CKA_SIGN");
        attrToTextMap.put(0x00000109L, "CKA_SIGN_RECOVER");
        attrToTextMap.put(0x0000010AL, "CKA_VERIFY");
        attrToTextMap.put(0x0000010BL, "CKA_VERIFY_RECOVER");
        attrToTextMap.put(0x0000010CL, "CKA_DERIVE");
        attrToTextMap.put(0x00000110L, "CKA_START_DATE");
        attrToTextMap.put(0x00000111L, "CKA_END_DATE");
        attrToTextMap.put(0x00000120L, "CKA_MODULUS");
        attrToTextMap.put(0x00000121L, "CKA_MODULUS_BITS");
        attrToTextMap.put(0x00000122L, "CKA_PUBLIC_EXPONENT");
        attrToTextMap.put(0x00000123L, "CKA_PRIVATE_EXPONENT");
        attrToTextMap.put(0x00000124L, "CKA_PRIME_1");
        attrToTextMap.put(0x00000125L, "CKA_PRIME_2");
        attrToTextMap.put(0x00000126L, "CKA_EXPONENT_1");
        attrToTextMap.put(0x00000127L, "CKA_EXPONENT_2");
        attrToTextMap.put(0x00000128L, "CKA_COEFFICIENT");
        attrToTextMap.put(0x00000130L, "CKA_PRIME");
        attrToTextMap.put(0x00000131L, "CKA_SUBPRIME");
        attrToTextMap.put(0x00000132L, "CKA_BASE");
        attrToTextMap.put(0x00000133L, "CKA_PRIME_BITS");
        attrToTextMap.put(0x00000134L, "CKA_SUBPRIME_BITS");
        attrToTextMap.put(0x00000160L, "CKA_VALUE_BITS");
        attrToTextMap.put(0x00000161L, "CKA_VALUE_LEN");
        attrToTextMap.put(0x00000162L, "CKA_EXTRACTABLE");
        attrToTextMap.put(0x00000163L, "CKA_LOCAL");
        attrToTextMap.put(0x00000164L, "CKA_NEVER_EXTRACTABLE");
        attrToTextMap.put(0x00000165L, "CKA_ALWAYS_SENSITIVE");
        attrToTextMap.put(0x00000166L, "CKA_KEY_GEN_MECHANISM");
        attrToTextMap.put(0x00000170L, "CKA_MODIFIABLE");
        attrToTextMap.put(0x00000180L, "CKA_EC_PARAMS");
        attrToTextMap.put(0x00000181L, "CKA_EC_POINT");
        attrToTextMap.put(0x00000200L, "CKA_SECONDARY_AUTH");
        attrToTextMap.put(0x00000201L, "CKA_AUTH_PIN_FLAGS");
        attrToTextMap.put(0x00000202L, "CKA_ALWAYS_AUTHENTICATE");
        attrToTextMap.put(0x00000210L, "CKA_WRAP_WITH_TRUSTED");
        attrToTextMap.put(0x00000220L, "CKA_OTP_FORMAT");
        attrToTextMap.put(0x00000221L, "CKA_OTP_LENGTH");
        attrToTextMap.put(0x00000222L, "CKA_OTP_TIME_INTERVAL");
        attrToTextMap.put(0x00000223L, "CKA_OTP_USER_FRIENDLY_MODE");
        attrToTextMap.put(0x00000224L, "CKA_OTP_CHALLENGE_REQUIREMENT");
        attrToTextMap.put(0x00000225L, "CKA_OTP_TIME_REQUIREMENT");
        attrToTextMap.put(0x00000226L, "CKA_OTP_COUNTER_REQUIREMENT");
        attrToTextMap.put(0x00000227L, "CKA_OTP_PIN_REQUIREMENT");
        // These two keys are inserted before 0x22A to 0x22D; since the map is only used for exact
        // lookups, that order has no effect.
        attrToTextMap.put(0x0000022EL, "CKA_OTP_COUNTER");
        attrToTextMap.put(0x0000022FL, "CKA_OTP_TIME");
        attrToTextMap.put(0x0000022AL, "CKA_OTP_USER_IDENTIFIER");
        attrToTextMap.put(0x0000022BL, "CKA_OTP_SERVICE_IDENTIFIER");
        attrToTextMap.put(0x0000022CL, "CKA_OTP_SERVICE_LOGO");
        attrToTextMap.put(0x0000022DL, "CKA_OTP_SERVICE_LOGO_TYPE");
        attrToTextMap.put(0x00000300L, "CKA_HW_FEATURE_TYPE");
        attrToTextMap.put(0x00000301L, "CKA_RESET_ON_INIT");
        attrToTextMap.put(0x00000302L, "CKA_HAS_RESET");
        attrToTextMap.put(0x00000400L, "CKA_PIXEL_X");
        attrToTextMap.put(0x00000401L, "CKA_PIXEL_Y");
        attrToTextMap.put(0x00000402L, "CKA_RESOLUTION");
        attrToTextMap.put(0x00000403L, "CKA_CHAR_ROWS");
        attrToTextMap.put(0x00000404L, "CKA_CHAR_COLUMNS");
        attrToTextMap.put(0x00000405L, "CKA_COLOR");
        attrToTextMap.put(0x00000406L, "CKA_BITS_PER_PIXEL");
        attrToTextMap.put(0x00000480L, "CKA_CHAR_SETS");
        attrToTextMap.put(0x00000481L, "CKA_ENCODING_METHODS");
        attrToTextMap.put(0x00000482L, "CKA_MIME_TYPES");
        attrToTextMap.put(0x00000500L, "CKA_MECHANISM_TYPE");
        attrToTextMap.put(0x00000501L, "CKA_REQUIRED_CMS_ATTRIBUTES");
        attrToTextMap.put(0x00000502L, "CKA_DEFAULT_CMS_ATTRIBUTES");
        attrToTextMap.put(0x00000503L, "CKA_SUPPORTED_CMS_ATTRIBUTES");
        // Matches only the exact base value 0x80000000; a vendor attribute such as 0x80000001 is
        // not covered and prints as "0x80000001".
        attrToTextMap.put(0x80000000L, "CKA_VENDOR_DEFINED");
    }

    /**
     * Mechanism code + name in parens.
     */
    public static String getMechanismIdText(CK_MECHANISM mechanism) {
        // Reads the code from the wrapper object's mechanism field, so a null argument throws
        // NullPointerException from the field access.
        return getMechanismIdText(mechanism.mechanism);
    }

    /**
     * Always starts with the hex code, and adds the name in parentheses only when the table knows
     * it.
     */
    public static String getMechanismIdText(long mechanism) {
        // The # flag adds the 0x prefix, for example 0x1082 for code 4226.
        String mechCodeStr = String.format("%#x", mechanism);

        // The long argument is boxed to Long, and Long.equals matches the long keys by value.
        String mechName = mechToTextMap.get(mechanism);

        if (null == mechName) {
            // Unknown code: only the hex, for example "0x9999".
            return mechCodeStr;
        }

        // Known code: for 0x1082 the result is "0x1082 (CKM_AES_CBC)".
        return String.format("%s (%s)", mechCodeStr, mechName);
    }

    /**
     * Return mechanism name from code, or hex code if unknown.
     */
    public static String getMechanismName(long mechanism) {
        // Same lookup as getMechanismIdText, but a known code returns the bare name without the
        // hex prefix. The hex string is formatted even when it ends up unused.
        String mechCodeStr = String.format("%#x", mechanism);

        String mechName = mechToTextMap.get(mechanism);

        if (null == mechName) {
            // An unknown code still returns the hex form, so the result is never null and callers
            // cannot tell a name from a code by a null check.
            return mechCodeStr;
        }

        return mechName;
    }

    /**
     * Returns the class name for a known code and hex otherwise. For 3 it returns
     * "CKO_PRIVATE_KEY"; for 9 it returns "0x9".
     */
    public static String getObjectClassText(long objClass) {

        String objClassText;

        // Exact-match lookup only; the value is not masked or split in any way.
        String objClassName = objClassToTextMap.get(objClass);

        if (null == objClassName) {
            objClassText = String.format("%#x", objClass);
        } else {
            objClassText = objClassName;
        }

        return objClassText;
    }

    /**
     * Names exactly one flag value. A combined word such as 0x5 is not a key, so it comes back as
     * "0x5" rather than being split; use getTokenInfoFlagsText for whole flag words.
     */
    public static String getSingleTokenInfoFlagText(long singleFlag) {

        // Zero returns an empty string instead of "0x0", matching getTokenInfoFlagsText, which
        // also yields an empty string when no bit is set.
        if (singleFlag == 0) {
            return "";
        }

        String flagText;

        // Known bits map to names such as "CKF_RNG" for 1; an unnamed single bit such as 0x10
        // prints as "0x10".
        String flagName = tokenInfoFlagsToTextMap.get(singleFlag);
        if (null == flagName) {
            flagText = String.format("%#x", singleFlag);
        } else {
            flagText = flagName;
        }

        return flagText;
    }

    /**
     * PKCS#11 token info.
     *
     * @param flags
     * @return String like "CKF_RNG, CKF_WRITE..."
     */
    public static String getTokenInfoFlagsText(long flags) {

        // Collects names in ascending bit order, separated by ", ".
        StringBuffer sb = new StringBuffer();

        // Go thru all bits of "flags"
        for (int bitIndex = 0; bitIndex < 32; bitIndex++) {

            // Walks bits 0 to 31 only; any bit from 32 to 63 of flags is never tested and never
            // appears in the result. Shifting 1L rather than 1 keeps bitValue a long, matching the
            // long keys of the table.
            long bitValue = 1L << bitIndex;

            // Each set bit is looked up on its own, so a word with several bits gives one entry
            // per bit. For 0x10001 the result is "CKF_RNG, CKF_USER_PIN_COUNT_LOW".
            if ((flags & bitValue) != 0) {

                String flagName = tokenInfoFlagsToTextMap.get(bitValue);
                if (null == flagName) {
                    // Set bits with no name print in hex in place, so 0x12 yields
                    // "CKF_WRITE_PROTECTED, 0x10" with the unnamed bit 4 after bit 1.
                    flagName = String.format("%#x", bitValue);
                }

                // A separator goes in only after the first entry, so the result has no leading or
                // trailing comma.
                if (sb.length() > 0) {
                    sb.append(", ");
                }

                sb.append(flagName);
            }
        }

        // Returns "" when flags has no set bit among bits 0 to 31.
        return sb.toString();
    }

    /**
     * Return name of attribute from code
     *
     * @param attrCode
     * @return String. Name of attr code if found or hex code (0x...)
     */
    public static String getAttributeCodeText(long attrCode) {

        // Exact lookup of the attribute type; for 0x108 it returns "CKA_SIGN".
        String attrText = attrToTextMap.get(attrCode);

        if (null == attrText) {
            // Unknown codes return hex, for example "0x999", so callers always get a non-null
            // string.
            attrText = String.format("%#x", attrCode);
        }

        return attrText;
    }
}
