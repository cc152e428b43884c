package com.lorrivel.ccx509.gen;

import com.lorrivel.ccx509.core.utils.Pair;
import com.lorrivel.ccx509.core.utils.X509NameUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.DERPrintableString;

/**
 * Клас для створення
 * X.500-ідентифікатора.
 */
public class X500NameBuilder {

    /**
     * Максимальна довжина імені -
     * 256 символів.
     */
    public static final int MAX_NAME_LENGTH = 256;

    private boolean corporateEntity;

    private boolean enforcedCertificate;

    private String pseudonym;
    private String commonName;
    private String surname;
    private String name;
    private String givenName;
    private String title;
    private String organizationalUnitName;
    private String organizationName;
    private String streetAddress;
    private String localityName;
    private String stateOrProvinceName;
    private String countryCode;
    private String postalCode;
    private String serialNumber;

    static class MinMax {
        private final int min;
        private final int max;

        public MinMax(int min, int max) {
            this.min = min;
            this.max = max;
        }

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }
    }

    /**
     * The bound table defaults to the relaxed one. It is swapped by reference in enableStrictMode,
     * so the setters validate against whichever table is active at call time. Values set earlier
     * are not revalidated after a mode change.
     */
    private Map<String, MinMax> nameBounds = relaxedNameBounds;

    private static final Map<String, MinMax> strictNameBounds;
    private static final Map<String, MinMax> relaxedNameBounds;

    static {
        // Keys are setter method names, not attribute names. validateStringLength and
        // getNameLengthLimits look them up by the literal string passed in, so renaming a setter
        // requires updating both tables. The setEmailAddress, setInitials and setUID entries have
        // no setter in this class, but getNameLengthLimits still reports them.
        Map<String, MinMax> map = new HashMap<>();
        map.put("setName", new MinMax(1, 64));
        map.put("setCommonName", new MinMax(2, 64));
        map.put("setLocalityName", new MinMax(2, 128));
        map.put("setStateOrProvinceName", new MinMax(2, 64));
        map.put("setOrganization", new MinMax(2, 64));
        map.put("setOrganizationalUnitName", new MinMax(2, 64));
        map.put("setTitle", new MinMax(1, 64));
        map.put("setSerialNumber", new MinMax(1, 64));
        map.put("setEmailAddress", new MinMax(2, 255));
        map.put("setCountryCode", new MinMax(2, 2));
        map.put("setGivenName", new MinMax(2, 16));
        map.put("setInitials", new MinMax(1, 5));
        map.put("setUID", new MinMax(1, 32));
        map.put("setPostalCode", new MinMax(1, 16));
        map.put("setPseudonym", new MinMax(1, 128));
        map.put("setSurname", new MinMax(1, 40));
        map.put("setStreetAddress", new MinMax(2, 180));

        strictNameBounds = map;

        // The relaxed table raises most maxima to MAX_NAME_LENGTH but keeps the same minima. Email
        // (255), country code (2..2) and postal code (1..16) keep their strict limits.
        map = new HashMap<>();

        map.put("setName", new MinMax(1, MAX_NAME_LENGTH));
        map.put("setCommonName", new MinMax(2, MAX_NAME_LENGTH));
        map.put("setLocalityName", new MinMax(2, MAX_NAME_LENGTH));
        map.put("setStateOrProvinceName", new MinMax(2, MAX_NAME_LENGTH));
        map.put("setOrganization", new MinMax(2, MAX_NAME_LENGTH));
        map.put("setOrganizationalUnitName", new MinMax(2, MAX_NAME_LENGTH));
        map.put("setTitle", new MinMax(1, MAX_NAME_LENGTH));
        map.put("setSerialNumber", new MinMax(1, MAX_NAME_LENGTH));
        map.put("setEmailAddress", new MinMax(2, 255));
        map.put("setCountryCode", new MinMax(2, 2));
        map.put("setGivenName", new MinMax(2, MAX_NAME_LENGTH));
        map.put("setInitials", new MinMax(1, MAX_NAME_LENGTH));
        map.put("setUID", new MinMax(1, MAX_NAME_LENGTH));
        map.put("setPostalCode", new MinMax(1, 16));
        map.put("setPseudonym", new MinMax(1, MAX_NAME_LENGTH));
        map.put("setSurname", new MinMax(1, MAX_NAME_LENGTH));
        map.put("setStreetAddress", new MinMax(2, MAX_NAME_LENGTH));

        relaxedNameBounds = map;
    }

    private void validateStringLength(
            String value,
            String name,
            String errorMessage) {

        // A name missing from the active table is a programming error and throws, rather than
        // skipping validation.
        MinMax bounds = nameBounds.get(name);

        if (null == bounds) {
            throw new IllegalArgumentException(
                    String.format("Не знайдене обмеження для значення '%s'.", name));
        }

        // Length is counted in UTF-16 chars of the already trimmed value. A supplementary
        // character counts as 2.
        if (value.length() < bounds.getMin() || value.length() > bounds.getMax()) {
            throw new IllegalArgumentException(errorMessage);
        }
    }

    /**
     * These are the characters escaped by escapeNameComponent before a value is placed in the DN
     * string.
     */
    private static final String escapableChars = ",=\\+<>;\"";

    /**
     * Отримати відображення OID:назва-параметра полів Name.
     *
     * @return Map OID:назва-параметра.
     */
    public static Map<String, String> getOidNameMap() {
        return X509NameUtils.getOidNameMap();
    }

    /**
     * Отримати відображення назва-параметра:OID полів Name.
     *
     * @return Map назва-параметра:OID.
     */
    public static Map<String, String> getNameOidMap() {
        return X509NameUtils.getNameOidMap();
    }

    /**
     * Конструктор, який задає режим роботи будівника.
     *
     * @param enforcedCertificate при true відсутність обов'язкових полів
     *                            призводить до винятку у build().
     */
    public X500NameBuilder(boolean enforcedCertificate) {
        this.enforcedCertificate = enforcedCertificate;
        this.corporateEntity = false;
    }

    /**
     * При true лімітувати довжину рядка полів до розумного підмножину, а
     * не 256.
     * При false ліміт для більшості полів - 256 символів.
     *
     * @param enable режим, яким обмежується довжина кожного рядкового поля X.500DN.
     * @return контекст побудови X500Name.
     */
    public X500NameBuilder enableStrictMode(boolean enable) {
        if (enable) {
            nameBounds = strictNameBounds;
        } else {
            nameBounds = relaxedNameBounds;
        }
        return this;
    }

    /**
     * Отримати граничні значення максимальної та мінімальної довжини рядкового елемента
     * Name.
     *
     * @param methodName сеттер, що встановлює елемент Name.
     * @return граничні значення довжини.
     */
    public Pair<Integer, Integer> getNameLengthLimits(String methodName) {

        // This returns null for an unknown setter name instead of throwing, unlike
        // validateStringLength.
        MinMax bounds = nameBounds.get(methodName);

        if (null == bounds) {
            return null;
        } else {
            return new Pair<Integer, Integer>(bounds.getMin(), bounds.getMax());
        }
    }

    /**
     * Ідентифікатор відноситься до організації, а не до фізичної особи.
     *
     * @param corporateEntity ідентифікатор юридичної особи.
     * @return контекст побудови X500Name.
     */
    public X500NameBuilder setCorporateEntity(boolean corporateEntity) {
        this.corporateEntity = corporateEntity;
        return this;
    }

    /**
     * Встановити псевдонім. Не може використовуватися разом із
     * фамілією, ім'ям або по батькові.
     *
     * @param pseudonym псевдонім.
     * @return контекст побудови X500Name.
     */
    public X500NameBuilder setPseudonym(String pseudonym) {

        // Every setter treats null as clearing the field. Non-null input is trimmed before
        // validation, so "  ab " is checked and stored as "ab", and whitespace-only input fails
        // the minimum length.
        if (null == pseudonym) {
            this.pseudonym = null;
            return this;
        }

        String value = pseudonym.trim();

        validateStringLength(value, "setPseudonym",
                "Неприпустима довжина псевдоніма.");

        this.pseudonym = value;

        return this;
    }

    /**
     * Встановити загальним ім'ям ідентифікатора сертифіката або CRL.
     *
     * @param commonName загальне ім'я.
     * @return контекст побудови X500Name.
     * @throws IllegalArgumentException при неприпустимій довжині ідентифікатора,
     *                                  невідповідної встановленим обмеженням.
     */
    public X500NameBuilder setCommonName(String commonName) throws IllegalArgumentException {

        if (null == commonName) {
            this.commonName = null;
            return this;
        }

        String value = commonName.trim();

        validateStringLength(value, "setCommonName",
                "Неприпустима довжина фамілії та ініціалів або назви організаціі.");

        this.commonName = value;

        return this;
    }

    /**
     * Встановити фамілію ідентифікатора сертифіката або CRL.
     *
     * @param surname фамілія.
     * @return контекст побудови X500Name.
     * @throws IllegalArgumentException при неприпустимій довжині ідентифікатора,
     *                                  невідповідної встановленим обмеженням.
     */
    public X500NameBuilder setSurname(String surname) throws IllegalArgumentException {

        if (null == surname) {
            this.surname = null;
            return this;
        }

        String value = surname.trim();

        validateStringLength(value, "setSurname",
                "Неприпустима довжина фамілії.");

        this.surname = value;

        return this;
    }

    /**
     * Встановити ім'я та по батькові ідентифікатора сертифіката або CRL.
     *
     * @param givenName ім'я та по батькові.
     * @return контекст побудови X500Name.
     * @throws IllegalArgumentException при неприпустимій довжині ідентифікатора,
     *                                  або іншому порушенні якогось з обмеженнь.
     */
    public X500NameBuilder setGivenName(String givenName) throws IllegalArgumentException {

        if (null == givenName) {
            this.givenName = null;
            return this;
        }

        String value = givenName.trim();

        validateStringLength(value, "setGivenName",
                "Неприпустима довжина ім’я та по батькові.");

        this.givenName = value;

        return this;
    }

    /**
     * Встановити ім'я ідентифікатора сертифіката або CRL.
     *
     * @param name ім'я.
     * @return контекст побудови X500Name.
     * @throws IllegalArgumentException при неприпустимій довжині ідентифікатора,
     *                                  або іншому порушенні якогось з обмеженнь.
     */
    public X500NameBuilder setName(String name) throws IllegalArgumentException {

        if (null == name) {
            this.name = null;
            return this;
        }

        String value = name.trim();

        validateStringLength(value, "setName",
                "Неприпустима довжина імені.");

        this.name = value;

        return this;
    }

    /**
     * Встановити назву посади ідентифікатора сертифіката або CRL.
     *
     * @param title назва посади.
     * @return контекст побудови X500Name.
     * @throws IllegalArgumentException при неприпустимій довжині ідентифікатора,
     *                                  або іншому порушенні якогось з обмеженнь.
     */
    public X500NameBuilder setTitle(String title) throws IllegalArgumentException {

        if (null == title) {
            this.title = null;
            return this;
        }

        String value = title.trim();

        validateStringLength(value, "setTitle",
                "Неприпустима довжина назви посади.");

        this.title = value;

        return this;
    }

    /**
     * Встановити назву підрозділу організації ідентифікатора сертифіката або CRL.
     *
     * @param organizationalUnitName назва підрозділу організації.
     * @return контекст побудови X500Name.
     * @throws IllegalArgumentException при неприпустимій довжині ідентифікатора,
     *                                  або іншому порушенні якогось з обмеженнь.
     */
    public X500NameBuilder setOrganizationalUnitName(
            String organizationalUnitName) throws IllegalArgumentException {

        if (null == organizationalUnitName) {
            this.organizationalUnitName = null;
            return this;
        }

        String value = organizationalUnitName.trim();

        validateStringLength(value, "setOrganizationalUnitName",
                "Неприпустима довжина назви підрозділу організації.");

        this.organizationalUnitName = value;

        return this;
    }

    /**
     * Встановити назву організації ідентифікатора сертифіката або CRL.
     *
     * @param organizationName назва організації.
     * @return контекст побудови X500Name.
     * @throws IllegalArgumentException при неприпустимій довжині ідентифікатора,
     *                                  або іншому порушенні якогось з обмеженнь.
     */
    public X500NameBuilder setOrganization(
            String organizationName) throws IllegalArgumentException {

        if (null == organizationName) {
            this.organizationName = null;
            return this;
        }

        String value = organizationName.trim();

        validateStringLength(value, "setOrganization",
                "Неприпустима довжина назви організації.");

        this.organizationName = value;

        return this;
    }

    /**
     * Встановити поштову адресу ідентифікатора сертифіката або CRL.
     *
     * @param streetAddress повні реквізити поштової адреси.
     * @return контекст побудови X500Name.
     * @throws IllegalArgumentException при неприпустимій довжині ідентифікатора,
     *                                  або іншому порушенні якогось з обмеженнь.
     */
    public X500NameBuilder setStreetAddress(
            String streetAddress) throws IllegalArgumentException {

        if (null == streetAddress) {
            this.streetAddress = null;
            return this;
        }

        String value = streetAddress.trim();

        validateStringLength(value, "setStreetAddress",
                "Неприпустима поштова адреса.");

        this.streetAddress = value;

        return this;
    }

    /**
     * Встановити назву міста або населеного пункту ідентифікатора сертифіката або CRL.
     *
     * @param localityName назва міста або населеного пункту.
     * @return контекст побудови X500Name.
     * @throws IllegalArgumentException при неприпустимій довжині ідентифікатора,
     *                                  або іншому порушенні якогось з обмеженнь.
     */
    public X500NameBuilder setLocalityName(
            String localityName) throws IllegalArgumentException {

        if (null == localityName) {
            this.localityName = null;
            return this;
        }

        String value = localityName.trim();

        validateStringLength(value, "setLocalityName",
                "Неприпустима довжина назви міста або селища.");

        this.localityName = value;

        return this;
    }

    /**
     * Встановити назву області ідентифікатора сертифіката або CRL.
     *
     * @param stateOrProvinceName назва області, або адміністративно-територіальної одиниці.
     * @return контекст побудови X500Name.
     * @throws IllegalArgumentException при неприпустимій довжині ідентифікатора,
     *                                  або іншому порушенні якогось з обмеженнь.
     */
    public X500NameBuilder setStateOrProvinceName(
            String stateOrProvinceName) throws IllegalArgumentException {

        if (null == stateOrProvinceName) {
            this.stateOrProvinceName = null;
            return this;
        }

        String value = stateOrProvinceName.trim();

        validateStringLength(value, "setStateOrProvinceName",
                "Неприпустима довжина області.");

        this.stateOrProvinceName = value;

        return this;
    }

    /**
     * Встановити код країни ідентифікатора сертифіката або CRL.
     *
     * @param countryCode двобуквений код країни.
     * @return контекст побудови X500Name.
     * @throws IllegalArgumentException при неприпустимій довжині ідентифікатора,
     *                                  або іншому порушенні якогось з обмеженнь.
     */
    public X500NameBuilder setCountryCode(
            String countryCode) throws IllegalArgumentException {

        if (null == countryCode) {
            this.countryCode = null;
            return this;
        }

        String value = countryCode.trim().toUpperCase();

        if (value.length() != 2) {
            throw new IllegalArgumentException(
                    "Неприпустима довжина коду країни. "
                            + "Довжина коду повинна дорівнювати 2.");
        }
        if (!value.matches("[A-Z]{2}")) {
            throw new IllegalArgumentException(
                    "Неприпустимий формат коду країни: " + countryCode);
        }
        this.countryCode = value;

        return this;
    }

    /**
     * Встановити поштовий код ідентифікатора сертифіката або CRL.
     *
     * @param postalCode поштовий код відділення.
     * @return контекст побудови X500Name.
     * @throws IllegalArgumentException при неприпустимій довжині ідентифікатора,
     *                                  або іншому порушенні якогось з обмеженнь.
     */
    public X500NameBuilder setPostalCode(
            String postalCode) throws IllegalArgumentException {

        if (null == postalCode) {
            this.postalCode = null;
            return this;
        }

        String value = postalCode.trim();

        // The accepted length is 2..10 characters. The later validateStringLength call still
        // applies and allows up to 16, so the effective range is 2..10.
        if (value.length() < 2 || value.length() > 10) {
            throw new IllegalArgumentException("Неприпустима довжина поштового кода.");
        }
        try {
            // parseUnsignedInt accepts a leading '+', which the explicit check below rejects.
            // Values above 4294967295, such as "9999999999", throw NumberFormatException and are
            // reported as a format error.
            int intValue = Integer.parseUnsignedInt(value, 10);
            // Values from 2147483648 to 4294967295 parse to negative ints, so this rejects them.
            // For example, "3000000000" fails here, while "2147483647" passes.
            if (intValue < 0) {
                throw new IllegalArgumentException(
                        "Неприпустиме значення поштового кода: " + postalCode);
            }
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException(
                    "Неприпустимий формат поштового кода.", nfe);
        }
        if (value.charAt(0) == '+' || value.charAt(0) == '-') {
            throw new IllegalArgumentException("Неприпустимий символ у поштовому коді.");
        }

        validateStringLength(value, "setPostalCode",
                "Неприпустима довжина поштового кода.");

        this.postalCode = value;

        return this;
    }

    /**
     * Встановити серійний номер ідентифікатора сертифіката або CRL.
     *
     * @param serialNumber серійний номер.
     * @return контекст побудови X500Name.
     * @throws IllegalArgumentException при неприпустимій довжині ідентифікатора,
     *                                  або іншому порушенні якогось з обмеженнь.
     */
    public X500NameBuilder setSerialNumber(String serialNumber) {

        if (null == serialNumber) {
            this.serialNumber = null;
            return this;
        }

        String value = serialNumber.trim();

        // This catches input that is empty after trimming before the printable-string check. The
        // error reports the untrimmed length.
        if (value.isEmpty()) {
            throw new IllegalArgumentException("Неприпустима довжина серійного номера: " + serialNumber.length());
        }
        // The value must fit the ASN.1 PrintableString set, meaning letters, digits, space and
        // '\'()+,-./:=?. Cyrillic letters and '@' are rejected.
        if (!DERPrintableString.isPrintableString(value)) {
            throw new IllegalArgumentException("Неприпустимий формат серійного номера: " + serialNumber);
        }

        validateStringLength(value, "setSerialNumber",
                "Неприпустима довжина серійного номера.");

        this.serialNumber = value;

        return this;
    }

    /**
     * Екранувати символи, що мають спеціальне значення у рядковому поданні DN.
     */
    private String escapeNameComponent(String str) {

        // Each character from escapableChars gets a single preceding backslash. For example, "A,B"
        // becomes "A\,B". A backslash in the input is itself doubled. Leading or trailing spaces
        // and a leading '#' are not escaped here. The setters trim values, so surrounding spaces
        // never reach this point.
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            for (int index = 0; index < escapableChars.length(); index++) {
                if (c == escapableChars.charAt(index)) {
                    buf.append('\\');
                    break;
                }
            }

            buf.append(c);
        }

        return buf.toString();
    }

    /**
     * Будувати X.500-ідентифікатор.
     *
     * @return X.500-ідентифікатор.
     * @throws IllegalStateException у випадку відсутності одного або більше з поділених
     *                               полів ідентифікатора, які вважаються критичними.
     */
    public X500Principal build() throws IllegalStateException {

        // Components are collected in emission order: serialNumber, CN, pseudonym, NAME, GIVENNAME,
        // SURNAME, T, OU, O, STREET, L, ST, PostalCode, C. They are joined with ", " into one RFC
        // 2253 style string. Reordering the adds changes the resulting DN.
        ArrayList<String> nameComponents = new ArrayList<>();

        if (null != serialNumber) {
            nameComponents.add("serialNumber=" + escapeNameComponent(serialNumber));
        }

        // The pseudonym check runs only after serialNumber has been queued. A pseudonym with any
        // of SURNAME, GIVENNAME or NAME fails regardless of mode; CN stays mandatory beside it.
        if ((null != pseudonym) && ((null != surname) || (null != givenName) || (null != name))) {

            throw new IllegalStateException(
                    "Не дозволяється використання одночасно псевдоніма "
                            + "та фамілії, або імені, або по-батькові.");
        }

        // CN is required in every mode, unlike the fields checked against enforcedCertificate
        // below.
        if (null == commonName) {
            throw new IllegalStateException(
                    "Відсутня фамілія та ініціали або скорочена назва організації.");
        }

        nameComponents.add("CN=" + escapeNameComponent(commonName));

        if (null != pseudonym) {
            nameComponents.add("2.5.4.65=" + escapeNameComponent(pseudonym));
        }

        // For a corporate entity, NAME, GIVENNAME and SURNAME are skipped even when set, and their
        // absence never throws.
        if (!corporateEntity) {

            if (null != name) {
                nameComponents.add("NAME=" + escapeNameComponent(name));
            }

            if (null == givenName) {
                if (enforcedCertificate) {
                    throw new IllegalStateException(
                            "Відсутнє ім'я та побатькові.");
                }
            } else {
                nameComponents.add("GIVENNAME=" + escapeNameComponent(givenName));
            }

            if (null == surname) {
                if (enforcedCertificate) {
                    throw new IllegalStateException("Відсутня фамілія.");
                }
            } else {
                nameComponents.add("SURNAME=" + escapeNameComponent(surname));
            }
        }

        if (null != title) {
            nameComponents.add("T=" + escapeNameComponent(title));
        }

        if (null != organizationalUnitName) {
            nameComponents.add("OU=" + escapeNameComponent(organizationalUnitName));
        }

        if (null != organizationName) {
            nameComponents.add("O=" + escapeNameComponent(organizationName));
        } else {
            // A missing organization name is an error only for a corporate entity in enforced
            // mode. Persons may omit O.
            if (corporateEntity && enforcedCertificate) {
                throw new IllegalStateException("Відсутня назва організації.");
            }
        }

        if (null != streetAddress) {
            nameComponents.add("STREET=" + escapeNameComponent(streetAddress));
        }

        if (null == localityName) {
            if (enforcedCertificate) {
                throw new IllegalStateException(
                        "Відсутня назва міста або селища.");
            }
        } else {
            nameComponents.add("L=" + escapeNameComponent(localityName));
        }

        // Для Києва та Севастополя область не вказується.
        if (null == localityName
                || (!localityName.equalsIgnoreCase("Київ")
                && !localityName.equalsIgnoreCase("Севастополь"))) {
            if (null == stateOrProvinceName) {
                if (enforcedCertificate) {
                    throw new IllegalStateException("Відсутня назва області.");
                }
            } else {
                nameComponents.add("ST=" + escapeNameComponent(stateOrProvinceName));
            }
        }

        if (null != postalCode) {
            // PostalCode and C are appended without escaping. The setters restrict them to digits
            // and [A-Z], so no escapable character can reach here.
            nameComponents.add("PostalCode=" + postalCode);
        }

        if (null == countryCode) {
            if (enforcedCertificate) {
                throw new IllegalStateException("Відсутній код країни.");
            }
        } else {
            nameComponents.add("C=" + countryCode);
        }

        StringBuilder sb = new StringBuilder();
        Iterator<String> it = nameComponents.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(", ");
            }
        }

        String x500NameString = sb.toString();

        // The keyword map lets X500Principal parse keywords beyond its built-in set, such as
        // SURNAME, GIVENNAME or PostalCode. A keyword added above that is absent from this map and
        // unknown to X500Principal makes the constructor throw IllegalArgumentException.
        Map<String, String> map = X509NameUtils.getNameOidMap();

        // X500Principal parses the assembled string and throws IllegalArgumentException on
        // malformed syntax. build() can therefore throw that as well as IllegalStateException.
        X500Principal x500Principal = new X500Principal(x500NameString, map);

        return x500Principal;
    }
}
