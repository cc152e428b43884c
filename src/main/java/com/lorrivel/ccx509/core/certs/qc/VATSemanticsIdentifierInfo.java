/*
 * Represents a VAT identifier made of an NCA id such as "UA-12345" and an optional NTR part. One
 * factory validates the parts, and the other splits a complete string and delegates to it. The
 * constructor passes the joined text to the base class, which splits it again at the first hyphen:
 * "UA-12345-678" becomes country "UA" and identifier "12345-678".
 */
package com.lorrivel.ccx509.core.certs.qc;

import java.util.Objects;

/**
 * Для податковЫх кодив:
 * <pre>
 *     "VATUA-[ncaId]-[ntr]"
 * </pre>
 */
public class VATSemanticsIdentifierInfo extends SemanticsIdentifierInfoImpl {

    public final static String idTypeRef = "VAT";

    private final String ncaId;

    /**
     * Holds only the NTR part; the base class keeps its own identifier, which also includes the
     * NCA number.
     */
    private final String identifier;

    public static VATSemanticsIdentifierInfo getInstance(String ncaId, String identifier) {

        // From index 4 on, every character must be printable ASCII other than space (codes 33 to
        // 126).
        if ((ncaId.length() < 5) || (ncaId.length() > 11))
            throw new IllegalArgumentException(String.format("Неприпустима довжина параметра ncaIdentifier: '%s",
                    ncaId));

        var ncaIdentifierWithoutCountryCode = ncaId.substring(4);

        if (! ncaIdentifierWithoutCountryCode.chars().allMatch(c -> (c > 32) && (c < 127)))
            throw new IllegalArgumentException(String.format("Неприпустими символи у параметрі ncaIdentifier: '%s",
                    ncaId));

        // A null NTR part is allowed, but an empty one is rejected.
        if ((null != identifier) && identifier.isEmpty())
            throw new IllegalArgumentException(String.format("Неприпустима довжина параметра pspIdentifier: '%s",
                    identifier));

        return new VATSemanticsIdentifierInfo(ncaId, identifier);
    }

    static VATSemanticsIdentifierInfo getInstance(String completeIdentifier) {

        // The hyphen must follow a two-letter country code; a string shorter than three characters
        // throws StringIndexOutOfBoundsException.
        if (completeIdentifier.charAt(2) != '-')
            throw new IllegalArgumentException(String.format(
                    "Неприпустима формат параметра identifier: '%s",
                    completeIdentifier)
            );

        // "UA-12345-678" splits into "UA-12345" and "678"; a trailing hyphen yields "", which the
        // other factory rejects.
        int index = completeIdentifier.indexOf('-', 3);

        String ncaId;
        String identifier;

        if (index != -1) {
            ncaId = completeIdentifier.substring(0, index);

            if (index < (completeIdentifier.length() - 1))
                identifier = completeIdentifier.substring(index + 1);
            else
                identifier = "";
        }
        else {
            ncaId = completeIdentifier;
            identifier = null;
        }

        return getInstance(ncaId, identifier);
    }

    protected VATSemanticsIdentifierInfo(String ncaId, String identifier) {
        super(identifier != null? ncaId + "-" + identifier : ncaId);

        this.ncaId = Objects.requireNonNull(ncaId);
        this.identifier = identifier;
    }

    /**
     * @return Тип семантичного ідентифікатора.
     */
    @Override
    public String getIdTypeRef() {
        return VATSemanticsIdentifierInfo.idTypeRef;
    }

    /**
     * @return Повне значення параметру identifier.
     */
    @Override
    public String getIdentifier() {

        // Without an NTR part this falls back to the base value, e.g. "12345" for "UA-12345".
        if (null == identifier)
            return super.getIdentifier();

        return ncaId + "-" + identifier;
    }

    /**
     * @return НТР identifier.
     */
    public String getNTRIdentifier() {
        return identifier;
    }

    public String getNcaId() {
        return ncaId;
    }

    /**
     * @return Текстове подання об'єкта VATSemanticsIdentifierInfo.
     */
    @Override
    public String toString() {
        String str = String.format("ncaId: %s, pspIdentifier: %s", ncaId, identifier);
        return str;
    }
}
