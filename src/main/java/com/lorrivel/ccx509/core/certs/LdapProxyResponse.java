package com.lorrivel.ccx509.core.certs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERString;
import ply.bouncycastle.asn1.DERUTF8String;

/**
 * Клас LdapProxyResponse - відповідь на запит пошуку: список атрибутів або повідомлення про помилку.
 */
public class LdapProxyResponse extends ASN1Encodable
{
    /**
     * Exactly one of error_msg and attributes is in use; succeeded() decides which, based on
     * error_msg alone.
     */
    private String error_msg; // null у разі успіху
    private ArrayList<LdapSearchResultAttribute> attributes; // null у разі помилки

    /**
     * Чи завершився пошук успішно.
     * @return true, якщо повідомлення про помилку відсутнє.
     */
    public boolean succeeded() {
        if (error_msg == null) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Повертає текстове повідомлення про помилку, або null у разі успіху.
     * @return Повідомлення про помилку
     */
    public String get_error_msg() {
        return error_msg;
    }

    public LdapSearchResultAttribute[] get_attributes() {
        // On an error response attributes is null and this throws NullPointerException; check
        // succeeded() first.
        LdapSearchResultAttribute[] attrs = new LdapSearchResultAttribute[attributes.size()];
        return attributes.toArray(attrs);
    }

    /**
     * Фабричний метод для створення LdapProxyResponse з об'єкта ASN1Sequence.
     * @param o Об'єкт, що є результатом десеріалізації або об'єкт, який є екземпляром
     *          класу LdapProxyResponse.
     * @return Створений екземпляр класу LdapProxyResponse, або null, якщо аргумент - null.
     * @throws IllegalArgumentException Результат десеріалізації не є коректним представленням об'єкта ASN1Sequence
     *                                  або клас аргументу не підтримується.
     */
    public static LdapProxyResponse getInstance(Object o) {
        // перевіримо на null
        if (o == null) {
            return null;
        }

        // відразу тест на наш клас
        if (o instanceof LdapProxyResponse) {
            return (LdapProxyResponse)o;
        }

        // створюємо з ASN1Sequence
        if (o instanceof ASN1Sequence) {
            return new LdapProxyResponse((ASN1Sequence)o);
        }

        // серіалізоване подання: створюємо з результату десеріалізації
        if (o instanceof byte[]) {
            try {
                ASN1InputStream ais = new ASN1InputStream((byte[]) o);
                try {
                    DERObject obj = ais.readObject();
                    if (null == obj) {
                        // These IllegalArgumentExceptions pass through the IOException handler
                        // unchanged; the finally block still closes the stream.
                        throw new IllegalArgumentException("LdapProxyResponse: неприпустимий формат відповіді.");
                    }
                    if (!(obj instanceof ASN1Sequence)) {
                        throw new IllegalArgumentException("LdapProxyResponse: неприпустимий тип об'єкту у відповіді: " +
                                obj.getClass().getName());
                    }
                    ASN1Sequence seq = (ASN1Sequence)obj;
                    return new LdapProxyResponse(seq);
                }
                finally {
                    ais.close();
                }
            } catch (IOException e) {
                throw new IllegalArgumentException("LdapProxyResponse: неприпустимий формат: " + e.getMessage());
            }
        }

        // хз-що
        throw new IllegalArgumentException("LdapProxyResponse: неприпустимий об'єкт у фабриці: " + o.getClass().getName());
    }


    /**
     * Конструювання успішної відповіді з порожнім списком атрибутів.
     */
    public LdapProxyResponse() {
        error_msg = null;
        attributes = new ArrayList<LdapSearchResultAttribute>();
    }

    /**
     * Конструювання відповіді з помилкою.
     * @param error_msg Повідомлення про помилку.
     */
    public LdapProxyResponse(String error_msg) {
        // A null message here makes succeeded() true while attributes is null, so add() and
        // get_attributes() would then fail.
        this.error_msg = error_msg;
        this.attributes = null;
    }


    /**
     * Перекладаємо об'єкт ASN1Sequence в об'єкт LdapProxyResponse.
     */
    public LdapProxyResponse(ASN1Sequence seq) {
        attributes = new ArrayList<LdapSearchResultAttribute>();

        if (seq.size() < 1) {
            throw new IllegalArgumentException("LdapProxyResponse: неприпустимий розмір SEQUENCE: " + seq.size());
        }

        DEREncodable obj = seq.getObjectAt(0);
        // The first element's type selects the variant: a string means error, a SEQUENCE means
        // attribute list; elements after the first are ignored.
        if (obj instanceof DERString) {
            // помилкова відповідь, текстове повідомлення
            DERString str = (DERString) obj;
            this.error_msg = str.getString();
            this.attributes = null;
            return;
        }

        if (obj instanceof ASN1Sequence) {
            ASN1Sequence seq_attributes = (ASN1Sequence)obj;
            Enumeration en = seq_attributes.getObjects();
            while(en.hasMoreElements()) {
                Object element = en.nextElement();
                // A null element from the enumeration would add null to the list, since
                // getInstance returns null for null.
                LdapSearchResultAttribute attr = LdapSearchResultAttribute.getInstance(element);
                add(attr);
            }
        }
        else {
            throw new IllegalArgumentException("LdapProxyResponse: неприпустимий тип об'єкту у відповіді: " + obj.getClass().getName());
        }
    }

    /**
     * Записати вказаний атрибут в список атрибутів
     * @param attribute Атрибут результату пошуку.
     */
    public void add(LdapSearchResultAttribute attribute) {
        // Adding to an error response is refused, keeping the error and attribute-list states
        // exclusive.
        if (!succeeded()) {
            throw new IllegalStateException(
                    "Спроба додати атрибут у той час як пошук позначено як завершений із помилкою");
        }
        this.attributes.add(attribute);
    }

    @Override
    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();

        if (succeeded()) {
            // створюємо SEQUENCE з атрибутів
            ASN1EncodableVector v_attributes = new ASN1EncodableVector();
            Iterator<LdapSearchResultAttribute> en = attributes.iterator();
            while (en.hasNext()) {
                v_attributes.add(en.next());
            }
            DERSequence seq_attributes = new DERSequence(v_attributes);
            v.add(seq_attributes);
        }
        else {
            // повідомлення про помилку
            v.add(new DERUTF8String(error_msg));
        }

        DERSequence seq = new DERSequence(v);
        return seq;
    }
}
