/*
 * Holds a binary-field curve description: the field, coefficient a, byte-encoded b, order n and
 * encoded base point bp, with arrays stored and returned as the same references.
 */
package com.lorrivel.ccx509.core.crypto.jce;

import java.math.BigInteger;

public class DSTU4145ECBinary {
    protected DSTU4145BinaryField f;
    protected int a;
    protected byte[] b;
    protected BigInteger n;
    protected byte[] bp;

	public DSTU4145ECBinary(DSTU4145BinaryField f, int a, byte[] b,BigInteger n, byte[] bp){
		this.f = f;
		this.a = a;
		this.b = b;
		this.n = n;
		this.bp = bp;
	}

	public DSTU4145BinaryField get_f() { return f; }

	public int get_a() { return a; }

	public byte[] get_b() { return b; }

	public BigInteger get_n() { return n; }

	public byte[] get_bp() { return bp; }
}
