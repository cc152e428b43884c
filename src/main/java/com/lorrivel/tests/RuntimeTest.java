/*
 * Runs the cryptographic self-tests in a fixed order: random source, GOST 28147-89, GOST
 * 34.311-95, DSTU 4145-2002, then DSTU ISO/IEC 15946. It throws CipherTestsFailedException naming
 * the first test that returns false, which skips the rest. runTests() and oninitTests() both run
 * the tests silently.
 */
package com.lorrivel.tests;

public class RuntimeTest {
	public static final void runTests(boolean silent) {
		if(false == TestRandom.Test(silent)) {
			throw new CipherTestsFailedException("Не прошёл тест источника псевдослучайной последовательности");
		} else if(false == TestGOST28147.Test(silent)) {
			throw new CipherTestsFailedException("Не прошёл тест ГОСТ 28147-89");
		} else if(false == TestGOST34311.Test(silent)) {
			throw new CipherTestsFailedException("Не прошёл тест ГОСТ 34.311-95");
		} else if(false == TestDSTU4145.Test(silent)) {
			throw new CipherTestsFailedException("Не прошёл тест ДСТУ 4145-2002");
		} else if (false == TestDSTU15946.Test(silent)) {
			throw new CipherTestsFailedException("Не прошёл тест ДСТУ ISO/IEC 15946-2007");
		}
	}	
	
	public static final void runTests() {
		runTests(true);
	}
	
	public static final void oninitTests() {
		runTests(true);
	}	
}
