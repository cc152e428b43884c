/*
 * Holds one key record from a CPKI container: its type, the key bytes and a separate real size,
 * plus the label and application names the reader uses to fetch the container.
 */
package ua.lorrivel.scm.cont;

public class ScmCPKIKey {
    public final static int TYPE_PRIVATE_KEY_CTX = 0x1f;

    public final static String SC_FILE_LABEL = "ctx";
    public final static String SC_FILE_APPLICATION = "CPKI";

    protected byte[] key;
    protected short type;
    protected short real_size;

    public ScmCPKIKey(short type, byte[] key, short real_size) {
        this.key = key;
        this.type = type;
        this.real_size = real_size;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show in this object.
     */
    public byte[] get_key() {
        return key;
    }

    public short get_type() {
        return type;
    }

    public short get_real_size() {
        return real_size;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        // Needs a non-null key; type 31, real size 20 and 32 stored bytes print as "{ 31, 20, [32]
        // }".
        sb.append("{ " + type + ", " + real_size + ", [" + key.length + "] }");
        return sb.toString();
    }
}
