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
	public void C_CancelFunction(long hSession) throws PKCS11Exception;
	public void C_CloseAllSessions(long slotID) throws PKCS11Exception;
	public void C_CloseSession(long hSession) throws PKCS11Exception;
	public long C_CopyObject(long hSession, long hObject, CK_ATTRIBUTE[] template, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public long C_CreateObject(long hSession, CK_ATTRIBUTE[] template, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public byte[] C_Decrypt(long hSession, byte[] encryptedData) throws PKCS11Exception;
	public byte[] C_DecryptDigestUpdate(long hSession, byte[] encryptedPart) throws PKCS11Exception;
	public byte[] C_DecryptFinal(long hSession) throws PKCS11Exception;
	public void C_DecryptInit(long hSession, CK_MECHANISM mech, long hKey, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public byte[] C_DecryptUpdate(long hSession, byte[] encryptedPart) throws PKCS11Exception;
	public byte[] C_DecryptVerifyUpdate(long hSession, byte[] encryptedPart) throws PKCS11Exception;
	public long C_DeriveKey(long hSession, CK_MECHANISM mech, long hBaseKey, CK_ATTRIBUTE[] template, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_DestroyObject(long hSession, long hObject) throws PKCS11Exception;
	public byte[] C_Digest(long hSession, byte[] data) throws PKCS11Exception;
	public byte[] C_DigestEncryptUpdate(long hSession, byte[] part) throws PKCS11Exception;
	public byte[] C_DigestFinal(long hSession) throws PKCS11Exception;
	public void C_DigestInit(long hSession, CK_MECHANISM mech, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_DigestKey(long hSession, long hKey) throws PKCS11Exception;
	public void C_DigestUpdate(long hSession, byte[] part) throws PKCS11Exception;
	public byte[] C_Encrypt(long hSession, byte[] data) throws PKCS11Exception;
	public byte[] C_EncryptFinal(long hSession) throws PKCS11Exception;
	public void C_EncryptInit(long hSession, CK_MECHANISM mech, long hKey, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public byte[] C_EncryptUpdate(long hSession, byte[] part) throws PKCS11Exception;
	public void C_Finalize(Object reserved) throws PKCS11Exception;
	public long[] C_FindObjects(long hSession, long maxObjectCount) throws PKCS11Exception;
	public void C_FindObjectsFinal(long hSession) throws PKCS11Exception;
	public void C_FindObjectsInit(long hSession, CK_ATTRIBUTE[] template, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public long C_GenerateKey(long hSession, CK_MECHANISM mech, CK_ATTRIBUTE[] template, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public long[] C_GenerateKeyPair(long hSession, CK_MECHANISM mech, CK_ATTRIBUTE[] publicKeyTemplate, CK_ATTRIBUTE[] privateKeyTemplate, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_GenerateRandom(long hSession, byte[] randomData) throws PKCS11Exception;
	public void C_GetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] template, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_GetFunctionStatus(long hSession) throws PKCS11Exception;
	public CK_INFO C_GetInfo() throws PKCS11Exception;
	public CK_MECHANISM_INFO C_GetMechanismInfo(long slotID, long mechanismType) throws PKCS11Exception;
	public long[] C_GetMechanismList(long slotID) throws PKCS11Exception;
	public long C_GetObjectSize(long hSession, long hObject) throws PKCS11Exception;
	public byte[] C_GetOperationState(long hSession) throws PKCS11Exception;
	public CK_SESSION_INFO C_GetSessionInfo(long hSession) throws PKCS11Exception;
	public CK_SLOT_INFO C_GetSlotInfo(long slotID) throws PKCS11Exception;
	public long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception;
	public CK_TOKEN_INFO C_GetTokenInfo(long slotID) throws PKCS11Exception;
	public void C_InitPIN(long hSession, char[] pin, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_InitToken(long slotID, char[] pin, char[] label, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_Initialize(Object initArgs, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_Login(long hSession, long userType, char[] pin, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_Logout(long hSession) throws PKCS11Exception;
	public long C_OpenSession(long slotID, long flags, Object application, CK_NOTIFY notify) throws PKCS11Exception;
	public void C_SeedRandom(long hSession, byte[] seed) throws PKCS11Exception;
	public void C_SetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] template, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_SetOperationState(long hSession, byte[] operationState, long hEncryptionKey, long hAuthenticationKey) throws PKCS11Exception;
	public void C_SetPIN(long hSession, char[] oldPin, char[] newPin, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public byte[] C_Sign(long hSession, byte[] data) throws PKCS11Exception;
	public byte[] C_SignEncryptUpdate(long hSession, byte[] part) throws PKCS11Exception;
	public byte[] C_SignFinal(long hSession) throws PKCS11Exception;
	public void C_SignInit(long hSession, CK_MECHANISM mech, long hKey, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public byte[] C_SignRecover(long hSession, byte[] data) throws PKCS11Exception;
	public void C_SignRecoverInit(long hSession, CK_MECHANISM mech, long hKey, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_SignUpdate(long hSession, byte[] part) throws PKCS11Exception;
	public long C_UnwrapKey(long hSession, CK_MECHANISM mech, long hUnwrappingKey, byte[] wrappedKey, CK_ATTRIBUTE[] template, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_Verify(long hSession, byte[] data, byte[] signature) throws PKCS11Exception;
	public void C_VerifyFinal(long hSession, byte[] signature) throws PKCS11Exception;
	public void C_VerifyInit(long hSession, CK_MECHANISM mech, long hKey, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public byte[] C_VerifyRecover(long hSession, byte[] signature) throws PKCS11Exception;
	public void C_VerifyRecoverInit(long hSession, CK_MECHANISM mech, long hKey, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_VerifyUpdate(long hSession, byte[] part) throws PKCS11Exception;
	public long C_WaitForSlotEvent(long flags, Object reserved) throws PKCS11Exception;
	public byte[] C_WrapKey(long hSession, CK_MECHANISM mech, long hWrappingKey, long hKey, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public byte[] C_DecryptMessage(long hSession, Object parameter, byte[] associatedData, byte[] ciphertext, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_DecryptMessageBegin(long hSession, Object parameter, byte[] associatedData, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public byte[] C_DecryptMessageNext(long hSession, Object parameter, byte[] ciphertextPart, long flags, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public byte[] C_EncryptMessage(long hSession, Object parameter, byte[] associatedData, byte[] plaintext, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_EncryptMessageBegin(long hSession, Object parameter, byte[] associatedData, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public byte[] C_EncryptMessageNext(long hSession, Object parameter, byte[] plaintextPart, long flags, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_LoginUser(long hSession, long userType, char[] pin, char[] username, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_MessageDecryptFinal(long hSession) throws PKCS11Exception;
	public void C_MessageDecryptInit(long hSession, CK_MECHANISM mech, long hKey, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_MessageEncryptFinal(long hSession) throws PKCS11Exception;
	public void C_MessageEncryptInit(long hSession, CK_MECHANISM mech, long hKey, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_MessageSignFinal(long hSession) throws PKCS11Exception;
	public void C_MessageSignInit(long hSession, CK_MECHANISM mech, long hKey, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_MessageVerifyFinal(long hSession) throws PKCS11Exception;
	public void C_MessageVerifyInit(long hSession, CK_MECHANISM mech, long hKey, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_SessionCancel(long hSession, long flags) throws PKCS11Exception;
	public byte[] C_SignMessage(long hSession, Object parameter, byte[] data, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_SignMessageBegin(long hSession, Object parameter, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public byte[] C_SignMessageNext(long hSession, Object parameter, byte[] data, boolean disableBufferPreAllocation, boolean disableBufferPreAllocation2) throws PKCS11Exception;
	public void C_VerifyMessage(long hSession, Object parameter, byte[] data, byte[] signature, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_VerifyMessageBegin(long hSession, Object parameter, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public void C_VerifyMessageNext(long hSession, Object parameter, byte[] data, byte[] signature, boolean disableBufferPreAllocation) throws PKCS11Exception;
	public boolean isDisableBufferPreAllocation();
}
