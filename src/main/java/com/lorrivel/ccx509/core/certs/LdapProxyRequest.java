/*
 * Represents an LDAP search request as an ASN.1 value: a filter, a list of attribute names and
 * optional server, base DN and login credentials. Instances come from the field constructor, from
 * a decoded ASN1Sequence, or through getInstance, which also accepts raw DER bytes. toASN1Object
 * writes SEQUENCE { filter, SEQUENCE OF attribute names, optional SEQUENCE of explicitly tagged
 * parameters }, using [0] for the server, [1] for the base DN and [2] for SEQUENCE { login,
 * password }. The ASN1Sequence constructor reads that same layout back by position and tag.
 */
package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.core.utils.DERStringFactory;

import java.io.IOException;
import java.util.Enumeration;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1String;
import ply.bouncycastle.asn1.ASN1TaggedObject;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERString;
import ply.bouncycastle.asn1.DERTaggedObject;

/**
 * Клас LdapProxyRequest - запит на пошук у LDAP.
 *
 */
public class LdapProxyRequest extends ASN1Encodable
{
    /**
     * A null server, base_dn or login means the parameter is absent, and toASN1Object then leaves
     * its tagged element out.
     */
    protected String server;
    protected String base_dn;
    protected String filter;
    /**
     * toASN1Object iterates this array directly, so it is expected to be non-null when encoding.
     */
    protected String[] attributes;
    protected String login;
    protected String password;

    public String get_server() {
        return server;
    }

    public String get_base_dn() {
        return base_dn;
    }

    public String get_filter() {
        return filter;
    }

    public String[] get_attributes() {
        return attributes;
    }

    public String get_login() {
        return login;
    }

    public String get_password() {
        return password;
    }

    // яскраво виражений фабричний метод

    /**
     * Фабричний метод для створення LdapProxyRequest з об'єкта ASN1Sequence.
     * @param o Об'єкт, що є результатом десеріалізації або об'єкт, який є екземпляром
     *          класу LdapProxyRequest.
     * @return Створений екземпляр класу LdapProxyRequest, або null, якщо аргумент - null.
     * @throws IllegalArgumentException Результат десеріалізації не є коректним представленням об'єкта ASN1Sequence
     *                                  або клас аргументу не підтримується.
     */
    public static LdapProxyRequest getInstance(Object o) {
        // перевіримо на null
        if (o == null) {
            // A null input gives null rather than an exception, so callers must check the result.
            return null;
        }

        // відразу тест на наш клас
        if (o instanceof LdapProxyRequest) {
            return (LdapProxyRequest)o;
        }

        // створюємо з ASN1Sequence
        if (o instanceof ASN1Sequence) {
            return new LdapProxyRequest((ASN1Sequence) o);
        }

        // серіалізоване подання: створюємо з результату десеріалізації
        if (o instanceof byte[]) {
            ASN1Sequence seq;
            try {
                // A single readObject call decodes only the first top-level DER object, and any
                // trailing bytes are ignored.
                ASN1InputStream ais = new ASN1InputStream((byte[])o);
                seq = (ASN1Sequence) ais.readObject();
                ais.close();

                // On empty input readObject returns null, so this is turned into the same
                // IllegalArgumentException as malformed bytes.
                if (null == seq) {
                    throw new IOException();
                }
            }
            catch (IOException e) {
                throw new IllegalArgumentException("LdapProxyRequest: неприпустимий формат запиту");
            }
            catch (ClassCastException e) {
                // десеріалізований об'єкт не є ASN1Sequence
                throw new IllegalArgumentException("LdapProxyRequest: неприпустимий формат запиту");
            }
            return new LdapProxyRequest(seq);
        }

        // хз-що
        throw new IllegalArgumentException("Непідтримуваний тип об'єкту у фабриці: " + o.getClass().getName());
    }

    // явний конструктор

    public LdapProxyRequest(String server, String base_dn, String filter, String[] attributes, String login, String password) {
        this.server = server;
        this.base_dn = base_dn;
        this.filter = filter;
        this.attributes = attributes;
        // Login and password start out unset and are filled only by the normalisation below, so a
        // blank login also drops the password.
        this.login = null;
        this.password = null;

        if (login != null) {
            this.login = login.trim();
            // A login made only of whitespace counts as no login; for example, "  " trims to ""
            // and becomes null.
            if (this.login.equals("")) {
                this.login = null;
            }
        }

        // A password is kept only when a login is present, and a null password becomes "", so
        // encoding always has two strings for the [2] sequence.
        if (this.login != null) {
            if (password == null) {
                this.password = "";
            }
            else {
                this.password = password.trim();
            }
        }
    }

    // частина яскраво вираженого конструктора: створення з ASN1Sequence

