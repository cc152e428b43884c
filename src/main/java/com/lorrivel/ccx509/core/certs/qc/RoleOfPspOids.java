package com.lorrivel.ccx509.core.certs.qc;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Константи для ідентифікаторів ролей PSP (ETSI TS 101 862; §4.1.5, ETSI TS 119 495).
 * 
 */
public class RoleOfPspOids {

    // --- Константи
    
    /**
     * id-psd2-roles OBJECT IDENTIFIER ::= {
     * itu-t(0) identified-organization(4)
     * europeantelecommunications(0) etsi(19495) 1 }
     */
    public static final ASN1ObjectIdentifier etsi_psd2_roles = new ASN1ObjectIdentifier("0.4.0.19495.1");
    public static final ASN1ObjectIdentifier id_psd2_role_psp_as = etsi_psd2_roles.branch("1");
    public static final ASN1ObjectIdentifier id_psd2_role_psp_pi = etsi_psd2_roles.branch("2");
    public static final ASN1ObjectIdentifier id_psd2_role_psp_ai = etsi_psd2_roles.branch("3");
    public static final ASN1ObjectIdentifier id_psd2_role_psp_ic = etsi_psd2_roles.branch("4");
    
    // ---
    
    public static final Map<ASN1ObjectIdentifier, RoleDesc> oid2Desc;
    public static final Map<String, RoleDesc> name2Desc;

    static {
        Map<ASN1ObjectIdentifier, RoleDesc> mapOid = new LinkedHashMap<>();
        
        RoleDesc roleDesc;
        
        // Keys come from the RoleDesc itself, so a map key always equals its value's OID.
        roleDesc = new RoleDesc(id_psd2_role_psp_as, "PSP_AS", "для НПП з обслуговування рахунку");
        mapOid.put(roleDesc.getPspOid(), roleDesc);
        
        roleDesc = new RoleDesc(id_psd2_role_psp_pi, "PSP_PI", "для НПП з ініціювання платіжної операції");
        mapOid.put(roleDesc.getPspOid(), roleDesc);
        
        roleDesc = new RoleDesc(id_psd2_role_psp_ai, "PSP_AI", "для НПП з надання відомостей з рахунків");
        mapOid.put(roleDesc.getPspOid(), roleDesc);
        
        roleDesc = new RoleDesc(id_psd2_role_psp_ic, "PSP_IC", "Payment Service Provider issuing card-based payment instruments (PSP_IC) role");
        mapOid.put(roleDesc.getPspOid(), roleDesc);
        
        // ---
        
        oid2Desc = mapOid;
        
        // Names are taken from the upper-cased RoleDesc values, matching the upper-casing in
        // find(String).
        Map<String, RoleDesc> mapName = new LinkedHashMap<>();
        mapOid.entrySet().forEach(e -> {
            // A repeated name would overwrite the earlier entry, leaving that OID reachable only
            // by OID.
            mapName.put(e.getValue().getPspName(), e.getValue());
        });
        
        name2Desc = mapName;
    }
    
    public static class RoleDesc {
        
        private final ASN1ObjectIdentifier pspOid;
        private final String pspName;
        private final String pspDesc;
        
        /**
         * Конструктор.
         * 
         * @param pspOid OID ролі.
         * @param pspName назва ролі (зберігається у верхньому регістрі).
         * @param pspDesc опис ролі.
         */
        
        public RoleDesc(ASN1ObjectIdentifier pspOid, String pspName, String pspDesc) {
            this.pspOid = Objects.requireNonNull(pspOid);
            // Names are upper-cased on storage so find(String) can match regardless of input case.
            this.pspName = Objects.requireNonNull(pspName).toUpperCase();
            this.pspDesc = Objects.requireNonNull(pspDesc);
        }

        /**
         * @return the pspOid
         */
        
        public final ASN1ObjectIdentifier getPspOid() {
            return pspOid;
        }

        /**
         * @return назва ролі.
         */
        
        public final String getPspName() {
            return pspName;
        }

        /**
         * @return опис ролі.
         */
        
        public final String getPspDesc() {
            return pspDesc;
        }
    }
    
    /**
     * Отримує RoleDesc, пов'язаний із заданим ASN1ObjectIdentifier, або null, якщо
     * пошукове значення відсутнє.
     * 
     * @param oid OID.
     * 
     * @return об'єкт RoleDesc, або null.
     */
    
    public static final RoleDesc find(ASN1ObjectIdentifier oid) {
        RoleDesc roleDesc = oid2Desc.get(oid);
        return roleDesc;
    }
    
    /**
     * Отримує RoleDesc, пов'язаний із заданим ROLE name, або null, якщо
     * пошукове значення відсутнє.
     * 
     * @param name name.
     * 
     * @return об'єкт RoleDesc, або null.
     */
    
    public static final RoleDesc find(String name) {
        // A null name throws NullPointerException rather than returning null.
        RoleDesc roleDesc = name2Desc.get(name.toUpperCase());
        return roleDesc;
    }
    
}
