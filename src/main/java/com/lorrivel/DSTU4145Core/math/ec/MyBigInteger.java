/*
 * Holds an unsigned integer as a growable array of 32-bit words, least significant word first, and
 * changes it in place through bit set, clear and flip, XOR and left shift, each returning this for
 * chaining. Conversion to and from BigInteger reverses byte order around PLYUtils packing. Two
 * lazily computed caches, bitlen and zero, use -1 for unknown; every mutator must reset them, or
 * bitLength and isZero return stale answers.
 */
package com.lorrivel.DSTU4145Core.math.ec;

import com.ixrodor.util.PLYUtils;

import java.math.BigInteger;

public class MyBigInteger
{
  /**
   * Words, least significant first; the array only ever grows.
   */
  private int[] n;
  /**
   * Cached bit length, -1 until bitLength computes it.
   */
  private int bitlen;
  /**
   * Cached zero test: -1 unknown, 1 zero, 0 nonzero.
   */
  private int zero;

  /**
   * Reverses in place and returns the same array so calls can be chained; swaps ends inward until
   * the indices meet.
   */
  protected byte[] reverseArray(byte[] data)
  {
    int nLastIndex = data.length - 1;
    byte c;
    for (int nIndex = 0; nIndex < nLastIndex; nLastIndex--)
    {
      c = data[nIndex];
      data[nIndex] = data[nLastIndex];
      data[nLastIndex] = c;
      nIndex++;
    }
    return data;
  }

  /**
   * Counts words up to the highest nonzero one; an all-zero value still counts as one word.
   */
  protected int calcWordLen()
  {
    for (int i = this.n.length - 1; i >= 0; i--) {
      if (this.n[i] != 0) {
        return i + 1;
      }
    }
    return 1;
  }

  public MyBigInteger(BigInteger bn)
  {
    // toByteArray is big-endian, so reversing puts the least significant byte first before packing
    // into words.
    this.n = PLYUtils.bytesToInts(reverseArray(bn.toByteArray()), 0, -1);

    this.bitlen = -1; this.zero = -1;
  }

  public MyBigInteger(int value, int maxBitIndex)
  {
    // Allocates enough words to hold bit maxBitIndex, e.g. 162 gives (162>>5)+1 = 6 words.
    this.n = new int[(maxBitIndex >> 5) + 1];
    this.n[0] = value;

    this.bitlen = -1; this.zero = -1;
  }

  public MyBigInteger(int value)
  {
    this.n = new int[1];
    this.n[0] = value;

    this.bitlen = -1; this.zero = -1;
  }

  public MyBigInteger ( MyBigInteger v)
  {
    this.n = new int[v.n.length];
    System.arraycopy(v.n, 0, this.n, 0, this.n.length);

    this.bitlen = -1; this.zero = -1;
  }

  /**
   * Grows the array to index+1 words, keeping old words and zeroing new ones; it never shrinks.
   */
  private void touchInt(int index)
  {
    int newSize = index + 1;
    if (newSize > this.n.length)
    {
      int[] newn = new int[newSize];
      System.arraycopy(this.n, 0, newn, 0, this.n.length);

      for (int i = this.n.length; i < newSize; i++) {
        newn[i] = 0;
      }
      this.n = newn;
    }
  }

  private void touchBit(int bit)
  {
    int index = bit >> 5;
    touchInt(index);
  }

  public MyBigInteger flipBit(int bit) {
    touchBit(bit);

    this.n[(bit >> 5)] ^= 1 << (bit & 0x1F);

    this.bitlen = -1; this.zero = -1;
    return this;
  }

  public MyBigInteger clearBit(int bit) {
    touchBit(bit);

    // The mask is the complement of the bit; the array still grows if the bit lies past the end.
    this.n[(bit >> 5)] &= (1 << (bit & 0x1F) ^ 0xFFFFFFFF);

    this.bitlen = -1; this.zero = -1;
    return this;
  }

  public MyBigInteger setBit(int bit) {
    touchBit(bit);

    this.n[(bit >> 5)] |= 1 << (bit & 0x1F);

    // A bit was just set, so the value is known to be nonzero.
    this.bitlen = -1; this.zero = 0;
    return this;
  }

  public boolean testBit(int bit)
  {
    // Bits past the stored words read as 0 without growing the array.
    if (bit >> 5 >= this.n.length) return false;
    return (this.n[(bit >> 5)] & 1 << (bit & 0x1F)) != 0;
  }

  public MyBigInteger xor(MyBigInteger v)
  {
    // Grows this to v's length; words beyond v stay unchanged.
    touchInt(v.n.length - 1);
    for (int i = 0; i < v.n.length; i++) {
      this.n[i] ^= v.n[i];
    }

    this.bitlen = -1; this.zero = -1;
    return this;
  }

  public BigInteger getBigInteger() {
    // Reverses bytes back to most significant first; signum 1 reads them as unsigned.
    byte[] b = reverseArray(PLYUtils.intsToBytes(this.n, 0, -1));
    return new BigInteger(1, b);
  }

  public MyBigInteger shiftLeft(int count)
  {
    // The shift splits into whole words and leftover bits, e.g. 37 gives 1 word and 5 bits.
    int words = count >> 5;

    int bits = count & 0x1F;

    if (bits != 0)
    {
      // Masks the top bits that move into the next word; bits is 1 to 31 here, so the shift stays
      // in range.
      int topCarryMask = -1 << (32 - bits);

      int carry = 0;

      for (int i = 0; i < this.n.length; i++) {
        int temp_carry = this.n[i] & topCarryMask;
        this.n[i] = (this.n[i] << bits | carry);
        carry = temp_carry >>> 32 - bits;
      }

      // Bits shifted out of the top word become a new word.
      if (carry != 0) {
        touchInt(this.n.length);
        this.n[(this.n.length - 1)] = carry;
      }
    }

    if (words != 0)
    {
      int i = this.n.length - 1; int orgEnd;
      // Finds the highest nonzero word, stopping at index 0, so only used words are moved.
      for (orgEnd = i; (orgEnd != 0) && (this.n[orgEnd] == 0); orgEnd--);

      touchInt(orgEnd + words);

      // Copies from the top down so no word is overwritten before it is read.
      for (i = orgEnd; i >= 0; i--) {
        this.n[(i + words)] = this.n[i];
      }
      for (i = 0; i < words; i++)
        this.n[i] = 0;
    }
    if (count != 0) {
      this.bitlen = -1; this.zero = -1;
    }
    return this;
  }

  public boolean isZero() {
    if (this.zero >= 0) return this.zero != 0;
    for (int i = 0; i < this.n.length; i++)
      if (this.n[i] != 0) {
        this.zero = 0;
        return false;
      }
    this.zero = 1;
    return true;
  }

  public int bitLength()
  {
    if (this.bitlen >= 0) return this.bitlen;
    for (int i = this.n.length - 1; i >= 0; i--)
    {
      int word = this.n[i];
      if (word != 0)
      {
        for (int bitindex = 0; bitindex < 32; bitindex++)
        {
          // True only at the highest set bit, e.g. word 0x10 at index 1 gives 32+4+1 = 37.
          if (word >>> bitindex == 1) {
            this.bitlen = (i * 32 + bitindex + 1);
            return this.bitlen;
          }
        }
      }
    }

    return (this.bitlen = 0); } 
}
