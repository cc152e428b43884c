/*
 * Tests the retrying wrapper around a PKCS#11 module, using a dynamic proxy as the module. The
 * proxy throws the given errors from C_GetSlotList one by one and afterwards answers SLOTS,
 * counting every call in a field. Each test compares that count with the result or exception the
 * wrapper passes on. For the HSM media type, restartable error codes are retried and other codes
 * thrown at once. Other media types do not retry. A long run of restartable errors ends with the
 * error thrown after a bounded number of attempts.
 */
package ua.lorrivel.scm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.jupiter.api.Test;

class PKCS11RestartableTest {

	private static final long CKR_PIN_INCORRECT = 0xA0L;
	private static final long[] SLOTS = { 7L };

	/**
	 * JUnit makes a new test instance for each test method, so the count starts at zero in each
	 * test.
	 */
	private int calls;

	/** A module whose C_GetSlotList throws the given errors in turn, then answers SLOTS. */
	private PKCS11 module(PKCS11Exception... errors) {
		Deque<PKCS11Exception> pending = new ArrayDeque<>(Arrays.asList(errors));
		return (PKCS11) Proxy.newProxyInstance(PKCS11.class.getClassLoader(), new Class<?>[] { PKCS11.class },
				(proxy, method, args) -> {
					// Any other method does nothing and answers null.
					if (!method.getName().equals("C_GetSlotList"))
						return null;
					calls++;
					if (!pending.isEmpty())
						throw pending.poll();
					return SLOTS;
				});
	}

	@Test
	void restartableErrorIsRetriedOnHsm() throws Exception {
		// Two restartable errors and then the answer make three calls in all.
		PKCS11 p11 = new PKCS11Restartable(module(new PKCS11Exception(CipherHSMConstants.CKR_NETWORK_ERROR),
				new PKCS11Exception(CipherHSMConstants.CKR_RESP_ERROR)), ScmMediaType.CIPHER_HSM);

		assertArrayEquals(SLOTS, p11.C_GetSlotList(true));
		assertEquals(3, calls);
	}

	@Test
	void otherErrorIsHandedOnUnchanged() {
		PKCS11Exception error = new PKCS11Exception(CKR_PIN_INCORRECT);
		PKCS11 p11 = new PKCS11Restartable(module(error), ScmMediaType.CIPHER_HSM);

		// The same exception object comes out, not a wrapped or copied one.
		assertSame(error, assertThrows(PKCS11Exception.class, () -> p11.C_GetSlotList(true)));
		assertEquals(1, calls);
	}

	@Test
	void restartableErrorIsHandedOnOnceTheBudgetIsSpent() {
		PKCS11Exception[] errors = new PKCS11Exception[100];
		// Every slot holds the same object, so assertSame with errors[0] holds whichever attempt's
		// error is passed on.
		Arrays.fill(errors, new PKCS11Exception(CipherHSMConstants.CKR_NETWORK_ERROR));
		PKCS11 p11 = new PKCS11Restartable(module(errors), true);

		assertSame(errors[0], assertThrows(PKCS11Exception.class, () -> p11.C_GetSlotList(true)));
		// More than one call shows it retried. Fewer than 100 shows it stopped before the errors
		// ran out.
		assertTrue(calls > 1 && calls < errors.length);
	}

	@Test
	void otherMediaDoNotRetry() {
		PKCS11Exception error = new PKCS11Exception(CipherHSMConstants.CKR_NETWORK_ERROR);
		// The same restartable code, but on this media type it is passed on after a single call.
		PKCS11 p11 = new PKCS11Restartable(module(error), ScmMediaType.MEDIA_UATOKEN);

		assertSame(error, assertThrows(PKCS11Exception.class, () -> p11.C_GetSlotList(true)));
		assertEquals(1, calls);
	}
}
