package com.lorrivel.ccx509.core.pkcs.pades;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/**
 * Словник VRI зі словника DSS: записи перевірки підпису за ключем — шістнадцятковим SHA-1 гешем
 * значення /Contents підпису (великими літерами).
 */
public class VRITable {

    /**
     * Null when the DSS dictionary is absent or has no VRI entry, so every reader of this field
     * has to allow for null.
     */
    private final COSDictionary vri;

    private VRITable(COSDictionary vri) {
        this.vri = vri;
    }

    /**
     * Зчитує VRI зі словника DSS.
     * @param dss словник DSS, може бути <code>null</code>.
     * @return таблиця VRI; без словника VRI при відсутності DSS або VRI.
     */
    public static VRITable getInstance(COSDictionary dss) {
        return new VRITable(dss == null ? null : dss.getCOSDictionary(COSName.VRI));
    }
}
