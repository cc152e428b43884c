/*
 * Holds four device error codes and treats an exception as restartable when its error code equals
 * one of them. Two overloads apply the same test, one to ScmException and one to the PKCS#11
 * wrapper's PKCS11Exception.
 */
package ua.lorrivel.scm;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

public final class CipherHSMConstants {
    private CipherHSMConstants() {
    }

    public static final long CKR_ENCODE_ERROR = 0x80784501L;
    public static final long CKR_NETWORK_ERROR = 0x80784502L;
    public static final long CKR_PARSE_IP_ERROR = 0x80784503L;
    public static final long CKR_RESP_ERROR = 0x80784504L;


    /**
     * Returns true only on an exact match with one of the four codes; any other code, zero
     * included, gives false.
     */
    public static boolean isRestartableException(ScmException e) {
        long error_code = e.getErrorCode();
        if (error_code == CKR_ENCODE_ERROR
                || error_code == CKR_NETWORK_ERROR
                || error_code == CKR_PARSE_IP_ERROR
                || error_code == CKR_RESP_ERROR) {
            return true;
        }

        return false;
    }


    /**
     * Same four-way comparison as the ScmException overload, so a code added to one test must also
     * be added to the other.
     */
    public static boolean isRestartableException(PKCS11Exception e) {
        long error_code = e.getErrorCode();
        if (error_code == CKR_ENCODE_ERROR
                || error_code == CKR_NETWORK_ERROR
                || error_code == CKR_PARSE_IP_ERROR
                || error_code == CKR_RESP_ERROR) {
            return true;
        }

        return false;
    }
}
