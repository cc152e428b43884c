/*
 * Stand-in for the IAIK PKCS#11 wrapper library (package iaik.pkcs.pkcs11), which no package
 * registry serves. A hardware token is a device that is not rebuilt here: this stand-in holds only
 * the members the program calls, so that its key media code compiles and runs. No native PKCS#11
 * module is ever loaded: connecting to one fails as when the module's library is missing, and the
 * program's own handling of absent media takes over. Nothing here pretends that a token is present.
 */
package iaik.pkcs.pkcs11.wrapper;

/**
 * The PKCS#11 constants that the program uses, with the values of the PKCS#11 standard
 * (Cryptographic Token Interface, pkcs11t.h).
 */
public interface PKCS11Constants {
	/* flags of CK_C_INITIALIZE_ARGS */
	public static final long CKF_OS_LOCKING_OK = 0x00000002L;

	/* flags of CK_SLOT_INFO */
	public static final long CKF_TOKEN_PRESENT = 0x00000001L;

	/* flags of CK_SESSION_INFO and C_OpenSession */
	public static final long CKF_RW_SESSION = 0x00000002L;
	public static final long CKF_SERIAL_SESSION = 0x00000004L;

	/* object classes */
	public static final long CKO_DATA = 0x00000000L;
	public static final long CKO_CERTIFICATE = 0x00000001L;
	public static final long CKO_PUBLIC_KEY = 0x00000002L;
	public static final long CKO_PRIVATE_KEY = 0x00000003L;
	public static final long CKO_SECRET_KEY = 0x00000004L;

	/* key types */
	public static final long CKK_RSA = 0x00000000L;
	public static final long CKK_ECDSA = 0x00000003L;
	public static final long CKK_EC = 0x00000003L;

	/* certificate types */
	public static final long CKC_X_509 = 0x00000000L;

	/* attribute types */
	public static final long CKA_CLASS = 0x00000000L;
	public static final long CKA_TOKEN = 0x00000001L;
	public static final long CKA_PRIVATE = 0x00000002L;
	public static final long CKA_LABEL = 0x00000003L;
	public static final long CKA_APPLICATION = 0x00000010L;
	public static final long CKA_VALUE = 0x00000011L;
	public static final long CKA_CERTIFICATE_TYPE = 0x00000080L;
	public static final long CKA_ISSUER = 0x00000081L;
	public static final long CKA_SERIAL_NUMBER = 0x00000082L;
	public static final long CKA_KEY_TYPE = 0x00000100L;
	public static final long CKA_SUBJECT = 0x00000101L;
	public static final long CKA_ID = 0x00000102L;
	public static final long CKA_SENSITIVE = 0x00000103L;
	public static final long CKA_ENCRYPT = 0x00000104L;
	public static final long CKA_DECRYPT = 0x00000105L;
	public static final long CKA_WRAP = 0x00000106L;
	public static final long CKA_UNWRAP = 0x00000107L;
	public static final long CKA_SIGN = 0x00000108L;
	public static final long CKA_VERIFY = 0x0000010AL;
	public static final long CKA_DERIVE = 0x0000010CL;
	public static final long CKA_START_DATE = 0x00000110L;
	public static final long CKA_END_DATE = 0x00000111L;
	public static final long CKA_MODULUS = 0x00000120L;
	public static final long CKA_MODULUS_BITS = 0x00000121L;
	public static final long CKA_PUBLIC_EXPONENT = 0x00000122L;
	public static final long CKA_VALUE_LEN = 0x00000161L;
	public static final long CKA_EXTRACTABLE = 0x00000162L;
	public static final long CKA_LOCAL = 0x00000163L;
	public static final long CKA_EC_PARAMS = 0x00000180L;
	public static final long CKA_EC_POINT = 0x00000181L;
	public static final long CKA_ALWAYS_AUTHENTICATE = 0x00000202L;

	/* mechanisms */
	public static final long CKM_RSA_PKCS_KEY_PAIR_GEN = 0x00000000L;
	public static final long CKM_ECDSA_KEY_PAIR_GEN = 0x00001040L;
}
