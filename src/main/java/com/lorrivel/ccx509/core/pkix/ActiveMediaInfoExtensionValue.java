package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.core.utils.DERStringFactory;

import java.io.IOException;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1String;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.x509.X509Extension;

/**
 * Структура значения расширения ActiveMediaInfoExtensionValue.
 */
public class ActiveMediaInfoExtensionValue extends ASN1Encodable {

    /**
     * Код типа активного носителя ключа.
     */
    private final DERInteger mediaId;

    /**
     * Производитель носителя ключа или {@code null}, если не указан.
     */
    private final DEREncodable manufacturer; // ASN1String

    /**
     * Серийный номер носителя ключа.
     */
    private final DEREncodable serial; // ASN1String

    /**
     * Наименование генератора и/или версия ключа.
     */
    private final DEREncodable generatorNameAndVersion; // ASN1String

    /**
     * Вернет структуру значения расширения ActiveMediaInfoExtensionValue на
     * основе переданных данных.
     *
     * @param o Объект структуры или {@code null}.
     * @return {@link ActiveMediaInfoExtensionValue}
     */
    public static ActiveMediaInfoExtensionValue getInstance(Object o) {
        // A null argument yields null rather than an exception, so callers must check the result.
        if (null == o) {
            return null;
        }
        if (o instanceof ActiveMediaInfoExtensionValue) {
            return (ActiveMediaInfoExtensionValue) o;
        }
        if (o instanceof X509Extension) {
            DERSequence seq = null;
            try {
                // The cast assumes the parsed extension value is a DERSequence; any other type
                // raises ClassCastException, which is caught and rethrown as
                // IllegalArgumentException.
                seq = (DERSequence) ((X509Extension) o).getParsedValue();
            } catch (Exception e) {
                throw new IllegalArgumentException(
                        "Помилка у форматі структури ActiveMediaInfoExtensionValue: " + e.getLocalizedMessage(), e);
            }
            return new ActiveMediaInfoExtensionValue(seq);
        }
        if (o instanceof byte[]) {
            try {
                ASN1Object seq = ASN1Object.fromByteArray((byte[]) o);
                if (seq instanceof ASN1Sequence) {
                    return new ActiveMediaInfoExtensionValue((ASN1Sequence) seq);
                }
                // Reached when the bytes decode to valid ASN.1 that is not a SEQUENCE, for example
                // a bare INTEGER.
                throw new IllegalArgumentException(
                        "Помилка у форматі структури ActiveMediaInfoExtensionValue: очікується SEQUENCE, знайдено "
                                + seq.getClass().getName());
            } catch (IOException e) {
                throw new IllegalArgumentException(
                        "Помилка у форматі структури ActiveMediaInfoExtensionValue: " + e.getLocalizedMessage(), e);
            }
        }
        // Any other input type is rejected, including an already decoded ASN1Sequence, which has
        // to go through the sequence constructor instead.
        throw new IllegalArgumentException("Непідтримуваний об'єкт у фабриці ActiveMediaInfoExtensionValue: "
                + o.getClass().getName());
    }

    /**
     * Создаст структуру значения расширения ActiveMediaInfoExtensionValue на
     * основе переданных данных.
     *
     * @param mediaType код типа носителя ключа,
     * @param manufacturer производитель носителя ключа (не может быть
     * {@code null}),
     * @param serial серийный номер носителя ключа,
     * @param generatorNameAndVersion Наименование генератора и/или версия ключа
     * (может быть {@code null}, если не указано).
     */
    public ActiveMediaInfoExtensionValue(int mediaType, String manufacturer, String serial,
            String generatorNameAndVersion) {
        if (manufacturer == null) {
            throw new NullPointerException("manufacturer cannot be null.");
        }
        // The serial is required as well, so a null serial is rejected here.
        if (serial == null) {
            throw new NullPointerException("serial cannot be null.");
        }
        this.mediaId = new DERInteger(mediaType);
        this.manufacturer = DERStringFactory.getInstance(manufacturer);
        this.serial = DERStringFactory.getInstance(serial);
        // A null generatorNameAndVersion is allowed here, and toASN1Object then leaves out the
        // fourth element.
        this.generatorNameAndVersion = DERStringFactory.getInstance(generatorNameAndVersion);
    }

