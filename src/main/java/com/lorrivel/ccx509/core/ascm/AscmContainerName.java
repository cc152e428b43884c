/*
 * Immutable name made of a required label and an optional application. toString joins them as
 * label:application, for example ("key", "app") gives "key:app" and ("key", null) gives "key".
 * equals and hashCode compare both parts and treat a null application as a distinct value.
 */
package com.lorrivel.ccx509.core.ascm;

public class AscmContainerName {

    // identifiers
    private final String label;
    /**
     * Null means the name has no application part, and toString then prints the label alone.
     */
    private final String application;

    /**
     * Container name on ASCM.
     *
     * @param label         Name of the container.
     * @param application   Application name.
     *                      If container contains application (part after : symbol)
     *                      this parameter must be set to the same value, otherwise null.
     */
    public AscmContainerName(String label, String application) {
        if (null == label) {
            // Rejecting a null label lets toString, hashCode and equals dereference it without
            // checks.
            throw new NullPointerException("label cannot be null.");
        }
        this.label = label;
        this.application = application;
    }

    public String getLabel() {
        return label;
    }

    public String getApplication() {
        return application;
    }

    @Override
    public String toString() {
        if (null == application) {
            return label;
        }

        return String.format("%s:%s", label, application);
    }

    @Override
    public int hashCode() {
        if (null == application) {
            return label.hashCode();
        }

        // A null application hashes as the bare label; otherwise the two hashes are combined with
        // the usual multiplier 31.
        return application.hashCode() * 31 + label.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (null == o) {
            return false;
        }

        if (!(o instanceof AscmContainerName)) {
            return false;
        }

        final AscmContainerName right = (AscmContainerName) o;

        if (!this.label.equals(right.label)) {
            return false;
        }

        // Reference equality also covers both applications being null, which counts as equal.
        if (this.application == right.application) {
            return true;
        }

        // Exactly one null application makes the names unequal; this also keeps the equals call
        // below from receiving a null receiver.
        if ((this.application == null && right.application != null)
                || (this.application != null && right.application == null)) {
            return false;
        }

        return this.application.equals(right.application);
    }
}
