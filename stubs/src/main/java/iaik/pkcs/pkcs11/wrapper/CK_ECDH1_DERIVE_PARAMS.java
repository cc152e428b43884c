/*
 * Stand-in for the IAIK PKCS#11 wrapper library (package iaik.pkcs.pkcs11), which no package
 * registry serves. A hardware token is a device that is not rebuilt here: this stand-in holds only
 * the members the program calls, so that its key media code compiles and runs. No native PKCS#11
 * module is ever loaded: connecting to one fails as when the module's library is missing, and the
 * program's own handling of absent media takes over. Nothing here pretends that a token is present.
 */
package iaik.pkcs.pkcs11.wrapper;

/**
 * CK_ECDH1_DERIVE_PARAMS: the parameters of an elliptic-curve key derivation.
 */
public class CK_ECDH1_DERIVE_PARAMS {
	public long kdf;
	public byte[] pSharedData;
	public byte[] pPublicData;
}
