/*
 * Stand-in for the IAIK PKCS#11 wrapper library (package iaik.pkcs.pkcs11), which no package
 * registry serves. A hardware token is a device that is not rebuilt here: this stand-in holds only
 * the members the program calls, so that its key media code compiles and runs. No native PKCS#11
 * module is ever loaded: connecting to one fails as when the module's library is missing, and the
 * program's own handling of absent media takes over. Nothing here pretends that a token is present.
 */
package iaik.pkcs.pkcs11.wrapper;

import java.io.IOException;

/**
 * Connects to a vendor's PKCS#11 module by its library name or path.
 */
public class PKCS11Connector {
	private PKCS11Connector() {
	}

	/**
	 * Always fails with the IOException that a module whose library cannot be loaded gives: no
	 * native PKCS#11 module can be reached through this stand-in.
	 */
	public static PKCS11 connectToPKCS11Module(String pkcs11ModulePath) throws IOException {
		// The path goes only into the message and is never loaded.
		throw new IOException(pkcs11ModulePath + ": cannot load the PKCS#11 module (this build has no native PKCS#11 wrapper)");
	}
}
