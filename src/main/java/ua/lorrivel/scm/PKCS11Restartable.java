/*
 * Wraps another PKCS11 object and passes every interface call to it, optionally repeating calls
 * that fail with errors that CipherHSMConstants.isRestartableException accepts. The restartable
 * flag is fixed when the object is built and chooses between a plain pass-through and a retry
 * loop. Every C_ method uses the same loop: set a deadline TIMEOUT milliseconds ahead, call the
 * wrapped object, then return or break on success. On a PKCS11Exception the loop either pauses
 * through delayBetweenCalls and tries again, or rethrows. Retries stop at the first error that is
 * not restartable, or at the first failure once the deadline has passed. No session or operation
 * state is kept here, so the caller must keep the call order the wrapped module needs.
 */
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
 * Each instance holds one wrapped PKCS11 object and only delegates to it; the retry loop is the
 * only added behaviour. Results and PKCS11Exceptions that reach the caller therefore come from p11
 * itself, apart from the RuntimeException that an interrupted pause raises.
 */
public class PKCS11Restartable implements PKCS11 {
	/**
	 * Retry window in milliseconds, added to System.currentTimeMillis() at the start of each
	 * restartable call. It is static, so all instances share one value, and nothing in this class
	 * assigns it again.
	 */
	private static int TIMEOUT = 1000;
	
	/**
	 * Every call is forwarded to this object, with the same arguments in the same order on the
	 * first attempt and on each retry.
	 */
	private final PKCS11 p11;
	/**
	 * Chooses the retry loop (true) or a single direct call (false) in every C_ method. Only the
	 * constructor sets it and nothing in this class changes it later, so an instance behaves the
	 * same for its whole life.
	 */
	private boolean restartable;

	/**
	 * Pauses before the next retry of a failed call.
	 */
	private static final void delayBetweenCalls(){
		try{
			// Fixed 100 ms pause. With TIMEOUT at 1000 and instant failures, a call that keeps
			// failing is tried about eleven times, at roughly 0, 100, … 1000 ms, and then the
			// check 1000 < 1000 is false and the error is rethrown. Slow attempts or oversleeping
			// lower that count, because the deadline is wall-clock time.
			Thread.sleep(100);
		} catch (InterruptedException ex){
			// An interrupt during the pause ends the retry loop at once. The callers only catch
			// PKCS11Exception, so this unchecked wrapper passes straight out to whoever made the
			// C_ call. Thread.sleep clears the thread's interrupt status when it throws, and
			// nothing here sets it again.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Forwards finalize to p11 directly, with no retry loop and no check of the restartable flag,
	 * so an error from the wrapped object reaches the caller unchanged.
	 */
	@Override
	public void finalize() throws Throwable {
		p11.finalize();
	}

	/**
	 * Derives the flag from the media type with ==. Only ScmMediaType.CIPHER_HSM gives true; any
	 * other value, null included, gives false, so calls then pass straight through.
	 */
	public PKCS11Restartable(PKCS11 p11, ScmMediaType mediaType) {
		this(p11, mediaType==ScmMediaType.CIPHER_HSM);
	}
	/**
	 * Takes the flag directly, for callers that decide without a media type. p11 is stored as
	 * given and used by every method, including finalize and isDisableBufferPreAllocation.
	 */
	public PKCS11Restartable(PKCS11 p11, boolean restartable) {
		this.p11 = p11;
		this.restartable = restartable;
	}
	/**
	 * When 'restartable' is set, each call is re-tried on restartable errors for a specified period of time,
	 * then the error is thrown. 'restartable' is set only for CipherHSM media.
	 */
	public void C_CancelFunction(long hSession) throws PKCS11Exception {
		// The else branch calls p11 once and lets any exception through unchanged. Since the flag
		// never changes, one instance always takes the same branch.
		if (restartable) {
			// The deadline is set once, before the first attempt, and later tries do not move it.
			// For example, a call started at t=5000 gets stopTime 6000, and a restartable failure
			// at 6000 or later is rethrown instead of retried.
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			// The loop has no exit condition of its own; it ends only through break after success,
			// or through a throw.
			while (true) {
				try {
					// Every attempt passes the same hSession, and nothing here opens a new session
					// between tries, so a retry can only succeed while that handle still means
					// something to the module.
					p11.C_CancelFunction(hSession);
					// Success leaves the loop at once; without this break, a void call that had
					// worked would be repeated forever.
					break;
				} catch (PKCS11Exception ex) {
					// A retry needs both conditions: isRestartableException decides which error
					// codes count, and the clock is read only after a failure. An attempt that
					// blocks past the deadline is therefore never cut short, only not repeated.
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						// Pauses before the next attempt; an interrupt here escapes as a
						// RuntimeException rather than a PKCS11Exception.
						delayBetweenCalls();
						continue;
					}
					// Rethrows the caught exception object itself, so the caller sees the module's
					// error from the final attempt; errors from earlier attempts in the loop are
					// dropped.
					throw ex;
				}
			}
		} else p11.C_CancelFunction(hSession);
	}
	/**
	 * Closes all sessions on slotID through the same loop. Per PKCS#11 this ends every session the
	 * application holds on that slot, so session handles kept by the caller are unusable once it
	 * succeeds.
	 */
	public void C_CloseAllSessions(long slotID) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_CloseAllSessions(slotID);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_CloseAllSessions(slotID);
	}
	
