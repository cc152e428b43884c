/*
 * Immutable pair of a non-negative start offset and size, where zero size is allowed. toString
 * gives {10, 20} for start 10 and size 20.
 */
package com.lorrivel.ccx509.utils;

/**
 * A simple helper class describing a byte range (start offset and size).
 */
public class ByteRange {
	private final long start;
	private final long size;
	
	public ByteRange(long start, long size) {
		if (start < 0)
			throw new IllegalArgumentException("start offset cannot be negative.");
		if (size < 0)
			throw new IllegalArgumentException("size cannot be negative.");
		
		this.start = start;
		this.size = size;
	}
	
	public final long getStartOffset() {
		return start;
	}
	
	public final long getSize() {
		return size;
	}
	
	@Override
	public String toString() {
		return String.format("{%d, %d}", start, size);
	}
}
