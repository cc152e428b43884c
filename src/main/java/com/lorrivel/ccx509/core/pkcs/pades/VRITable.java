package com.lorrivel.ccx509.core.pkcs.pades;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/**
 * Словник VRI зі словника DSS: записи перевірки підпису за ключем — шістнадцятковим SHA-1 гешем
 * значення /Contents підпису (великими літерами).
 */
public class VRITable {

    private final Map<String, COSDictionary> entries;

    private VRITable(Map<String, COSDictionary> entries) {
        this.entries = entries;
    }

    /**
     * Зчитує VRI зі словника DSS.
     * @param dss словник DSS, може бути <code>null</code>.
     * @return таблиця VRI, пуста при відсутності DSS або VRI.
     */
    public static VRITable getInstance(COSDictionary dss) {
        if (null == dss) {
            return new VRITable(Collections.emptyMap());
        }
        COSDictionary vri = dss.getCOSDictionary(COSName.VRI);
        if (null == vri) {
            return new VRITable(Collections.emptyMap());
        }
        LinkedHashMap<String, COSDictionary> entries = new LinkedHashMap<>();
        for (Map.Entry<COSName, COSBase> entry : vri.entrySet()) {
            COSBase value = vri.getDictionaryObject(entry.getKey());
            // Entries that are not dictionaries, such as /Type, are not validation records.
            if (value instanceof COSDictionary) {
                entries.put(entry.getKey().getName().toUpperCase(), (COSDictionary) value);
            }
        }
        return new VRITable(entries);
    }
}
