package com.lorrivel.ccx509.core.certs;

import com.lorrivel.DSTU4145Core.DSTUUtils;

import java.io.IOException;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERString;
import ply.bouncycastle.asn1.DERUTF8String;

public class LdapSearchResultAttribute extends ASN1Encodable
{
    private final String id;
    /**
     * Holds either a byte[] or a String; the constructors accept only these, and the accessors
     * reject anything else.
     */
    private final Object objValue;

    /**
     * Повертає ідентифікатор атрибуту.
     * @return Рядковий ідентифікатор атрибуту.
     */
    public String getId() {
        return id;
    }

    /**
     * Повертає значення у вигляді байтового буфера.
     * @return Значення атрибуту, серіалізоване у вигляді байтів.
     * @throws IllegalStateException Тип збереженого значення не підтримується.
     */
    public byte[] getValue() throws IllegalStateException {
        if(objValue instanceof byte[]) {
            return((byte[])objValue);
        }
        else if (objValue instanceof String) {
            // String.getBytes() uses the platform default charset, so the bytes may differ from
            // the UTF-8 form written by toASN1Object.
            return(((String)objValue).getBytes());
        }
        else {
            throw new IllegalStateException("Unexpected value type: " + objValue.getClass().getName());
        }
    }

    /**
     * Повертає значення у вигляді стрічки.
     * Значення, збережені як byte[], не підтримуються.
     * @return Значення атрибуту у вигляді стрічки.
     * @throws IllegalStateException Збережене значення не є стрічкою.
     */
    public String getStringValue() throws IllegalStateException {
        // Values built from byte[] or decoded from an OCTET STRING are not converted to text here.
        if(objValue instanceof String) {
            return((String)objValue);
        }
        else {
            throw new IllegalStateException("Unsupported value type (string expected): " + objValue.getClass().getName());
        }
    }

    /**
     * Повертаємо значення у вихідному об'єктному вигляді для подальшого ручного кастування.
     * @return Значення.
     */
    public Object getRawValue () {
        return objValue;
    }

    // фабрика

    /**
     * Створення завдяки об'єкту.
     * @param o Об'єкт, що є результатом десеріалізації або об'єкт, який є екземпляром
     *          класу LdapSearchResultAttribute.
     * @return Створений екземпляр класу LdapSearchResultAttribute, або null, якщо аргумент - null.
     * @throws IllegalArgumentException Результат десеріалізації не є коректним представленням об'єкта ASN1Sequence
     *                                  або клас аргументу не підтримується.
     */
    public static LdapSearchResultAttribute getInstance(Object o) {
        // перевіримо на null
        if (o == null) {
            return null;
        }

        // відразу тест на наш клас
        if (o instanceof LdapSearchResultAttribute) {
            return (LdapSearchResultAttribute)o;
        }

        // створюємо з ASN1Sequence
        if (o instanceof ASN1Sequence) {
            ASN1Sequence seq = (ASN1Sequence)o;

            // An attribute is exactly two elements: a string id, then either a string or an OCTET
            // STRING value.
            if (seq.size() != 2) {
                throw  new IllegalArgumentException("LdapSearchResultAttribute: неприпустима довжина SEQUENCE: " + seq.size());
            }

            try {
                DERString      str_id = (DERString)       seq.getObjectAt(0);
                DEREncodable   value = seq.getObjectAt(1);
                // рядкове значення серіалізується як DERUTF8String
                if (value instanceof DERString) {
                    return new LdapSearchResultAttribute(str_id.getString(), ((DERString) value).getString());
                }
                DEROctetString ostr_value = (DEROctetString)   value;
                return new LdapSearchResultAttribute(str_id.getString(), ostr_value.getOctets());
            }
            catch (ClassCastException e) {
                throw new IllegalArgumentException("LdapSearchResultAttribute: неприпустимий формат даних");
            }
        }

        // серіалізоване подання: створюємо з результату десеріалізації
        if (o instanceof byte[]) {
            byte[] bytes = (byte[])o;
            ASN1InputStream ais;
            try {
                ais = new ASN1InputStream(bytes);
                DERObject obj = ais.readObject();
                ais.close();

                // Empty input yields null from readObject and is reported as a format error like
                // unreadable bytes.
                if (null == obj) {
                    throw new IOException();
                }

                // Decoding recurses into the ASN1Sequence branch; a decoded non-sequence object
                // reaches the final unsupported-type error.
                return getInstance(obj);
            }
            catch (IOException e) {
                throw new IllegalArgumentException("LdapSearchResultAttribute: неприпустимий формат даних.");
            }
        }

        // хз-що
        throw new IllegalArgumentException("LdapSearchResultAttribute: невідомий об'єкт у фабриці: " + o.getClass().getName());
    }

    /**
     * Створення завдяки байтовому буферу.
     * @param id Рядковий ідентифікатор атрибуту.
     * @param value Значення атрибуту, серіалізоване у вигляді байтів.
     */
    public LdapSearchResultAttribute(String id, byte[] value) {
        this.id = id;
        objValue = value;
    }

    /**
     * Створення завдяки рядку.
     * @param id Рядковий ідентифікатор атрибуту.
     * @param value Значення атрибуту.
     */
    public LdapSearchResultAttribute(String id, String value) {
        this.id = id;
        this.objValue = value;
    }

    // контракт ASN1

    @Override
    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERUTF8String(id));
        if (objValue instanceof String) {
            v.add(new DERUTF8String((String)objValue));
        }
        else {
            // Non-string values go through getValue, so a null value fails here with
            // NullPointerException.
            v.add(new DEROctetString(getValue()));
        }

        return new DERSequence(v);
    }


    @Override
    public String toString() {
        String s;
        if (objValue instanceof String) {
            s = String.format("{id=%s, value='%s'}", id, (String)objValue);
        }
        else {
            byte[] bytes = getValue();
            // Byte values are shown as length plus hex, e.g. three bytes print as value(3)=
            // followed by six hex digits.
            s = String.format("{id=%s, value(%d)=%s}", id, bytes.length, DSTUUtils.toHex(bytes));
        }

        return s;
    }
}
