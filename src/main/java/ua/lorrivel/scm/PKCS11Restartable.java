package ua.lorrivel.scm;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_INFO;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM_INFO;
import iaik.pkcs.pkcs11.wrapper.CK_NOTIFY;
import iaik.pkcs.pkcs11.wrapper.CK_SESSION_INFO;
import iaik.pkcs.pkcs11.wrapper.CK_SLOT_INFO;
import iaik.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

/**
 * Wraps another PKCS11 and, when 'restartable' is set, retries each call that fails with an error
 * CipherHSMConstants.isRestartableException accepts. Other errors, and any error once the time
 * budget is spent, reach the caller as the same PKCS11Exception object the wrapped module threw.
 */
public class PKCS11Restartable implements PKCS11 {
	/**
	 * Retry budget in milliseconds, measured from the start of one wrapper call. With the 100 ms
	 * pause, a call that keeps failing quickly gets roughly 10 to 11 attempts: the first try plus
	 * retries until 1000 ms have passed.
	 */
	private static int TIMEOUT = 1000;
	
	/**
	 * Every call, including finalize and isDisableBufferPreAllocation, is forwarded to this
	 * object. Sessions, objects and handles belong to it.
	 */
	private final PKCS11 p11;
	/**
	 * Set once by the constructor and never changed afterwards, so a given instance either always
	 * retries or never does.
	 */
	private boolean restartable;

