/*
 * Parses and holds a PSD2 authorisation number, split into the competent-authority part (ncaId)
 * and an optional PSP part. getInstance validates the string and then calls the protected
 * constructor. The constructor passes the rejoined identifier to the superclass, and getIdentifier
 * rebuilds the same form from the two parts.
 */
package com.lorrivel.ccx509.core.certs.qc;

import com.lorrivel.ccx509.cert.qc.PSD2AuthorizationNumberIdentifierInfo;

import java.util.Objects;

/**
 * PSP authorisation number (ETSI EN 319 412-1, 5.1.4; ETSI TS 119 495):
 * <pre>
 *     "PSD[ncaId]-[pspIdentifier]", ncaId ::= [2 символи коду країни]-[2..8 символів ідентифікатора NCA]
 * </pre>
 * Наприклад "PSDES-BDE-3DFD21": ncaId "ES-BDE", pspIdentifier "3DFD21".
 */
public class PSD2AuthorizationNumberIdentifierInfoImpl extends SemanticsIdentifierInfoImpl
        implements PSD2AuthorizationNumberIdentifierInfo {

    public final static String idTypeRef = "PSD";

    private final String ncaId;

    private final String pspIdentifier;

    /**
     * @param completeIdentifier ідентифікатор без типу "PSD", наприклад "ES-BDE-3DFD21".
     */
    public static PSD2AuthorizationNumberIdentifierInfoImpl getInstance(String completeIdentifier) {

        // Requires a two-character country code followed by '-': "ES-BDE-3DFD21" passes, while
        // "ESBDE" fails because its third character is 'B'.
        if ((completeIdentifier.length() < 3) || (completeIdentifier.charAt(2) != '-'))
            throw new IllegalArgumentException(String.format(
                    "Неприпустимий формат параметра identifier: '%s",
                    completeIdentifier)
            );

        // Searching from index 3 skips the dash after the country code, so the next dash separates
        // the parts: "ES-BDE-3DFD21" gives index 6, ncaId "ES-BDE" and pspIdentifier "3DFD21"; any
        // later dashes stay in pspIdentifier.
        int index = completeIdentifier.indexOf('-', 3);

        String ncaId;
        String pspIdentifier;

        if (index != -1) {
            ncaId = completeIdentifier.substring(0, index);
            pspIdentifier = completeIdentifier.substring(index + 1);
        }
        else {
            // Without a second dash the whole string is ncaId and the PSP part is absent (null).
            ncaId = completeIdentifier;
            pspIdentifier = null;
        }

        // The range 5..11 is 2 country characters plus the dash plus 2..8 authority characters;
        // for example "ES-BDE" has length 6.
        if ((ncaId.length() < 5) || (ncaId.length() > 11))
            throw new IllegalArgumentException(String.format("Неприпустима довжина параметра ncaId: '%s",
                    ncaId));

        // Characters after the country code and dash must be printable ASCII other than space
        // (codes 33..126); the country code itself is not checked here.
        if (! ncaId.substring(3).chars().allMatch(c -> (c > 32) && (c < 127)))
            throw new IllegalArgumentException(String.format("Неприпустими символи у параметрі ncaId: '%s",
                    ncaId));

        // A trailing dash such as "ES-BDE-" yields an empty PSP part, which is rejected rather
        // than treated as absent.
        if ((null != pspIdentifier) && pspIdentifier.isEmpty())
            throw new IllegalArgumentException(String.format("Неприпустима довжина параметра pspIdentifier: '%s",
                    pspIdentifier));

        return new PSD2AuthorizationNumberIdentifierInfoImpl(ncaId, pspIdentifier);
    }

    protected PSD2AuthorizationNumberIdentifierInfoImpl(String ncaId, String pspIdentifier) {
        // The superclass receives the same string that getIdentifier builds.
        super(pspIdentifier != null? ncaId + "-" + pspIdentifier : ncaId);

        this.ncaId = Objects.requireNonNull(ncaId);
        this.pspIdentifier = pspIdentifier;
    }

    @Override
    public String getIdTypeRef() {
        return PSD2AuthorizationNumberIdentifierInfoImpl.idTypeRef;
    }

    /**
     * @return Повне значення ідентифікатора (ncaId і pspIdentifier).
     */
    @Override
    public String getIdentifier() {
        // With no PSP part, the superclass value equals ncaId alone.
        if (null == pspIdentifier)
            return super.getIdentifier();

        return ncaId + "-" + pspIdentifier;
    }

    @Override
    public String getPspIdentifier() {
        return pspIdentifier;
    }

    @Override
    public String getNcaId() {
        return ncaId;
    }

    @Override
    public String toString() {
        return String.format("ncaId: %s, pspIdentifier: %s", ncaId, pspIdentifier);
    }
}