	/**
	 * Closes one session handle. Each attempt is independent of the earlier ones, so the outcome
	 * the caller sees is that of the final attempt alone.
	 */
	public void C_CloseSession(long hSession) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_CloseSession(hSession);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_CloseSession(hSession);
	}
	
	/**
	 * Returning methods leave the loop through return inside the try, so no statement is needed
	 * after while(true). The new object's handle comes from the successful attempt, and the
	 * template array is passed again unchanged on every retry.
	 */
	public long C_CopyObject(long hSession, long hObject, CK_ATTRIBUTE[] template,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_CopyObject(hSession, hObject, template, disableBufferPreAllocation);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_CopyObject(hSession, hObject, template, disableBufferPreAllocation);
	}
	/**
	 * Returns the new object's handle from the first attempt that succeeds. After a restartable
	 * failure followed by a success, the caller receives only the handle from that success.
	 */
	public long C_CreateObject(long hSession, CK_ATTRIBUTE[] template,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_CreateObject(hSession, template, disableBufferPreAllocation);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_CreateObject(hSession, template, disableBufferPreAllocation);
	}
	
	/**
	 * Single-part decryption: the whole encryptedData array is sent again on each retry. The
	 * plaintext comes only from the successful attempt, so a caller never receives output from a
	 * failed one.
	 */
	public byte[] C_Decrypt(long hSession, byte[] encryptedData) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_Decrypt(hSession, encryptedData);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_Decrypt(hSession, encryptedData);
	}
	/**
	 * Combined decrypt-and-digest update. Like every update here, it resends the same part on
	 * retry, and the loop keeps no record of which parts the module has already taken in.
	 */
	public byte[] C_DecryptDigestUpdate(long hSession, byte[] encryptedPart)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_DecryptDigestUpdate(hSession, encryptedPart);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_DecryptDigestUpdate(hSession, encryptedPart);
	}
	/**
	 * Ends a multi-part decryption. Per PKCS#11 it needs a prior C_DecryptInit and any
	 * C_DecryptUpdate calls on the same session, and the wrapper neither checks nor enforces that
	 * order.
	 */
	public byte[] C_DecryptFinal(long hSession) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_DecryptFinal(hSession);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_DecryptFinal(hSession);
	}
	/**
	 * Starts a decryption with mech and hKey. The mechanism object and the
	 * disableBufferPreAllocation flag go to p11 unchanged on every try.
	 */
	public void C_DecryptInit(long hSession, CK_MECHANISM mech, long hKey,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_DecryptInit(hSession, mech, hKey, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_DecryptInit(hSession, mech, hKey, disableBufferPreAllocation);
	}
	/**
	 * Returns the plaintext piece from the successful attempt only, so a caller joining pieces
	 * from several updates gets exactly one result per call to this method.
	 */
	public byte[] C_DecryptUpdate(long hSession, byte[] encryptedPart)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_DecryptUpdate(hSession, encryptedPart);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_DecryptUpdate(hSession, encryptedPart);
	}
	/**
	 * Uses the same loop as C_DecryptDigestUpdate, for the decrypt-and-verify pairing. The TIMEOUT
	 * window covers this single call, not the whole multi-part operation.
	 */
	public byte[] C_DecryptVerifyUpdate(long hSession, byte[] encryptedPart)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_DecryptVerifyUpdate(hSession, encryptedPart);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_DecryptVerifyUpdate(hSession, encryptedPart);
	}
	/**
	 * Derives a key from hBaseKey. The returned handle is from the attempt that succeeded, and
	 * mech, template and the base handle are reused as given on each try.
	 */
	public long C_DeriveKey(long hSession, CK_MECHANISM mech, long hBaseKey,
			CK_ATTRIBUTE[] template, boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_DeriveKey(hSession, mech, hBaseKey, template, disableBufferPreAllocation);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_DeriveKey(hSession, mech, hBaseKey, template, disableBufferPreAllocation);
	}
	/**
	 * A void call, so success ends the loop with break. An error that isRestartableException
	 * rejects is thrown from the first attempt, with no pause.
	 */
	public void C_DestroyObject(long hSession, long hObject) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_DestroyObject(hSession, hObject);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_DestroyObject(hSession, hObject);
	}
	/**
	 * Single-part digest. If the first attempt alone lasts longer than TIMEOUT and then fails, the
	 * deadline has already passed and no retry is made.
	 */
	public byte[] C_Digest(long hSession, byte[] data) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_Digest(hSession, data);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_Digest(hSession, data);
	}
	/**
	 * Returns the encrypted part of a combined digest-and-encrypt step from the successful
	 * attempt; the same part array is handed to p11 each time.
	 */
	public byte[] C_DigestEncryptUpdate(long hSession, byte[] part)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_DigestEncryptUpdate(hSession, part);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_DigestEncryptUpdate(hSession, part);
	}
	/**
	 * Returns the digest that closes a C_DigestInit and C_DigestUpdate sequence. The wrapper
	 * retries this one call but never replays the earlier steps of the sequence.
	 */
	public byte[] C_DigestFinal(long hSession) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_DigestFinal(hSession);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_DigestFinal(hSession);
	}
	/**
	 * Takes no key argument; mech and the flag are forwarded on each attempt, and success on any
	 * attempt ends the loop.
	 */
	public void C_DigestInit(long hSession, CK_MECHANISM mech,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_DigestInit(hSession, mech, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_DigestInit(hSession, mech, disableBufferPreAllocation);
	}
	/**
	 * Feeds the key hKey into the running digest, retried with the same session and key handles.
	 */
	public void C_DigestKey(long hSession, long hKey) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_DigestKey(hSession, hKey);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_DigestKey(hSession, hKey);
	}
	/**
	 * A void update that, per PKCS#11, must follow C_DigestInit on hSession. A failure that is not
	 * restartable is passed on at once.
	 */
	public void C_DigestUpdate(long hSession, byte[] part)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_DigestUpdate(hSession, part);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_DigestUpdate(hSession, part);
	}
	/**
	 * Returns the ciphertext of data from the first attempt that completes; when restartable is
	 * false, exactly one attempt is made.
	 */
	public byte[] C_Encrypt(long hSession, byte[] data) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_Encrypt(hSession, data);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_Encrypt(hSession, data);
	}
	/**
	 * Closes a multi-part encryption and returns any last ciphertext, retried within the window
	 * like the calls before it.
	 */
	public byte[] C_EncryptFinal(long hSession) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_EncryptFinal(hSession);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_EncryptFinal(hSession);
	}
	/**
	 * Starts encryption on hSession with mech and hKey. Init, Update and Final each get a fresh
	 * deadline, so a whole sequence can run longer than TIMEOUT: for example, three calls that
	 * each retry for nearly 1000 ms add up to about 3000 ms.
	 */
	public void C_EncryptInit(long hSession, CK_MECHANISM mech, long hKey,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_EncryptInit(hSession, mech, hKey, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_EncryptInit(hSession, mech, hKey, disableBufferPreAllocation);
	}
	/**
	 * Returns the ciphertext piece for part; on retry the same part is sent again.
	 */
	public byte[] C_EncryptUpdate(long hSession, byte[] part)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_EncryptUpdate(hSession, part);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_EncryptUpdate(hSession, part);
	}
	/**
	 * Ends use of the module, passing reserved through. Unlike finalize, which always calls p11
	 * once, it goes through the retry loop.
	 */
	public void C_Finalize(Object reserved) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_Finalize(reserved);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_Finalize(reserved);
	}
	/**
	 * Returns up to maxObjectCount handles from the search begun by C_FindObjectsInit; the array
	 * comes only from the attempt that succeeded.
	 */
	public long[] C_FindObjects(long hSession, long maxObjectCount) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_FindObjects(hSession, maxObjectCount);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_FindObjects(hSession, maxObjectCount);
	}
	/**
	 * Ends the search on hSession. Per PKCS#11 it follows C_FindObjectsInit and any C_FindObjects
	 * calls, and it is retried on its own.
	 */
	public void C_FindObjectsFinal(long hSession) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_FindObjectsFinal(hSession);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_FindObjectsFinal(hSession);
	}
	/**
	 * Begins a search for objects matching template; the template array goes to p11 again
	 * unchanged on each attempt.
	 */
	public void C_FindObjectsInit(long hSession, CK_ATTRIBUTE[] template,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_FindObjectsInit(hSession, template, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_FindObjectsInit(hSession, template, disableBufferPreAllocation);
	}
	/**
	 * Returns the handle of the generated secret key from the successful attempt; mech and
	 * template are reused on retries.
	 */
	public long C_GenerateKey(long hSession, CK_MECHANISM mech, CK_ATTRIBUTE[] template,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_GenerateKey(hSession, mech, template, disableBufferPreAllocation);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_GenerateKey(hSession, mech, template, disableBufferPreAllocation);
	}
	/**
	 * Passes the public template before the private one, in the same order as received. The
	 * returned array holds the handles p11 produced on the successful attempt.
	 */
	public long[] C_GenerateKeyPair(long hSession, CK_MECHANISM mech,
			CK_ATTRIBUTE[] publicKeyTemplate, CK_ATTRIBUTE[] privateKeyTemplate, boolean disableBufferPreAllocation)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_GenerateKeyPair(hSession, mech, publicKeyTemplate, privateKeyTemplate, disableBufferPreAllocation);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_GenerateKeyPair(hSession, mech, publicKeyTemplate, privateKeyTemplate, disableBufferPreAllocation);
	}
	/**
	 * A void method that fills the caller's randomData array through p11. Retries pass the same
	 * array, so after success it holds what the successful attempt wrote.
	 */
	public void C_GenerateRandom(long hSession, byte[] randomData)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_GenerateRandom(hSession, randomData);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_GenerateRandom(hSession, randomData);
	}
	/**
	 * Reads attributes into the caller's template. The same template objects go to every attempt,
	 * so after success they hold what the successful attempt stored.
	 */
	public void C_GetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] template,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_GetAttributeValue(hSession, hObject, template, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_GetAttributeValue(hSession, hObject, template, disableBufferPreAllocation);
	}
	/**
	 * Takes only the session handle and is retried within the window; its outcome reaches the
	 * caller only as a normal return or an exception.
	 */
	public void C_GetFunctionStatus(long hSession) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_GetFunctionStatus(hSession);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_GetFunctionStatus(hSession);
	}
	/**
	 * Takes no arguments, so the loop has nothing to resend; it returns the CK_INFO from the
	 * successful attempt.
	 */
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
	/**
	 * Looks up one mechanismType on slotID and returns the info object from the successful
	 * attempt.
	 */
	public CK_MECHANISM_INFO C_GetMechanismInfo(long slotID, long mechanismType)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_GetMechanismInfo(slotID, mechanismType);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_GetMechanismInfo(slotID, mechanismType);
	}
	/**
	 * Returns the list of mechanism types for slotID. A restartable failure is retried; any other
	 * error ends the call on its first attempt.
	 */
	public long[] C_GetMechanismList(long slotID) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_GetMechanismList(slotID);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_GetMechanismList(slotID);
	}
	/**
	 * Returns the size that the successful attempt reports for hObject.
	 */
	public long C_GetObjectSize(long hSession, long hObject) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_GetObjectSize(hSession, hObject);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_GetObjectSize(hSession, hObject);
	}
	/**
	 * Returns the saved operation-state bytes. They can later go to C_SetOperationState, which has
	 * its own separate retry window.
	 */
	public byte[] C_GetOperationState(long hSession) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_GetOperationState(hSession);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_GetOperationState(hSession);
	}
	/**
	 * Returns the session information for hSession from the successful attempt.
	 */
	public CK_SESSION_INFO C_GetSessionInfo(long hSession) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_GetSessionInfo(hSession);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_GetSessionInfo(hSession);
	}
	/**
	 * Returns the CK_SLOT_INFO for slotID from the successful attempt.
	 */
	public CK_SLOT_INFO C_GetSlotInfo(long slotID) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_GetSlotInfo(slotID);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_GetSlotInfo(slotID);
	}
	/**
	 * Returns slot IDs. tokenPresent is forwarded unchanged and, per PKCS#11, chooses whether only
	 * slots holding a token are listed.
	 */
	public long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_GetSlotList(tokenPresent);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_GetSlotList(tokenPresent);
	}
	/**
	 * Returns the token information for slotID. As in every method, a RuntimeException from p11 is
	 * not caught and goes straight to the caller without a retry.
	 */
	public CK_TOKEN_INFO C_GetTokenInfo(long slotID) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_GetTokenInfo(slotID);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_GetTokenInfo(slotID);
	}
	/**
	 * Sets the normal user's PIN from the pin array, which is passed again unchanged on each
	 * retry; nothing here clears it afterwards.
	 */
	public void C_InitPIN(long hSession, char[] pin,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_InitPIN(hSession, pin, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_InitPIN(hSession, pin, disableBufferPreAllocation);
	}
	/**
	 * Initializes the token in slotID with pin and label. Each attempt is a full new request to
	 * p11.
	 */
	public void C_InitToken(long slotID, char[] pin, char[] label,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_InitToken(slotID, pin, label, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_InitToken(slotID, pin, label, disableBufferPreAllocation);
	}
	/**
	 * Initializes the library with initArgs. It is retried too, so restartable errors raised while
	 * the module starts are absorbed for up to TIMEOUT ms.
	 */
	public void C_Initialize(Object initArgs, boolean disableBufferPreAllocation)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_Initialize(initArgs, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_Initialize(initArgs, disableBufferPreAllocation);
	}
	/**
	 * Each retry is a new login request with the same userType and pin; the first error that
	 * isRestartableException rejects ends the call.
	 */
	public void C_Login(long hSession, long userType, char[] pin,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_Login(hSession, userType, pin, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_Login(hSession, userType, pin, disableBufferPreAllocation);
	}
	/**
	 * Logs out hSession, retried within the same TIMEOUT window as every other call.
	 */
	public void C_Logout(long hSession) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_Logout(hSession);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_Logout(hSession);
	}
	/**
	 * Returns the new session handle from the successful attempt; flags, application and the
	 * notify callback are passed through as given.
	 */
	public long C_OpenSession(long slotID, long flags, Object application,
			CK_NOTIFY notify) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_OpenSession(slotID, flags, application, notify);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_OpenSession(slotID, flags, application, notify);
	}
	/**
	 * Mixes seed into the module's random generator; the seed array is reused on each attempt.
	 */
	public void C_SeedRandom(long hSession, byte[] seed) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_SeedRandom(hSession, seed);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_SeedRandom(hSession, seed);
	}
	/**
	 * Writes the template's attributes to hObject; the same template goes to each attempt.
	 */
	public void C_SetAttributeValue(long hSession, long hObject,
			CK_ATTRIBUTE[] template, boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_SetAttributeValue(hSession, hObject, template, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_SetAttributeValue(hSession, hObject, template, disableBufferPreAllocation);
	}
	/**
	 * Restores state saved by C_GetOperationState, together with the two key handles; all four
	 * arguments are forwarded unchanged on each try.
	 */
	public void C_SetOperationState(long hSession, byte[] operationState, long hEncryptionKey,
			long hAuthenticationKey) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_SetOperationState(hSession, operationState, hEncryptionKey, hAuthenticationKey);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_SetOperationState(hSession, operationState, hEncryptionKey, hAuthenticationKey);
	}
	/**
	 * Changes the PIN from oldPin to newPin; both arrays are reused on every retry.
	 */
	public void C_SetPIN(long hSession, char[] oldPin, char[] newPin,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_SetPIN(hSession, oldPin, newPin, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_SetPIN(hSession, oldPin, newPin, disableBufferPreAllocation);
	}
	/**
	 * Single-part signing that returns the signature from the attempt that succeeded.
	 */
	public byte[] C_Sign(long hSession, byte[] data) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_Sign(hSession, data);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_Sign(hSession, data);
	}
	/**
	 * Returns the encrypted output of a combined sign-and-encrypt step from the successful
	 * attempt.
	 */
	public byte[] C_SignEncryptUpdate(long hSession, byte[] part)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_SignEncryptUpdate(hSession, part);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_SignEncryptUpdate(hSession, part);
	}
	/**
	 * Returns the signature that ends a C_SignInit and C_SignUpdate sequence; the order of that
	 * sequence is left to the caller.
	 */
	public byte[] C_SignFinal(long hSession) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_SignFinal(hSession);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_SignFinal(hSession);
	}
	/**
	 * Starts signing with mech and hKey on hSession, with the same arguments on each attempt.
	 */
	public void C_SignInit(long hSession, CK_MECHANISM mech, long hKey,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_SignInit(hSession, mech, hKey, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_SignInit(hSession, mech, hKey, disableBufferPreAllocation);
	}
	/**
	 * Returns the signature from which data can be recovered, as produced by the successful
	 * attempt.
	 */
	public byte[] C_SignRecover(long hSession, byte[] data)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_SignRecover(hSession, data);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_SignRecover(hSession, data);
	}
	/**
	 * Starts a sign-with-recovery operation, with the same arguments on each attempt.
	 */
	public void C_SignRecoverInit(long hSession, CK_MECHANISM mech, long hKey,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_SignRecoverInit(hSession, mech, hKey, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_SignRecoverInit(hSession, mech, hKey, disableBufferPreAllocation);
	}
	/**
	 * Adds part to the running signature; the method is void, so success breaks out of the loop.
	 */
	public void C_SignUpdate(long hSession, byte[] part) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_SignUpdate(hSession, part);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_SignUpdate(hSession, part);
	}
	/**
	 * Returns the handle of the key unwrapped from wrappedKey with hUnwrappingKey; all six
	 * arguments are passed through in order.
	 */
	public long C_UnwrapKey(long hSession, CK_MECHANISM mech, long hUnwrappingKey,
			byte[] wrappedKey, CK_ATTRIBUTE[] template, boolean disableBufferPreAllocation)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_UnwrapKey(hSession, mech, hUnwrappingKey, wrappedKey, template, disableBufferPreAllocation);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_UnwrapKey(hSession, mech, hUnwrappingKey, wrappedKey, template, disableBufferPreAllocation);
	}
	/**
	 * Void: a valid signature returns normally, and a rejected one surfaces as a PKCS11Exception,
	 * which the loop rethrows unless isRestartableException accepts its code.
	 */
	public void C_Verify(long hSession, byte[] data, byte[] signature)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_Verify(hSession, data, signature);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_Verify(hSession, data, signature);
	}
	/**
	 * Checks signature at the end of a multi-part verification. As with C_Verify, the result is
	 * shown by whether an exception is thrown.
	 */
	public void C_VerifyFinal(long hSession, byte[] signature)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_VerifyFinal(hSession, signature);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_VerifyFinal(hSession, signature);
	}
	/**
	 * Starts verification with mech and hKey on hSession.
	 */
	public void C_VerifyInit(long hSession, CK_MECHANISM mech, long hKey,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_VerifyInit(hSession, mech, hKey, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_VerifyInit(hSession, mech, hKey, disableBufferPreAllocation);
	}
	/**
	 * Returns the data that the successful attempt recovers from signature.
	 */
	public byte[] C_VerifyRecover(long hSession, byte[] signature)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_VerifyRecover(hSession, signature);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_VerifyRecover(hSession, signature);
	}
	/**
	 * Starts verify-with-recovery and is retried like the other Init calls.
	 */
	public void C_VerifyRecoverInit(long hSession, CK_MECHANISM mech, long hKey,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_VerifyRecoverInit(hSession, mech, hKey, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_VerifyRecoverInit(hSession, mech, hKey, disableBufferPreAllocation);
	}
	/**
	 * Adds part to the running verification; success breaks out of the loop.
	 */
	public void C_VerifyUpdate(long hSession, byte[] part)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_VerifyUpdate(hSession, part);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_VerifyUpdate(hSession, part);
	}
	/**
	 * The deadline is checked only after a failure, so a wait that blocks inside p11 is not ended
	 * by TIMEOUT. It returns the slot ID that the successful attempt reports.
	 */
	public long C_WaitForSlotEvent(long flags, Object reserved)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_WaitForSlotEvent(flags, reserved);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_WaitForSlotEvent(flags, reserved);
	}
	/**
	 * Returns hKey wrapped under hWrappingKey, as the bytes from the successful attempt.
	 */
	public byte[] C_WrapKey(long hSession, CK_MECHANISM mech, long hWrappingKey,
			long hKey, boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_WrapKey(hSession, mech, hWrappingKey, hKey, disableBufferPreAllocation);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_WrapKey(hSession, mech, hWrappingKey, hKey, disableBufferPreAllocation);
	}
	/**
	 * Message-based decryption of ciphertext with associatedData. parameter is an untyped Object
	 * handed to p11 as is on every attempt.
	 */
	public byte[] C_DecryptMessage(long hSession, Object parameter, byte[] associatedData, byte[] ciphertext, boolean disableBufferPreAllocation)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_DecryptMessage(hSession, parameter, associatedData, ciphertext, disableBufferPreAllocation);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_DecryptMessage(hSession, parameter, associatedData, ciphertext, disableBufferPreAllocation);
	}
	/**
	 * Begins a multi-part message decryption with parameter and associatedData; it is retried
	 * alone, with no link to the later Next calls.
	 */
	public void C_DecryptMessageBegin(long hSession, Object parameter, byte[] associatedData, boolean disableBufferPreAllocation)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_DecryptMessageBegin(hSession, parameter, associatedData, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_DecryptMessageBegin(hSession, parameter, associatedData, disableBufferPreAllocation);
	}
	/**
	 * Returns the plaintext for one ciphertextPart; flags is forwarded unchanged, and the output
	 * comes only from the successful attempt.
	 */
	public byte[] C_DecryptMessageNext(long hSession, Object parameter, byte[] ciphertextPart, long flags, boolean disableBufferPreAllocation)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_DecryptMessageNext(hSession, parameter, ciphertextPart, flags, disableBufferPreAllocation);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else return p11.C_DecryptMessageNext(hSession, parameter, ciphertextPart, flags, disableBufferPreAllocation);
	}
	/**
	 * Message-based encryption of plaintext with associatedData; parameter and the flag go to p11
	 * unchanged on every try.
	 */
	public byte[] C_EncryptMessage(long hSession, Object parameter, byte[] associatedData,
			byte[] plaintext, boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_EncryptMessage(hSession, parameter, associatedData, plaintext, disableBufferPreAllocation);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else return p11.C_EncryptMessage(hSession, parameter, associatedData, plaintext, disableBufferPreAllocation);
	}
	/**
	 * Begins a multi-part message encryption with parameter and associatedData, using the same
	 * loop as every other void call.
	 */
	public void C_EncryptMessageBegin(long hSession, Object parameter,
			byte[] associatedData, boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_EncryptMessageBegin(hSession, parameter, associatedData, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
		} else p11.C_EncryptMessageBegin(hSession, parameter, associatedData, disableBufferPreAllocation);
	}
	/**
	 * Returns the ciphertext for one plaintextPart from the successful attempt; flags is passed
	 * through unchanged.
	 */
	public byte[] C_EncryptMessageNext(long hSession, Object parameter, byte[] plaintextPart, long flags, boolean disableBufferPreAllocation)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_EncryptMessageNext(hSession, parameter, plaintextPart, flags, disableBufferPreAllocation);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else return p11.C_EncryptMessageNext(hSession, parameter, plaintextPart, flags, disableBufferPreAllocation);
	}
	/**
	 * Logs in with userType, pin and username; each retry sends all three again in a fresh
	 * request.
	 */
	public void C_LoginUser(long hSession, long userType, char[] pin, char[] username,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_LoginUser(hSession, userType, pin, username, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else p11.C_LoginUser(hSession, userType, pin, username, disableBufferPreAllocation);
	}
	/**
	 * Ends message-based decryption on hSession and is retried within its own window.
	 */
	public void C_MessageDecryptFinal(long hSession) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_MessageDecryptFinal(hSession);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else p11.C_MessageDecryptFinal(hSession);
	}
	/**
	 * Starts message-based decryption with mech and hKey, which must come before the message calls
	 * on this session.
	 */
	public void C_MessageDecryptInit(long hSession, CK_MECHANISM mech, long hKey,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_MessageDecryptInit(hSession, mech, hKey, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else p11.C_MessageDecryptInit(hSession, mech, hKey, disableBufferPreAllocation);
	}
	/**
	 * Ends message-based encryption on hSession and is retried within its own window.
	 */
	public void C_MessageEncryptFinal(long hSession) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_MessageEncryptFinal(hSession);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else p11.C_MessageEncryptFinal(hSession);
	}
	/**
	 * Starts message-based encryption with mech and hKey on hSession.
	 */
	public void C_MessageEncryptInit(long hSession, CK_MECHANISM mech, long hKey,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_MessageEncryptInit(hSession, mech, hKey, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else p11.C_MessageEncryptInit(hSession, mech, hKey, disableBufferPreAllocation);
	}
	/**
	 * Ends message-based signing on hSession.
	 */
	public void C_MessageSignFinal(long hSession) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_MessageSignFinal(hSession);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else p11.C_MessageSignFinal(hSession);
	}
	/**
	 * Starts message-based signing with mech and hKey on hSession.
	 */
	public void C_MessageSignInit(long hSession, CK_MECHANISM mech, long hKey,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_MessageSignInit(hSession, mech, hKey, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else p11.C_MessageSignInit(hSession, mech, hKey, disableBufferPreAllocation);
	}
	/**
	 * Ends message-based verification on hSession.
	 */
	public void C_MessageVerifyFinal(long hSession) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_MessageVerifyFinal(hSession);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else p11.C_MessageVerifyFinal(hSession);
	}
	/**
	 * Starts message-based verification with mech and hKey on hSession.
	 */
	public void C_MessageVerifyInit(long hSession, CK_MECHANISM mech, long hKey,
			boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_MessageVerifyInit(hSession, mech, hKey, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else p11.C_MessageVerifyInit(hSession, mech, hKey, disableBufferPreAllocation);
	}
	/**
	 * Cancels operations on hSession that are selected by flags; the flags value is forwarded
	 * unchanged on each attempt.
	 */
	public void C_SessionCancel(long hSession, long flags) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_SessionCancel(hSession, flags);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else p11.C_SessionCancel(hSession, flags);
	}
	/**
	 * Signs data in one message call and returns the signature from the successful attempt.
	 */
	public byte[] C_SignMessage(long hSession, Object parameter, byte[] data, boolean disableBufferPreAllocation)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_SignMessage(hSession, parameter, data, disableBufferPreAllocation);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else return p11.C_SignMessage(hSession, parameter, data, disableBufferPreAllocation);
	}
	/**
	 * Begins a multi-part message signature with parameter; it is retried alone.
	 */
	public void C_SignMessageBegin(long hSession, Object parameter, boolean disableBufferPreAllocation)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_SignMessageBegin(hSession, parameter, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else p11.C_SignMessageBegin(hSession, parameter, disableBufferPreAllocation);
	}
	/**
	 * Both boolean parameters are forwarded in the order received, and the returned bytes come
	 * from the successful attempt.
	 */
	public byte[] C_SignMessageNext(long hSession, Object parameter, byte[] data, boolean disableBufferPreAllocation, boolean disableBufferPreAllocation2)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					return p11.C_SignMessageNext(hSession, parameter, data, disableBufferPreAllocation, disableBufferPreAllocation2);
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else return p11.C_SignMessageNext(hSession, parameter, data, disableBufferPreAllocation, disableBufferPreAllocation2);
	}
	/**
	 * Verifies signature over data in one message call; as with C_Verify, a rejected signature
	 * arrives as a PKCS11Exception.
	 */
	public void C_VerifyMessage(long hSession, Object parameter, byte[] data,
			byte[] signature, boolean disableBufferPreAllocation) throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_VerifyMessage(hSession, parameter, data, signature, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else p11.C_VerifyMessage(hSession, parameter, data, signature, disableBufferPreAllocation);
	}
	/**
	 * Begins a multi-part message verification with parameter.
	 */
	public void C_VerifyMessageBegin(long hSession, Object parameter, boolean disableBufferPreAllocation)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_VerifyMessageBegin(hSession, parameter, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else p11.C_VerifyMessageBegin(hSession, parameter, disableBufferPreAllocation);
	}
	/**
	 * Passes data and signature for one step of message verification; the method is void, so
	 * success breaks out of the loop.
	 */
	public void C_VerifyMessageNext(long hSession, Object parameter, byte[] data, byte[] signature, boolean disableBufferPreAllocation)
			throws PKCS11Exception {
		if (restartable) {
			long stopTime = System.currentTimeMillis()+TIMEOUT;
			while (true) {
				try {
					p11.C_VerifyMessageNext(hSession, parameter, data, signature, disableBufferPreAllocation);
					break;
				} catch (PKCS11Exception ex) {
					if (CipherHSMConstants.isRestartableException(ex) && System.currentTimeMillis()<stopTime) {
						delayBetweenCalls();
						continue;
					}
					throw ex;
				}
			}
        } else p11.C_VerifyMessageNext(hSession, parameter, data, signature, disableBufferPreAllocation);
	}
	/**
	 * Asks p11 directly, with no retry loop, so the value is the wrapped object's own setting
	 * rather than any flag passed to a single call.
	 */
	public boolean isDisableBufferPreAllocation() {
		return p11.isDisableBufferPreAllocation();
	}
}
