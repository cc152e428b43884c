package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.utils.X509CertHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERGeneralizedTime;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERTaggedObject;

/**
 * Клас, що представляє значення поля Validity сертифіката.<br/>
 * Обидва поля notBefore і notAfter опціональні, але хоч одне з них повинно бути задано.
 */
public class Validity extends ASN1Encodable {

    /**
     * Дата/час початку дії об'єкта, котрому присвоєне значення Validity
     */
    private final DERGeneralizedTime notBefore;

    /**
     * Дата/час кінця дії об'єкта, котрому присвоєне значення Validity
     */
    private final DERGeneralizedTime notAfter;

    /**
     * Кешоване значення поля notBefore
     */
    private final Date cachedNotBefore;

    /**
     * Кешоване значення поля notAfter
     */
    private final Date cachedNotAfter;

    /**
     * Статичний формат короткого представлення інфо про сертифікат
     */
    private final static DateFormat dfShortLong = DateFormat.getDateTimeInstance(
            DateFormat.SHORT, DateFormat.LONG);

    /**
     * Конструктор. Дати зберігаються як ASN1 GeneralizedTime
     *
     * @param notBefore дата/час початку дії сертифікату
     * @param notAfter  дата/час кінця дії сертифікату
     */
    public Validity(Date notBefore, Date notAfter) {
        // At least one bound must be given; a Validity with neither bound is rejected here and
        // also when it is parsed from a SEQUENCE.
        if (null == notBefore && null == notAfter)
            throw new IllegalArgumentException("notBefore та notAfter вказані як null.");
        try {
            // Each cached Date is read back from the encoded GeneralizedTime rather than taken
            // from the argument, so the getters, equals and hashCode see the same value that
            // toASN1Object writes.
            if (null != notBefore) {
                this.notBefore = new DERGeneralizedTime(notBefore);
                cachedNotBefore = this.notBefore.getDate();
            } else {
                this.notBefore = null;
                cachedNotBefore = null;
            }
            if (null != notAfter) {
                this.notAfter = new DERGeneralizedTime(notAfter);
                cachedNotAfter = this.notAfter.getDate();
            } else {
                this.notAfter = null;
                cachedNotAfter = null;
            }
        } catch (ParseException e) {
            // A date that cannot be read back from GeneralizedTime is reported as
            // IllegalArgumentException, like every other bad input here.
            throw new IllegalArgumentException("Помилка у даті: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Конструктор
     *
     * @param seq SEQUENCE для розбору
     */
    public Validity(ASN1Sequence seq) {
        // Only one or two elements are allowed, e.g. just [1] for an open start, or [0] and [1].
        if (seq.size() < 1 || seq.size() > 2)
            throw new IllegalArgumentException("Помилка у форматі Validity: неприпустима довжина SEQUENCE: " + seq.size());
        try {
            DERGeneralizedTime notBefore = null;
            DERGeneralizedTime notAfter = null;
            for (Enumeration<?> en = seq.getObjects(); en.hasMoreElements(); ) {
                DEREncodable der = (DEREncodable) en.nextElement();
                if (!(der instanceof DERTaggedObject)) {
                    throw new IllegalArgumentException(
                            "Помилка у форматі Validity: " + der.getClass().getName());
                }
                DERTaggedObject derTagged = (DERTaggedObject)der;
                int tagNo = derTagged.getTagNo();
                // Only tags 0 (notBefore) and 1 (notAfter) are accepted. If a tag repeats, the
                // later element overwrites the earlier one.
                if (tagNo < 0 || tagNo > 1) {
                    throw new IllegalArgumentException("Помилка у форматі Validity: tagNo=" + tagNo);
                }
                DERGeneralizedTime time = DERGeneralizedTime.getInstance(derTagged, false);
                if (0 == tagNo) {
                    // [0] - notBefore
                    notBefore = time;
                } else {
                    // [1] - notAfter
                    notAfter = time;
                }
            }
            if (null == notBefore && null == notAfter)
                throw new IllegalArgumentException("Помилка у форматі Validity: відсутні поля notBefore та notAfter.");
            this.notBefore = notBefore;
            this.notAfter = notAfter;
            if (null != this.notBefore) {
                cachedNotBefore = this.notBefore.getDate();
            } else {
                cachedNotBefore = null;
            }
            if (null != this.notAfter) {
                cachedNotAfter = this.notAfter.getDate();
            } else {
                cachedNotAfter = null;
            }
        } catch (IllegalArgumentException | ClassCastException | ParseException e) {
            // Errors raised above, bad casts and unreadable times all reach the caller as
            // IllegalArgumentException with the Validity format prefix.
            throw new IllegalArgumentException("Помилка у форматі Validity: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Повертає нижню межу дії об'єкта (поле notBefore)
     *
     * @return значення
     */
    public Date getNotBefore() {
        return cachedNotBefore;
    }

    /**
     * Повертає верхню межу дії об'єкта (поле notAfter)
     *
     * @return значення
     */
    public Date getNotAfter() {
        return cachedNotAfter;
    }

    /**
     * Валідація об'єкта станом на дату when
     * <ul><li>Якщо Validity.notBefore вказана, то when >= notBefore</li>
     * <li>Якщо Validity.notAfter вказана, то when <= notAfter</li></ul>
     *
     * @param when дата для перевірки дії
     * @return true, якщо сертифікат дійсний
     */
    public boolean isValid(Date when) {
        // Both bounds are inclusive: a moment equal to notBefore or notAfter counts as valid. A
        // null argument throws NullPointerException, because at least one bound is always set.
        if (null != cachedNotBefore && when.before(cachedNotBefore))
            return false;
        if (null != cachedNotAfter && when.after(cachedNotAfter))
            return false;
        return true;
    }

    /**
     * Валідація об'єкта станом на поточну дату
     *
     * @return true, якщо об'єкт дійсний
     */
    public boolean isValid() {
        // Checks against the system clock at the time of the call.
        return isValid(new Date());
    }

    @Override
    public DERObject toASN1Object() {
        // Present bounds are written in order, [0] then [1], and an absent bound is left out.
        ASN1EncodableVector av = new ASN1EncodableVector();
        if (null != notBefore)
            av.add(new DERTaggedObject(true, 0, notBefore));
        if (null != notAfter)
            av.add(new DERTaggedObject(true, 1, notAfter));
        return new DERSequence(av);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Only one instance of DateFormat per entire process
        synchronized (dfShortLong) {
            sb.append("{з ");
            if (null != notBefore) {
                sb.append(X509CertHelper.getCertDateText(cachedNotBefore));
            } else
                sb.append("n/a");
            sb.append(" до ");
            if (null != notAfter) {
                sb.append(X509CertHelper.getCertDateText(cachedNotAfter));
            } else
                sb.append("n/a");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Фабрика об'єкта
     *
     * @param o об'єкт будь-якого з типів:
     *          <ul><li>null</li>
     *          <li>Validity</li>
     *          <li>ASN1Sequence</li>
     *          <li>InputStream</li>
     *          <li>byte array</li>
     *          </ul>
     * @return об'єкт типу Validity, або null, якщо на вході null
     */
    public static Validity getInstance(Object o) {
        // Null gives null, and an existing Validity is returned as the same instance.
        if (null == o || o instanceof Validity) {
            return (Validity) o;
        }

        if (o instanceof ASN1Sequence) {
            ASN1Sequence seq = (ASN1Sequence) o;
            return new Validity(seq);
        }
        if (o instanceof InputStream) {
            // Only the first ASN.1 object is read, and any bytes after it are ignored. Closing ais
            // also closes the stream that was passed in.
            try (ASN1InputStream ais = new ASN1InputStream((InputStream) o)) {
                DERObject der = ais.readObject();
                if (null == der) {
                    throw new IllegalArgumentException("Помилка у форматі Validity");
                }
                // The object that was read must be a SEQUENCE; any other type ends in the
                // unsupported-object exception.
                return getInstance(der);
            } catch (IOException e) {
                throw new IllegalArgumentException(
                        "Помилка у форматі Validity: " + e.getLocalizedMessage(), e);
            }
        }
        if (o instanceof byte[]) {
            return getInstance(new ByteArrayInputStream((byte[]) o));
        }
        throw new IllegalArgumentException(
                "Непідтримуваний об'єкт у фабриці: " + o.getClass().getName());
    }

    /**
     * Порівняння на рівність об'єктів цього класу.
     *
     * @param right об'єкт для порівняння
     * @return true, якщо об'єкт об'єднано типом і полями з правим опрератором
     */
    @Override
    public boolean equals(Object right) {
        // Only the exact same class matches. A bound present on one side and absent on the other
        // makes the objects unequal.
        if (null == right || right.getClass() != getClass()) {
            return false;
        }
        Validity o = (Validity) right;
        if (null != notBefore) {
            if (null != o.notBefore) {
                if (!cachedNotBefore.equals(o.cachedNotBefore))
                    return false;
            } else
                return false;
        } else if (null != o.notBefore)
            return false;
        if (null != notAfter) {
            if (null != o.notAfter) {
                if (!cachedNotAfter.equals(o.cachedNotAfter))
                    return false;
            } else
                return false;
        } else if (null != o.notAfter)
            return false;
        return true;
    }

    /**
     * Хеш код об'єкта Validity
     *
     * @return значення хеш коду
     */
    @Override
    public int hashCode() {
        // This hash agrees with equals. With only notBefore set, the hash is that Date's hash h;
        // with only notAfter set, it is 31*0 + h = h. So (d, null) and (null, d) share a hash but
        // are not equal.
        int hash = 0;
        if (null != notBefore) {
            hash = cachedNotBefore.hashCode();
        }
        if (null != notAfter) {
            hash = 31 * hash + cachedNotAfter.hashCode();
        }
        return hash;
    }
}