    public LdapProxyRequest(ASN1Sequence seq) {
        try {
            // The filter and the attribute list are both required, so at least two elements are
            // needed, while the parameter sequence is optional.
            if (seq.size() < 2) {
                throw new IllegalArgumentException("Неприпустима кількість елементів у запиті: " + seq.size());
            }

            int index = 0;
            DEREncodable obj;

            obj = seq.getObjectAt(index++);
            // A non-string element causes a ClassCastException here, which the catch at the end
            // turns into IllegalArgumentException.
            DERString s = (DERString) obj;
            filter = s.getString();

            ASN1Sequence attrs_seq = (ASN1Sequence)seq.getObjectAt(index++);
            // The array length is fixed from the sequence size, and each element must be a
            // DERString or the cast fails.
            attributes = new String[attrs_seq.size()];
            Enumeration en = attrs_seq.getObjects();
            int i = 0;
            while (en.hasMoreElements()) {
                s = (DERString) en.nextElement();
                attributes[i++] = s.getString();
            }

            // Only a third element is read as parameters, and any further elements of the outer
            // sequence are ignored.
            if (index < seq.size()) {
                // є ще параметри
                ASN1Sequence seq_params = (ASN1Sequence)seq.getObjectAt(index++);
                for (int seq_params_index = 0; seq_params_index < seq_params.size(); ++seq_params_index) {
                    ASN1TaggedObject tagged = DERTaggedObject.getInstance(seq_params.getObjectAt(seq_params_index));
                    // getObject returns the inner value of an explicit tag, which matches the
                    // explicit tagging used in toASN1Object.
                    DERObject tagged_obj = tagged.getObject();
                    int tag_id = tagged.getTagNo();
                    switch (tag_id) {
                        // сервер
                        case 0:
                            server = ((ASN1String) tagged_obj).getString().trim();
                            // A blank server string is treated as absent, the same as when tag 0
                            // is missing.
                            if (server.equals("")) {
                                server = null;
                            }
                            break;
                        // базовий dn
                        case 1:
                            base_dn = ((ASN1String) tagged_obj).getString().trim();
                            if (base_dn.equals("")) {
                                base_dn = null;
                            }
                            break;
                        // параметри авторизації
                        case 2:
                            ASN1Sequence seq_login = (ASN1Sequence) tagged_obj;
                            // Exactly two strings are required, login first and then password.
                            // Unlike the field constructor, they are stored without trimming.
                            if (seq_login.size() != 2) {
                                throw new IllegalArgumentException("Неприпустимий формат параметрі автентифікаціі");
                            }
                            login = ((ASN1String)seq_login.getObjectAt(0)).getString();
                            password = ((ASN1String)seq_login.getObjectAt(1)).getString();
                            break;
                        // Unknown tag numbers are skipped silently, so parameters with other tags
                        // do not cause a failure.
                        default:
                    }
                }
            }
        }
        catch(ClassCastException e) {
            // Any wrong element type anywhere in the structure is reported as a single format
            // error, with the cast failure attached as the cause.
            throw new IllegalArgumentException("Неприпустимий формат запиту.", e);
        }
    }

    // контракт ASN1 - серіалізуємо

    @Override
    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();

        // FILTER, обов'язковий
        v.add(DERStringFactory.getInstance(filter));

        // ATTRIBUTES, обов'язковий
        ASN1EncodableVector v_attrs = new ASN1EncodableVector();
        for (int i = 0; i < attributes.length; ++i) {
            v_attrs.add(DERStringFactory.getInstance(attributes[i]));
        }
        v.add(new DERSequence(v_attrs));

        // PARAMETERS, необов'язкові
        if (server != null || base_dn != null || login != null) {
            ASN1EncodableVector v_params = new ASN1EncodableVector();

            if (server != null) {
                // SERVER
                DERTaggedObject tagged = new DERTaggedObject(true, 0, DERStringFactory.getInstance(server));
                v_params.add(tagged);
            }

            if (base_dn != null) {
                // BASE_DN
                v_params.add(new DERTaggedObject(true, 1, DERStringFactory.getInstance(base_dn)));
            }

            if (login != null) {
                // AUTHENTICATION
                ASN1EncodableVector login_params = new ASN1EncodableVector();
                // Substituting "" keeps the [2] sequence at exactly two elements, which the
                // decoder requires.
                String password = this.password==null ? "" : this.password;
                login_params.add(DERStringFactory.getInstance(login));
                login_params.add(DERStringFactory.getInstance(password));
                DERTaggedObject tagged = new DERTaggedObject(true, 2, new DERSequence(login_params));
                v_params.add(tagged);
            }

            v.add(new DERSequence(v_params));
        }

        // The element order here (filter, attributes, parameters) must match the positional reads
        // in the ASN1Sequence constructor.
        DERSequence seq = new DERSequence(v);
        return seq;
    }

}
