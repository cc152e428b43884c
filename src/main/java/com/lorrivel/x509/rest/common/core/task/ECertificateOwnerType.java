/*
 * Classifies certificate owners and maps a string to a type, falling back to UNDEFINED_TYPE
 * instead of failing.
 */
package com.lorrivel.x509.rest.common.core.task;

public enum ECertificateOwnerType {
    PHYSICAL_ENTITY,
    LEGAL_ENTITY,
    LEGAL_ENTITY_STAMP,
    LEGAL_ENTITY_TECH,
    UNDEFINED_TYPE;

    public static ECertificateOwnerType getOwnerType(String aOwnerType) {
        // Only the constant names lose underscores, so "legalentity" matches LEGAL_ENTITY but
        // "LEGAL_ENTITY" falls through to UNDEFINED_TYPE.
        aOwnerType = aOwnerType.toUpperCase();

        for (ECertificateOwnerType item : values()) {
            if (aOwnerType.equals(item.toString().replace("_", ""))) {
                return item;
            }
        }

        return ECertificateOwnerType.UNDEFINED_TYPE;
    }
}
