package com.lorrivel.DSTU4145Core;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DSTUFieldTest {

	/**
	 * Polynomials outside the standard table are checked by computation: z^233 + z^74 + 1 is the
	 * irreducible trinomial of NIST B-233, while no trinomial of degree 163 is irreducible.
	 */
	@Test
	void customPolynomialIsCheckedForIrreducibility() {
		// With the two middle exponents 0 these are trinomials: z^233 + z^74 + 1 and z^163 + z^7 +
		// 1.
		assertDoesNotThrow(() -> new DSTUField(233, 74, 0, 0, true));
		assertThrows(DSTUInvalidPolyException.class, () -> new DSTUField(163, 7, 0, 0, true));
	}
}
