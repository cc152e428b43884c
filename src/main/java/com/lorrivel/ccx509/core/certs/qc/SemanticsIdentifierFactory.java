package com.lorrivel.ccx509.core.certs.qc;

import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.X509NameUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Фабрика для створення об'єктів семантичний ідентифікаторів.
 *
 */
public class SemanticsIdentifierFactory {
    
    /**
     * Створює об'єкти {@link SemanticsIdentifierInfo} із секції
     * Subject.
     * 
     * @param name об'єкт {@link X500Principal}.
     * @param rdnOid OID для пошуку.
     * 
     * @return список або пустий список, якщо жоден семантичний ідентифікатор не знайдений.
     * 
     */
    
    public static List<SemanticsIdentifierInfoImpl> getInstance(X500Principal name, ASN1ObjectIdentifier rdnOid) {
        // Values that fail to parse are dropped, so the list may be shorter than the attribute
        // values or empty.
        ArrayList<SemanticsIdentifierInfoImpl> semIdList = new ArrayList<>();

        List<String> valueList = X509NameUtils.getRDNValues(name, rdnOid);
        for (String attrValue : valueList) {
            try {
                SemanticsIdentifierInfoImpl semId = getInstance(attrValue);
                semIdList.add(semId);
                
            } catch (Exception e) {
                // помилки парсингу пропускаємо
                if (DebugHelper.debugging()) {
                    DebugHelper.println("Error parsing organizationIdentifier value: "+e.getLocalizedMessage());
                    DebugHelper.println(e);
                }
            }
        }
        
        // ---
        
        return semIdList;
    }
    
    /**
     * Створює семантичний ідентифікатор з рядка: перші три символи - тип,
     * решта - сам ідентифікатор.
     * 
     * @param name рядок ідентифікатора.
     * 
     * @return об'єкт семантичного ідентифікатора.
     */
    
    public static SemanticsIdentifierInfoImpl getInstance(String name) {
        Objects.requireNonNull(name);
        // Three characters are needed for the type prefix; "PSD" alone is allowed and leaves an
        // empty identifier.
        if (name.length() < 3) {
            throw new IllegalArgumentException(
                String.format("Неприпустимий формат семантичного ідентифікатора: %s.", name)
            );
        }

        // ---
        
        String idTypeRef = name.substring(0, 3);
        // For "PSDNL-12345678" the type is "PSD" and the identifier "NL-12345678".
        String identifier = name.substring(3);
        
        // The comparison is case-sensitive, so "psd..." falls to the generic identifier.
        if (idTypeRef.equals("PSD")) {
            // т.зв. PSP authorisation number по ETSI EN 319 412-1 (5.1.4)
            // Example: PSDNL-12345678
            return PSD2AuthorizationNumberIdentifierInfoImpl.getInstance(identifier);
        }

        // ---

        GenericSemanticsIdentifierInfoImpl semIdInfo = new GenericSemanticsIdentifierInfoImpl(
            idTypeRef, identifier
        );

        return semIdInfo;
    }

}