    /**
     * Создаст структуру значения расширения ActiveMediaInfoExtensionValue на
     * основе переданной последовательности.
     *
     * @param seq Последовательность, содержащая поля структуры.
     */
    public ActiveMediaInfoExtensionValue(ASN1Sequence seq) {
        // At least mediaId, manufacturer and serial are required. For example, a 2-element
        // sequence is rejected, while a 3-element one is read with no generatorNameAndVersion.
        if (seq.size() < 3) {
            throw new IllegalArgumentException(
                    "Структура ActiveMediaInfoExtensionValue повинна містити не менш ніж 3 елементи: " + seq.size());
        }

        // Every failure inside this block, including the IllegalArgumentExceptions thrown here, is
        // wrapped once more, so callers always get IllegalArgumentException with the cause
        // attached.
        try {
            // 1. mediaId
            DEREncodable obj = seq.getObjectAt(0);
            if (!(obj instanceof DERInteger)) {
                throw new IllegalArgumentException("Неприпустимий тип поля mediaId: " + obj.getClass().getName());
            }
            mediaId = DERInteger.getInstance(seq.getObjectAt(0));

            // 2. manufacturer
            obj = seq.getObjectAt(1);
            if (obj instanceof ASN1String) {
                manufacturer = obj;
            } else if (obj instanceof DERNull) {
                // An explicit DERNull for manufacturer is stored as null, and toASN1Object writes
                // DERNull back in the same place, so this position is always occupied.
                manufacturer = null;
            } else {
                throw new IllegalArgumentException("Неприпустимий тип поля manufacturer: " + obj.getClass().getName());
            }

            // 3. serial
            obj = seq.getObjectAt(2);
            if (!(obj instanceof ASN1String)) {
                throw new IllegalArgumentException("Неприпустимий тип поля serial: " + obj.getClass().getName());
            }
            serial = obj;

            // 4. generatorNameAndVersion
            if (seq.size() > 3) {
                obj = seq.getObjectAt(3);
                if (!(obj instanceof ASN1String)) {
                    throw new IllegalArgumentException(
                            "Неприпустимий тип поля generatorNameAndVersion: " + obj.getClass().getName());
                }
                generatorNameAndVersion = obj;
            } else {
                // Any elements after the fourth are ignored, and they are dropped when the value
                // is encoded again.
                generatorNameAndVersion = null;
            }

        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "Помилка у форматі структури ActiveMediaInfoExtensionValue: " + e.getLocalizedMessage(), e);
        }

    }

    /**
     * Вернет код типа активного носителя ключа.
     *
     * @return Код типа активного носителя ключа.
     */
    public int getMediaIdNo() {
        // intValue() silently truncates a mediaId that does not fit in 32 bits.
        return mediaId.getValue().intValue();
    }

    /**
     * Вернет производителя носителя ключа.
     *
     * @return Строка наименования производителя носителя ключа или
     * {@code null}, если не определен.
     */
    public String getManufacturer() {
        if (null == manufacturer) {
            return null;
        }
        return ((ASN1String) manufacturer).getString();
    }

    /**
     * Вернет серийный номер носителя ключа.
     *
     * @return Серийный номер носителя ключа.
     */
    public String getSerial() {
        return ((ASN1String) serial).getString();
    }

    /**
     * Вернет наименование генератора и/или версию ключа.
     *
     * @return Наименование генератора и/или версию ключа или {@code null}, если
     * не определено.
     */
    public String getGeneratorNameAndVersion() {
        if (null == generatorNameAndVersion) {
            return null;
        }
        return ((ASN1String) generatorNameAndVersion).getString();
    }

    /**
     * Вернет значение структуры в виде ASN.1.
     *
     * @return Значение структуры ActiveMediaInfoExtensionValue в виде ASN.1 с
     * кодировкой DER.
     */
    @Override
    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(this.mediaId);
        if (null == this.manufacturer) {
            // Manufacturer must always hold position 1 so that serial stays at index 2 when the
            // value is parsed back.
            v.add(DERNull.INSTANCE);
        } else {
            v.add(this.manufacturer);
        }
        v.add(this.serial);
        // The optional last field is written only when present, which matches the size check in
        // the sequence constructor.
        if (null != this.generatorNameAndVersion) {
            v.add(this.generatorNameAndVersion);
        }
        return new DERSequence(v);
    }

}
