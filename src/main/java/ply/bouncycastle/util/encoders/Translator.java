package ply.bouncycastle.util.encoders;

/**
 * Output goes into a caller-supplied array from outOff on; Java arrays cannot grow, so the caller
 * must leave room for the bytes produced.
 */
public interface Translator
{
    /**
     * return the size in bytes of the encoded block associated with this
     * Translator.
     *
     * @return encoded block size
     */
    int getEncodedBlockSize();

    /**
     * encode the input data.
     *
     * @return the number of bytes produced.
     */
    int encode(byte[] in, int inOff, int length, byte[] out, int outOff);

    /**
     * return the size in bytes of the decoded block associated with this
     * Translator.
     *
     * @return decoded block size
     */
    int getDecodedBlockSize();

    /**
     * decode the encoded input data.
     *
     * @return the number of bytes produced.
     */
    int decode(byte[] in, int inOff, int length, byte[] out, int outOff);
}
