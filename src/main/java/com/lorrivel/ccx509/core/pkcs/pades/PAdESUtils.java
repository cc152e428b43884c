package com.lorrivel.ccx509.core.pkcs.pades;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Допоміжні функції PAdES.
 */
public class PAdESUtils {

    private PAdESUtils() {
    }

    /**
     * Повертає рівень дозволених змін DocMDP документа (ISO 32000-1, 12.8.2.2).
     *
     * @param pdfDoc документ
     * @return 0, якщо документ не має сертифікуючого підпису; інакше 1 (зміни заборонені),
     *      2 (заповнення форм та підписування) або 3 (також анотації). Відсутній параметр P
     *      означає 2.
     */
    public static int getMDPPermission(PDDocument pdfDoc) {
        // Each missing level (Perms, DocMDP, Reference) means no certifying signature, hence 0.
        COSDictionary perms = pdfDoc.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.PERMS);
        if (null == perms) {
            return 0;
        }
        COSDictionary sigDict = perms.getCOSDictionary(COSName.DOCMDP);
        if (null == sigDict) {
            return 0;
        }
        COSArray refArray = sigDict.getCOSArray(COSName.REFERENCE);
        if (null == refArray) {
            return 0;
        }
        // The first reference with TransformMethod DocMDP decides; other entries are skipped.
        for (int i = 0; i < refArray.size(); i++) {
            COSBase base = refArray.getObject(i);
            if (!(base instanceof COSDictionary)) {
                continue;
            }
            COSDictionary sigRef = (COSDictionary) base;
            if (!COSName.DOCMDP.equals(sigRef.getCOSName(COSName.TRANSFORM_METHOD))) {
                continue;
            }
            COSDictionary transformParams = sigRef.getCOSDictionary(COSName.TRANSFORM_PARAMS);
            if (null == transformParams) {
                // Without TransformParams the default P of 2 applies.
                return 2;
            }
            // getInt returns 2 when P is absent.
            int accessPermissions = transformParams.getInt(COSName.P, 2);
            // Values outside 1..3 are not defined and are read as the default.
            if (accessPermissions < 1 || accessPermissions > 3) {
                accessPermissions = 2;
            }
            return accessPermissions;
        }
        // No DocMDP reference was found.
        return 0;
    }
}
