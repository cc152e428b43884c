package com.lorrivel.x509.rest.common.impl.util;

import com.lorrivel.ccx509.utils.URLMapperSpi;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Транслятор адрес OCSP-серверів за правилами налаштування "ocspUrlMapper".<br>
 * Правила: "вихідна_адреса=нова_адреса;вихідна_адреса=нова_адреса...". Адреса, що починається з
 * вихідної адреси правила, отримує замість цього початку нову адресу; перше правило, що підійшло,
 * застосовується. Адреси, до яких не підходить жодне правило, не змінюються.
 */
public class OcspUrlMapper implements URLMapperSpi {

    /**
     * Insertion order is the rule order, so the first matching rule wins. A repeated source
     * address replaces the value but keeps its first position.
     */
    private final Map<String, String> rules = new LinkedHashMap<>();

    /**
     * Без правил: жодна адреса не змінюється.
     */
    public OcspUrlMapper() {
    }

    public OcspUrlMapper(String aRules) {
        for (String rule : aRules.split(";")) {
            // The split is at the first '=' only, so a new address may itself contain '='. Parts
            // without '=' are ignored.
            int index = rule.indexOf('=');
            if (index > 0) {
                rules.put(rule.substring(0, index).trim(), rule.substring(index + 1).trim());
            }
        }
    }

    @Override
    public String map(String aUrl) {
        if (aUrl == null) {
            return null;
        }
        for (Map.Entry<String, String> rule : rules.entrySet()) {
            if (aUrl.startsWith(rule.getKey())) {
                // Only the matched prefix is replaced. With rule A=B, "A/x" becomes "B/x".
                return rule.getValue() + aUrl.substring(rule.getKey().length());
            }
        }
        // null means the address stays unchanged, per URLMapperSpi.
        return null;
    }
}
