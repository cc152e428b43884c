/*
 * Stand-in for the IAIK PKCS#11 wrapper library (package iaik.pkcs.pkcs11), which no package
 * registry serves. A hardware token is a device that is not rebuilt here: this stand-in holds only
 * the members the program calls, so that its key media code compiles and runs. No native PKCS#11
 * module is ever loaded: connecting to one fails as when the module's library is missing, and the
 * program's own handling of absent media takes over. Nothing here pretends that a token is present.
 */
package iaik.pkcs.pkcs11.wrapper;

/**
 * The PKCS#11 functions of one module, as Java methods: the first argument of most is a session
 * or slot handle; byte[] and char[] values travel as they are.
 */
public interface PKCS11 {
	public void finalize() throws Throwable;
	public void C_CancelFunction(long data) throws PKCS11Exception;
	public void C_CloseAllSessions(long data) throws PKCS11Exception;
	public void C_CloseSession(long data) throws PKCS11Exception;
	public long C_CopyObject(long data, long data2, CK_ATTRIBUTE[] objs, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public long C_CreateObject(long data, CK_ATTRIBUTE[] objs, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public byte[] C_Decrypt(long data, byte[] inpData) throws PKCS11Exception;
	public byte[] C_DecryptDigestUpdate(long data, byte[] inpData) throws PKCS11Exception;
	public byte[] C_DecryptFinal(long data) throws PKCS11Exception;
	public void C_DecryptInit(long data, CK_MECHANISM mech, long data2, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public byte[] C_DecryptUpdate(long data, byte[] inpData) throws PKCS11Exception;
	public byte[] C_DecryptVerifyUpdate(long data, byte[] inpData) throws PKCS11Exception;
	public long C_DeriveKey(long data, CK_MECHANISM mech, long data2, CK_ATTRIBUTE[] obs, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_DestroyObject(long data, long data2) throws PKCS11Exception;
	public byte[] C_Digest(long data, byte[] inpData) throws PKCS11Exception;
	public byte[] C_DigestEncryptUpdate(long data, byte[] inpData) throws PKCS11Exception;
	public byte[] C_DigestFinal(long data) throws PKCS11Exception;
	public void C_DigestInit(long data, CK_MECHANISM mech, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_DigestKey(long data, long data2) throws PKCS11Exception;
	public void C_DigestUpdate(long data, byte[] inpData) throws PKCS11Exception;
	public byte[] C_Encrypt(long data, byte[] inpData) throws PKCS11Exception;
	public byte[] C_EncryptFinal(long data) throws PKCS11Exception;
	public void C_EncryptInit(long data, CK_MECHANISM mech, long data2, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public byte[] C_EncryptUpdate(long data, byte[] inpData) throws PKCS11Exception;
	public void C_Finalize(Object data) throws PKCS11Exception;
	public long[] C_FindObjects(long data, long data2) throws PKCS11Exception;
	public void C_FindObjectsFinal(long data) throws PKCS11Exception;
	public void C_FindObjectsInit(long data, CK_ATTRIBUTE[] obs, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public long C_GenerateKey(long data, CK_MECHANISM mech, CK_ATTRIBUTE[] obs, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public long[] C_GenerateKeyPair(long data, CK_MECHANISM mech, CK_ATTRIBUTE[] obs, CK_ATTRIBUTE[] obs2, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_GenerateRandom(long data, byte[] bytes) throws PKCS11Exception;
	public void C_GetAttributeValue(long data, long data2, CK_ATTRIBUTE[] obs, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_GetFunctionStatus(long data) throws PKCS11Exception;
	public CK_INFO C_GetInfo() throws PKCS11Exception;
	public CK_MECHANISM_INFO C_GetMechanismInfo(long data, long data2) throws PKCS11Exception;
	public long[] C_GetMechanismList(long data) throws PKCS11Exception;
	public long C_GetObjectSize(long data, long data2) throws PKCS11Exception;
	public byte[] C_GetOperationState(long data) throws PKCS11Exception;
	public CK_SESSION_INFO C_GetSessionInfo(long data) throws PKCS11Exception;
	public CK_SLOT_INFO C_GetSlotInfo(long data) throws PKCS11Exception;
	public long[] C_GetSlotList(boolean data) throws PKCS11Exception;
	public CK_TOKEN_INFO C_GetTokenInfo(long data) throws PKCS11Exception;
	public void C_InitPIN(long data, char[] pin, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_InitToken(long data, char[] pin, char[] pin1, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_Initialize(Object data, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_Login(long data, long data2, char[] pin, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_Logout(long data) throws PKCS11Exception;
	public long C_OpenSession(long data, long data2, Object data3, CK_NOTIFY data4) throws PKCS11Exception;
	public void C_SeedRandom(long data, byte[] bytes) throws PKCS11Exception;
	public void C_SetAttributeValue(long data, long data2, CK_ATTRIBUTE[] obs, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_SetOperationState(long data, byte[] bytes, long data2, long data3) throws PKCS11Exception;
	public void C_SetPIN(long data, char[] pin, char[] pin1, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public byte[] C_Sign(long data, byte[] inpData) throws PKCS11Exception;
	public byte[] C_SignEncryptUpdate(long data, byte[] inpData) throws PKCS11Exception;
	public byte[] C_SignFinal(long data) throws PKCS11Exception;
	public void C_SignInit(long data, CK_MECHANISM mech, long data2, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public byte[] C_SignRecover(long data, byte[] inpData) throws PKCS11Exception;
	public void C_SignRecoverInit(long data, CK_MECHANISM mech, long data2, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_SignUpdate(long data, byte[] inpData) throws PKCS11Exception;
	public long C_UnwrapKey(long data, CK_MECHANISM mech, long data2, byte[] inpData, CK_ATTRIBUTE[] obs, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_Verify(long data, byte[] data2, byte[] inpData) throws PKCS11Exception;
	public void C_VerifyFinal(long data, byte[] inpData) throws PKCS11Exception;
	public void C_VerifyInit(long data, CK_MECHANISM mech, long data2, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public byte[] C_VerifyRecover(long data, byte[] inpData) throws PKCS11Exception;
	public void C_VerifyRecoverInit(long data, CK_MECHANISM mech, long data2, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_VerifyUpdate(long data, byte[] inpData) throws PKCS11Exception;
	public long C_WaitForSlotEvent(long data, Object data2) throws PKCS11Exception;
	public byte[] C_WrapKey(long data, CK_MECHANISM mech, long data2, long data3, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public byte[] C_DecryptMessage(long data, Object data2, byte[] inpData, byte[] inpData2, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_DecryptMessageBegin(long data, Object data2, byte[] inpData, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public byte[] C_DecryptMessageNext(long data, Object data2, byte[] inpData, long data3, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public byte[] C_EncryptMessage(long data, Object data2, byte[] inpData, byte[] inpData2, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_EncryptMessageBegin(long data, Object data2, byte[] inpData, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public byte[] C_EncryptMessageNext(long data, Object data2, byte[] inpData, long data3, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_LoginUser(long data, long data2, char[] pin, char[] pin1, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_MessageDecryptFinal(long data) throws PKCS11Exception;
	public void C_MessageDecryptInit(long data, CK_MECHANISM mech, long data2, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_MessageEncryptFinal(long data) throws PKCS11Exception;
	public void C_MessageEncryptInit(long data, CK_MECHANISM mech, long data2, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_MessageSignFinal(long data) throws PKCS11Exception;
	public void C_MessageSignInit(long data, CK_MECHANISM mech, long data2, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_MessageVerifyFinal(long data) throws PKCS11Exception;
	public void C_MessageVerifyInit(long data, CK_MECHANISM mech, long data2, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_SessionCancel(long data, long data2) throws PKCS11Exception;
	public byte[] C_SignMessage(long data, Object data2, byte[] inpData, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_SignMessageBegin(long data, Object data2, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public byte[] C_SignMessageNext(long data, Object data2, byte[] inpData, boolean disableBufferPreAllocation, boolean disableBufferPreAllocation2) throws PKCS11Exception;
	public void C_VerifyMessage(long data, Object data2, byte[] inpData, byte[] inpData2, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_VerifyMessageBegin(long data, Object data2, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_VerifyMessageNext(long data, Object data2, byte[] inpData, byte[] inpData2, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public boolean isDisableBufferPreAllocation();
}
