/*
 * Passes when RuntimeTest.runTests(false) completes without throwing.
 */
package com.lorrivel.tests;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import org.junit.jupiter.api.Test;

class RuntimeTestTest {

	@Test
	void selfTestsPass() {
		assertDoesNotThrow(() -> RuntimeTest.runTests(false));
	}
}
