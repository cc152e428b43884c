/*
 * Pairs each supported hash algorithm with its OID and resolves an algorithm from either an OID or
 * a name. A static map built once at class load serves OID lookups, which throw for an unknown
 * OID. Name lookups scan the constants instead and return an empty Optional when nothing matches.
 */
package com.lorrivel.x509.rest.common.core.task;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Enum for hash algorithms.
 */
public enum EHashAlgorithm {

    SHA1("1.3.14.3.2.26"),
    SHA224("2.16.840.1.101.3.4.2.4"),
    SHA256("2.16.840.1.101.3.4.2.1"),
    SHA384("2.16.840.1.101.3.4.2.2"),
    SHA512("2.16.840.1.101.3.4.2.3"),

    SHA512256("2.16.840.1.101.3.4.2.6"),
    SHA512224("2.16.840.1.101.3.4.2.5"),

    GOST3411("1.2.804.2.1.1.1.1.2.1"),
    DSTU7564256("1.2.804.2.1.1.1.1.2.2.1"),
    DSTU7564384("1.2.804.2.1.1.1.1.2.2.2"),
    DSTU7564512("1.2.804.2.1.1.1.1.2.2.3");

    /** Creates a hash map oid to hash algorithm type */
    static final Map<String, EHashAlgorithm> oidToEnum = new HashMap<>();
    static {
        // This runs after every constant exists, so each OID is in the map, and if two constants
        // shared an OID only the later one would remain.
        for (final EHashAlgorithm e : values()) {
            oidToEnum.put(e.getOid(), e);
        }
    }

    private final String oid;

    /** Gets hash algorithm type by OID */
    public static EHashAlgorithm getEnumByOid(final String aHashAlgorithmOid) {
        // An unknown OID, including null since HashMap allows null keys, raises
        // IllegalArgumentException with a message that names the OID.
        return Optional.ofNullable(oidToEnum.get(aHashAlgorithmOid)).orElseThrow(() -> new IllegalArgumentException(
            "Хеш алгоритм з OID " + aHashAlgorithmOid + " не підтримується."));
    }

    EHashAlgorithm(final String aOid) {
        this.oid = aOid;
    }

    public String getOid() {
        return this.oid;
    }

    /** Convert string to Enum */
    public static Optional<EHashAlgorithm> getEnumByString(String aValue) {
        // "sha_512_256" becomes "SHA512256" and matches SHA512256, but "SHA-256" does not because
        // hyphens are kept.
        aValue = aValue.toUpperCase().replace("_", "");

        for (final EHashAlgorithm item : EHashAlgorithm.values()) {
            if (aValue.equals(item.toString().replace("_", ""))) {
                return Optional.of(item);
            }
        }

        return Optional.empty();
    }
}