	/**
	 * Pauses before the next retry of a failed call.
	 */
	private static final void delayBetweenCalls(){
		// The pause gives the device time to recover before the next attempt, instead of retrying
		// in a tight loop.
		try{
			Thread.sleep(100);
		} catch (InterruptedException ex){
			// An interrupt ends the retry loop at once. The caller then gets an unchecked
			// RuntimeException, not a PKCS11Exception. Thread.sleep clears the thread's interrupt
			// status when it throws, and only the wrapped exception carries the interrupt further.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Forwards the JVM finalization to the wrapped module, so releasing this wrapper also releases
	 * that module.
	 */
	@Override
	public void finalize() throws Throwable {
		p11.finalize();
	}

	/**
	 * Retries are enabled only for CIPHER_HSM media. Every other media type gets a plain
	 * pass-through.
	 */
	public PKCS11Restartable(PKCS11 p11, ScmMediaType mediaType) {
		this(p11, mediaType==ScmMediaType.CIPHER_HSM);
	}
	/**
	 * Retries are enabled whenever the flag is true, whatever the media. p11 is stored as given.
	 */
	public PKCS11Restartable(PKCS11 p11, boolean restartable) {
		this.p11 = p11;
		this.restartable = restartable;
	}
	/**
	 * When 'restartable' is set, each call is re-tried on restartable errors for a specified period of time,
	 * then the error is thrown. 'restartable' is set only for CipherHSM media.
	 */
	public void C_CancelFunction(long data) throws PKCS11Exception {
		// This retry pattern is the same in every method below. The deadline is fixed once before
		// the first attempt and is not reset by later attempts.
		if (restartable) {
			// Example: a call starting at t=5000 may retry until t=6000. An attempt that fails at
			// t=6001 is rethrown without another try.
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					// A successful call leaves the loop through break. A failure jumps to the
					// catch block, so break is reached only on success.
					p11.C_CancelFunction(data);
					break;
				} catch (PKCS11Exception ex) {
					// Both conditions must hold to retry: the error is one the HSM helper classes
					// as restartable, and the deadline has not passed. The time is checked after
					// the failed call returns, so one slow attempt can use up the whole budget by
					// itself.
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						// Each retry passes exactly the same arguments again, including the same
						// array references.
						continue;
					}
					// Rethrows the original exception, so callers see the device's own error code.
					throw ex;
				}
			}
		} else p11.C_CancelFunction(data);
	}
	public void C_CloseAllSessions(long data) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_CloseAllSessions(data);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_CloseAllSessions(data);
	}
	
	public void C_CloseSession(long data) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_CloseSession(data);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_CloseSession(data);
	}
	
	public long C_CopyObject(long data, long data2, CK_ATTRIBUTE[] objs,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					// Methods that return a value exit the loop directly through return, so they
					// need no break.
					return p11.C_CopyObject(data, data2, objs, disableBufferPreAllocation);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_CopyObject(data, data2, objs, disableBufferPreAllocation);
	}
	public long C_CreateObject(long data, CK_ATTRIBUTE[] objs,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_CreateObject(data, objs, disableBufferPreAllocation);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_CreateObject(data, objs, disableBufferPreAllocation);
	}
	
	public byte[] C_Decrypt(long data, byte[] inpData) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					// Each attempt sends the whole input again. No partial output from a failed
					// attempt is kept or merged.
					return p11.C_Decrypt(data, inpData);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_Decrypt(data, inpData);
	}
	public byte[] C_DecryptDigestUpdate(long data, byte[] inpData)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_DecryptDigestUpdate(data, inpData);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_DecryptDigestUpdate(data, inpData);
	}
	public byte[] C_DecryptFinal(long data) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_DecryptFinal(data);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_DecryptFinal(data);
	}
	public void C_DecryptInit(long data, CK_MECHANISM mech, long data2,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_DecryptInit(data, mech, data2, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_DecryptInit(data, mech, data2, disableBufferPreAllocation);
	}
	public byte[] C_DecryptUpdate(long data, byte[] inpData)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					// Multi-part update calls are also retried with the same chunk. Each attempt
					// is a separate call to the wrapped module for the same session.
					return p11.C_DecryptUpdate(data, inpData);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_DecryptUpdate(data, inpData);
	}
	public byte[] C_DecryptVerifyUpdate(long data, byte[] inpData)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_DecryptVerifyUpdate(data, inpData);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_DecryptVerifyUpdate(data, inpData);
	}
	public long C_DeriveKey(long data, CK_MECHANISM mech, long data2,
			CK_ATTRIBUTE[] obs, boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_DeriveKey(data, mech, data2, obs, disableBufferPreAllocation);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_DeriveKey(data, mech, data2, obs, disableBufferPreAllocation);
	}
	public void C_DestroyObject(long data, long data2) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_DestroyObject(data, data2);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_DestroyObject(data, data2);
	}
	public byte[] C_Digest(long data, byte[] inpData) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_Digest(data, inpData);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_Digest(data, inpData);
	}
	public byte[] C_DigestEncryptUpdate(long data, byte[] inpData)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_DigestEncryptUpdate(data, inpData);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_DigestEncryptUpdate(data, inpData);
	}
	public byte[] C_DigestFinal(long data) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_DigestFinal(data);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_DigestFinal(data);
	}
	public void C_DigestInit(long data, CK_MECHANISM mech,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_DigestInit(data, mech, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_DigestInit(data, mech, disableBufferPreAllocation);
	}
	public void C_DigestKey(long data, long data2) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_DigestKey(data, data2);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_DigestKey(data, data2);
	}
	public void C_DigestUpdate(long data, byte[] inpData)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_DigestUpdate(data, inpData);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_DigestUpdate(data, inpData);
	}
	public byte[] C_Encrypt(long data, byte[] inpData) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_Encrypt(data, inpData);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_Encrypt(data, inpData);
	}
	public byte[] C_EncryptFinal(long data) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_EncryptFinal(data);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_EncryptFinal(data);
	}
	public void C_EncryptInit(long data, CK_MECHANISM mech, long data2,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_EncryptInit(data, mech, data2, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_EncryptInit(data, mech, data2, disableBufferPreAllocation);
	}
	public byte[] C_EncryptUpdate(long data, byte[] inpData)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_EncryptUpdate(data, inpData);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_EncryptUpdate(data, inpData);
	}
	/**
	 * Module finalization is retried the same way as every other call.
	 */
	public void C_Finalize(Object data) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					// Receives the same argument object on each attempt.
					p11.C_Finalize(data);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_Finalize(data);
	}
	public long[] C_FindObjects(long data, long data2) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_FindObjects(data, data2);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_FindObjects(data, data2);
	}
	public void C_FindObjectsFinal(long data) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_FindObjectsFinal(data);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_FindObjectsFinal(data);
	}
	public void C_FindObjectsInit(long data, CK_ATTRIBUTE[] obs,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_FindObjectsInit(data, obs, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_FindObjectsInit(data, obs, disableBufferPreAllocation);
	}
	public long C_GenerateKey(long data, CK_MECHANISM mech, CK_ATTRIBUTE[] obs,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_GenerateKey(data, mech, obs, disableBufferPreAllocation);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_GenerateKey(data, mech, obs, disableBufferPreAllocation);
	}
	public long[] C_GenerateKeyPair(long data, CK_MECHANISM mech,
			CK_ATTRIBUTE[] obs, CK_ATTRIBUTE[] obs2, boolean disableBufferPreAllocation)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_GenerateKeyPair(data, mech, obs, obs2, disableBufferPreAllocation);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_GenerateKeyPair(data, mech, obs, obs2, disableBufferPreAllocation);
	}
	public void C_GenerateRandom(long data, byte[] bytes)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					// Each attempt fills the same caller-supplied array, so the caller sees only
					// what the last attempt wrote.
					p11.C_GenerateRandom(data, bytes);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_GenerateRandom(data, bytes);
	}
	public void C_GetAttributeValue(long data, long data2, CK_ATTRIBUTE[] obs,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					// The same attribute array is passed to every attempt, so values written by an
					// earlier failed attempt stay in it until a later attempt overwrites them.
					p11.C_GetAttributeValue(data, data2, obs, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_GetAttributeValue(data, data2, obs, disableBufferPreAllocation);
	}
	public void C_GetFunctionStatus(long data) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_GetFunctionStatus(data);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_GetFunctionStatus(data);
	}
	public CK_INFO C_GetInfo() throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_GetInfo();
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_GetInfo();
	}
	public CK_MECHANISM_INFO C_GetMechanismInfo(long data, long data2)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_GetMechanismInfo(data, data2);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_GetMechanismInfo(data, data2);
	}
	public long[] C_GetMechanismList(long data) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_GetMechanismList(data);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_GetMechanismList(data);
	}
	public long C_GetObjectSize(long data, long data2) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_GetObjectSize(data, data2);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_GetObjectSize(data, data2);
	}
	public byte[] C_GetOperationState(long data) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_GetOperationState(data);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_GetOperationState(data);
	}
	public CK_SESSION_INFO C_GetSessionInfo(long data) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_GetSessionInfo(data);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_GetSessionInfo(data);
	}
	public CK_SLOT_INFO C_GetSlotInfo(long data) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_GetSlotInfo(data);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_GetSlotInfo(data);
	}
	public long[] C_GetSlotList(boolean data) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_GetSlotList(data);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_GetSlotList(data);
	}
	public CK_TOKEN_INFO C_GetTokenInfo(long data) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_GetTokenInfo(data);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_GetTokenInfo(data);
	}
	public void C_InitPIN(long data, char[] pin,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					// The same PIN array is handed over again on each retry. It is neither copied
					// nor cleared here.
					p11.C_InitPIN(data, pin, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_InitPIN(data, pin, disableBufferPreAllocation);
	}
	public void C_InitToken(long data, char[] pin, char[] pin1,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_InitToken(data, pin, pin1, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_InitToken(data, pin, pin1, disableBufferPreAllocation);
	}
	public void C_Initialize(Object data, boolean disableBufferPreAllocation)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_Initialize(data, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_Initialize(data, disableBufferPreAllocation);
	}
	public void C_Login(long data, long data2, char[] pin,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					// A login retry resends the same user type and PIN. The helper decides which
					// errors count as restartable, so a refused PIN leads to another attempt only
					// if the helper accepts that error.
					p11.C_Login(data, data2, pin, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_Login(data, data2, pin, disableBufferPreAllocation);
	}
	public void C_Logout(long data) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_Logout(data);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_Logout(data);
	}
	public long C_OpenSession(long data, long data2, Object data3,
			CK_NOTIFY data4) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					// Only the session handle from the successful attempt is returned.
					return p11.C_OpenSession(data, data2, data3, data4);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_OpenSession(data, data2, data3, data4);
	}
	public void C_SeedRandom(long data, byte[] bytes) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_SeedRandom(data, bytes);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_SeedRandom(data, bytes);
	}
	public void C_SetAttributeValue(long data, long data2,
			CK_ATTRIBUTE[] obs, boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_SetAttributeValue(data, data2, obs, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_SetAttributeValue(data, data2, obs, disableBufferPreAllocation);
	}
	public void C_SetOperationState(long data, byte[] bytes, long data2,
			long data3) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_SetOperationState(data, bytes, data2, data3);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_SetOperationState(data, bytes, data2, data3);
	}
	public void C_SetPIN(long data, char[] pin, char[] pin1,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_SetPIN(data, pin, pin1, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_SetPIN(data, pin, pin1, disableBufferPreAllocation);
	}
	public byte[] C_Sign(long data, byte[] inpData) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_Sign(data, inpData);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_Sign(data, inpData);
	}
	public byte[] C_SignEncryptUpdate(long data, byte[] inpData)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_SignEncryptUpdate(data, inpData);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_SignEncryptUpdate(data, inpData);
	}
	public byte[] C_SignFinal(long data) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_SignFinal(data);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_SignFinal(data);
	}
	public void C_SignInit(long data, CK_MECHANISM mech, long data2,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_SignInit(data, mech, data2, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_SignInit(data, mech, data2, disableBufferPreAllocation);
	}
	public byte[] C_SignRecover(long data, byte[] inpData)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_SignRecover(data, inpData);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_SignRecover(data, inpData);
	}
	public void C_SignRecoverInit(long data, CK_MECHANISM mech, long data2,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_SignRecoverInit(data, mech, data2, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_SignRecoverInit(data, mech, data2, disableBufferPreAllocation);
	}
	public void C_SignUpdate(long data, byte[] inpData) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_SignUpdate(data, inpData);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_SignUpdate(data, inpData);
	}
	public long C_UnwrapKey(long data, CK_MECHANISM mech, long data2,
			byte[] inpData, CK_ATTRIBUTE[] obs, boolean disableBufferPreAllocation)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_UnwrapKey(data, mech, data2, inpData, obs, disableBufferPreAllocation);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_UnwrapKey(data, mech, data2, inpData, obs, disableBufferPreAllocation);
	}
	public void C_Verify(long data, byte[] data2, byte[] inpData)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_Verify(data, data2, inpData);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_Verify(data, data2, inpData);
	}
	public void C_VerifyFinal(long data, byte[] inpData)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_VerifyFinal(data, inpData);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_VerifyFinal(data, inpData);
	}
	public void C_VerifyInit(long data, CK_MECHANISM mech, long data2,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_VerifyInit(data, mech, data2, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_VerifyInit(data, mech, data2, disableBufferPreAllocation);
	}
	public byte[] C_VerifyRecover(long data, byte[] inpData)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_VerifyRecover(data, inpData);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_VerifyRecover(data, inpData);
	}
	public void C_VerifyRecoverInit(long data, CK_MECHANISM mech, long data2,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_VerifyRecoverInit(data, mech, data2, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_VerifyRecoverInit(data, mech, data2, disableBufferPreAllocation);
	}
	public void C_VerifyUpdate(long data, byte[] inpData)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_VerifyUpdate(data, inpData);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_VerifyUpdate(data, inpData);
	}
	public long C_WaitForSlotEvent(long data, Object data2)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					// The deadline is checked only after the call fails, so a successful wait may
					// take longer than TIMEOUT. A failure that arrives after a long wait is
					// rethrown without a retry.
					return p11.C_WaitForSlotEvent(data, data2);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_WaitForSlotEvent(data, data2);
	}
	public byte[] C_WrapKey(long data, CK_MECHANISM mech, long data2,
			long data3, boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_WrapKey(data, mech, data2, data3, disableBufferPreAllocation);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_WrapKey(data, mech, data2, data3, disableBufferPreAllocation);
	}
	public byte[] C_DecryptMessage(long data, Object data2, byte[] inpData, byte[] inpData2, boolean disableBufferPreAllocation)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_DecryptMessage(data, data2, inpData, inpData2, disableBufferPreAllocation);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_DecryptMessage(data, data2, inpData, inpData2, disableBufferPreAllocation);
	}
	public void C_DecryptMessageBegin(long data, Object data2, byte[] inpData, boolean disableBufferPreAllocation)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_DecryptMessageBegin(data, data2, inpData, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_DecryptMessageBegin(data, data2, inpData, disableBufferPreAllocation);
	}
	public byte[] C_DecryptMessageNext(long data, Object data2, byte[] inpData, long data3, boolean disableBufferPreAllocation)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_DecryptMessageNext(data, data2, inpData, data3, disableBufferPreAllocation);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else return p11.C_DecryptMessageNext(data, data2, inpData, data3, disableBufferPreAllocation);
	}
	public byte[] C_EncryptMessage(long data, Object data2, byte[] inpData,
			byte[] inpData2, boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_EncryptMessage(data, data2, inpData, inpData2, disableBufferPreAllocation);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_EncryptMessage(data, data2, inpData, inpData2, disableBufferPreAllocation);
	}
	public void C_EncryptMessageBegin(long data, Object data2,
			byte[] inpData, boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_EncryptMessageBegin(data, data2, inpData, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_EncryptMessageBegin(data, data2, inpData, disableBufferPreAllocation);
	}
	public byte[] C_EncryptMessageNext(long data, Object data2, byte[] inpData, long data3, boolean disableBufferPreAllocation)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_EncryptMessageNext(data, data2, inpData, data3, disableBufferPreAllocation);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else return p11.C_EncryptMessageNext(data, data2, inpData, data3, disableBufferPreAllocation);
	}
	public void C_LoginUser(long data, long data2, char[] pin, char[] pin1,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_LoginUser(data, data2, pin, pin1, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else p11.C_LoginUser(data, data2, pin, pin1, disableBufferPreAllocation);
	}
	public void C_MessageDecryptFinal(long data) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_MessageDecryptFinal(data);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else p11.C_MessageDecryptFinal(data);
	}
	public void C_MessageDecryptInit(long data, CK_MECHANISM mech, long data2,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_MessageDecryptInit(data, mech, data2, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else p11.C_MessageDecryptInit(data, mech, data2, disableBufferPreAllocation);
	}
	public void C_MessageEncryptFinal(long data) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_MessageEncryptFinal(data);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else p11.C_MessageEncryptFinal(data);
	}
	public void C_MessageEncryptInit(long data, CK_MECHANISM mech, long data2,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_MessageEncryptInit(data, mech, data2, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else p11.C_MessageEncryptInit(data, mech, data2, disableBufferPreAllocation);
	}
	public void C_MessageSignFinal(long data) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_MessageSignFinal(data);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else p11.C_MessageSignFinal(data);
	}
	public void C_MessageSignInit(long data, CK_MECHANISM mech, long data2,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_MessageSignInit(data, mech, data2, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else p11.C_MessageSignInit(data, mech, data2, disableBufferPreAllocation);
	}
	public void C_MessageVerifyFinal(long data) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_MessageVerifyFinal(data);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else p11.C_MessageVerifyFinal(data);
	}
	public void C_MessageVerifyInit(long data, CK_MECHANISM mech, long data2,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_MessageVerifyInit(data, mech, data2, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else p11.C_MessageVerifyInit(data, mech, data2, disableBufferPreAllocation);
	}
	public void C_SessionCancel(long data, long data2) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_SessionCancel(data, data2);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else p11.C_SessionCancel(data, data2);
	}
	public byte[] C_SignMessage(long data, Object data2, byte[] inpData, boolean disableBufferPreAllocation)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_SignMessage(data, data2, inpData, disableBufferPreAllocation);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else return p11.C_SignMessage(data, data2, inpData, disableBufferPreAllocation);
	}
	public void C_SignMessageBegin(long data, Object data2, boolean disableBufferPreAllocation)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_SignMessageBegin(data, data2, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else p11.C_SignMessageBegin(data, data2, disableBufferPreAllocation);
	}
	/**
	 * Both boolean flags are forwarded in their original order.
	 */
	public byte[] C_SignMessageNext(long data, Object data2, byte[] inpData, boolean disableBufferPreAllocation, boolean disableBufferPreAllocation2)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_SignMessageNext(data, data2, inpData, disableBufferPreAllocation, disableBufferPreAllocation2);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else return p11.C_SignMessageNext(data, data2, inpData, disableBufferPreAllocation, disableBufferPreAllocation2);
	}
	public void C_VerifyMessage(long data, Object data2, byte[] inpData,
			byte[] inpData2, boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_VerifyMessage(data, data2, inpData, inpData2, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else p11.C_VerifyMessage(data, data2, inpData, inpData2, disableBufferPreAllocation);
	}
	public void C_VerifyMessageBegin(long data, Object data2, boolean disableBufferPreAllocation)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_VerifyMessageBegin(data, data2, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else p11.C_VerifyMessageBegin(data, data2, disableBufferPreAllocation);
	}
	public void C_VerifyMessageNext(long data, Object data2, byte[] inpData, byte[] inpData2, boolean disableBufferPreAllocation)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_VerifyMessageNext(data, data2, inpData, inpData2, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else p11.C_VerifyMessageNext(data, data2, inpData, inpData2, disableBufferPreAllocation);
	}
	/**
	 * Answered directly by the wrapped module, with no retry, whatever 'restartable' is set to.
	 */
	public boolean isDisableBufferPreAllocation() {
		return p11.isDisableBufferPreAllocation();
	}
}
