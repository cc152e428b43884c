/*
 * Holds a semantics identifier as an optional two-letter upper-case country code plus an
 * identifier. It is built either from the two parts or from one "CC-identifier" string split at
 * its first hyphen. getString joins the subclass's getIdTypeRef value, the country code and a
 * hyphen-prefixed identifier.
 */
package com.lorrivel.ccx509.core.certs.qc;

import com.lorrivel.ccx509.cert.qc.SemanticsIdentifierInfo;

import java.util.Objects;

public abstract class SemanticsIdentifierInfoImpl implements SemanticsIdentifierInfo {

    private final String countryCode;
    private final String identifier;

    protected SemanticsIdentifierInfoImpl(String countryCode, String identifier) {
        // A null countryCode is not checked here; it fails at the length call below with
        // NullPointerException.
        Objects.requireNonNull(identifier);

        if (identifier.isBlank())
            throw new IllegalArgumentException(String.format("Неприпустима довжина параметра identifier: '%s'.",
                    identifier));

        if (countryCode.length() != 2)
            throw new IllegalArgumentException(String.format("Неприпустима довжина кода країни: '%s'.", countryCode));

        // Only ASCII capitals pass, so "ua" or "U1" is rejected.
        if (!countryCode.chars().allMatch(c -> (c >= 'A') && (c <= 'Z')))
            throw new IllegalArgumentException(String.format("Неприпустимі символи у коді країни: '%s", countryCode));

        this.countryCode = countryCode;
        this.identifier = identifier;
    }

    protected SemanticsIdentifierInfoImpl(String countryCodeAndIdentifier) {
        Objects.requireNonNull(countryCodeAndIdentifier);

        // Split at the first hyphen. "UA-123-45" gives country "UA" and identifier "123-45".
        // "-123" gives a null country and identifier "123". "UA-" gives an empty identifier, which
        // is accepted.
        var index = countryCodeAndIdentifier.indexOf('-');

        if (index >= 0) {

            if (index > 0) {
                countryCode = countryCodeAndIdentifier.substring(0, index);

                if (countryCode.length() != 2)
                    throw new IllegalArgumentException(String.format("Неприпустима довжина кода країни: '%s'.",
                            countryCode));

                if (!countryCode.chars().allMatch(c -> (c >= 'A') && (c <= 'Z')))
                    throw new IllegalArgumentException(String.format(
                            "Неприпустимі символи у коді країни: '%s", countryCode
                    ));
            }
            else
                countryCode = null;

            identifier = countryCodeAndIdentifier.substring(index + 1);
        }
        else {
            countryCode = null;
            // Without a hyphen the whole string is the identifier and no country is set.
            if (countryCodeAndIdentifier.isBlank())
                identifier = null;
            else
                identifier = countryCodeAndIdentifier;
        }
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String getCountryCode() {
        return countryCode;
    }

    public String getString() {
        StringBuilder sb = new StringBuilder();

        // Type "VAT", country "UA" and identifier "123" yield "VATUA-123"; with no country the
        // result is "VAT-123".
        sb.append(getIdTypeRef());

        if (null != countryCode)
            sb.append(countryCode);

        if (identifier != null)
            sb.append('-').append(identifier);

        return sb.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
