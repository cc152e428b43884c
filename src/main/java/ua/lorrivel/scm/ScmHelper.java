/*
 * Builds PKCS#11 CK_ATTRIBUTE objects and reads typed values back out of them. Builders set the
 * type and store the value in pValue, turning a BigInteger into a byte array and boxing boolean
 * and long. Readers check the runtime class of pValue and throw IllegalStateException on a
 * mismatch. As a result, a value written by a builder reads back through the getter of the
 * matching type.
 */
package ua.lorrivel.scm;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;

import java.math.BigInteger;

public class ScmHelper {

    /**
     * Sets only the type and leaves pValue as the CK_ATTRIBUTE constructor set it.
     */
    public static CK_ATTRIBUTE getCK_ATTRIBUTE(long type) {
        CK_ATTRIBUTE result = new CK_ATTRIBUTE();
        result.type = type;

        return result;
    }


    public static CK_ATTRIBUTE getCK_ATTRIBUTE(long type, Object value) {
        CK_ATTRIBUTE result = new CK_ATTRIBUTE();
        result.type = type;
        // A BigInteger is stored as toByteArray, its big-endian two's-complement form; for
        // example, 255 becomes {0x00, 0xFF}, with a leading sign byte. Any other object is stored
        // as given.
        if (value instanceof BigInteger)
            result.pValue = ((BigInteger) value).toByteArray();
        else
            result.pValue = value;

        return result;
    }


    public static CK_ATTRIBUTE getCK_ATTRIBUTE(long type, boolean value) {
        CK_ATTRIBUTE result = new CK_ATTRIBUTE();
        result.type = type;
        // Autoboxed to Boolean, the only type getAttrBoolean accepts.
        result.pValue = value;

        return result;
    }


    public static CK_ATTRIBUTE getCK_ATTRIBUTE(long type, long value) {
        CK_ATTRIBUTE result = new CK_ATTRIBUTE();
        result.type = type;
        // Autoboxed to Long, the only type getAttrLong accepts.
        result.pValue = value;

        return result;
    }


    public static BigInteger getAttrBigInteger(CK_ATTRIBUTE ck_attribute) {
        if (null == ck_attribute.pValue)
            return null;

        if (ck_attribute.pValue instanceof BigInteger)
            return (BigInteger) ck_attribute.pValue;
        else if (ck_attribute.pValue instanceof byte[])
            return new BigInteger(1, (byte[]) ck_attribute.pValue);

        throw new IllegalStateException(
                "Cannot convert to BigInteger type " + ck_attribute.pValue.getClass().getName());
    }


    public static boolean getAttrBoolean(CK_ATTRIBUTE ck_attribute) {
        // There is no null branch here, unlike the BigInteger, byte[] and char[] readers; pValue
        // must be a Boolean.
        if (ck_attribute.pValue instanceof Boolean)
            return (Boolean) ck_attribute.pValue;

        throw new IllegalStateException(
                "Cannot convert to Boolean type " + ck_attribute.pValue.getClass().getName());
    }


    public static byte[] getAttrByteArray(CK_ATTRIBUTE ck_attribute) {
        if (null == ck_attribute.pValue)
            return null;

        if (ck_attribute.pValue instanceof byte[])
            return (byte[]) ck_attribute.pValue;

        throw new IllegalStateException(
                "Cannot convert to byte[] type " + ck_attribute.pValue.getClass().getName());
    }


    public static char[] getAttrCharArray(CK_ATTRIBUTE ck_attribute) {
        if (null == ck_attribute.pValue)
            return null;

        // A char[] is returned as the same array; null passes through as null.
        if (ck_attribute.pValue instanceof char[])
            return (char[]) ck_attribute.pValue;

        throw new IllegalStateException(
                "Cannot convert to char[] type " + ck_attribute.pValue.getClass().getName());
    }


    public static long getAttrLong(CK_ATTRIBUTE ck_attribute) {
        // Only a boxed Long is accepted, so an Integer pValue is rejected rather than widened.
        if (ck_attribute.pValue instanceof Long)
            return (Long) ck_attribute.pValue;

        throw new IllegalStateException(
                "Cannot convert to long type " + ck_attribute.pValue.getClass().getName());
    }

}
