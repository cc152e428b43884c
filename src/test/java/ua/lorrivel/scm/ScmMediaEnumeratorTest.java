package ua.lorrivel.scm;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ScmMediaEnumeratorTest {

	@Test
	void noTokenGivesNoMediaAndNoError() {
		// No vendor PKCS#11 module can be loaded here: every media type fails to connect, and
		// the listing the key-media pages use is simply empty.
		assertTrue(ScmMediaEnumerator.getAllAvailable().isEmpty());
	}
}
