/*
 * Describes one certificate extension that is filled from configuration: the property key, the
 * OID, the critical flag, whether the key is required, and how its text is converted.
 * add_extension looks up the key in the properties, turns the text into a DER object according to
 * format, and adds it to the generator under the OID with the critical flag.
 */
package com.lorrivel.ccx509.core.certs;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509ConfigException;

import java.util.Properties;

import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERUTF8String;
import ply.bouncycastle.asn1.x509.X509ExtensionsGenerator;

/**
 * Шаблон розширення для сертифіката.
 */

public class X509ExtensionTemplate {
    
    public enum X509ExtensionTemplateValueFormat {
        STRING,
        NUMBER,
        OCTETS
    };

    public String template_name;
    public DERObjectIdentifier oid;
    public boolean x509_critical;
    public boolean must_present;
    public X509ExtensionTemplateValueFormat format;

    public X509ExtensionTemplate(String template_name, DERObjectIdentifier oid, 
            boolean x509_critical, 
            boolean must_present, 
            X509ExtensionTemplateValueFormat format) {
        this.template_name = template_name;
        this.oid = oid;
        this.x509_critical = x509_critical;
        this.must_present = must_present;
        this.format = format;
    }

    public void add_extension(Properties cfg, X509ExtensionsGenerator gen) throws CCX509ConfigException {

        String value = cfg.getProperty(template_name);

        // An absent key throws a config exception when must_present is set; otherwise nothing is
        // added to the generator.
        if (value == null) {
            if (must_present) {
                throw new CCX509ConfigException("Відсутній необхідний параметр '" + template_name + "'");
            }

            return;
        }

        switch (this.format) {
            case STRING: { // utf8_string
                DERObject obj = new DERUTF8String(value);
                gen.addExtension(this.oid, this.x509_critical, obj);
                break;
            }
            case NUMBER: { // der_integer
                // The text must be a decimal int, for example "42" becomes DERInteger 42. Text
                // such as "3000000000" or "abc" makes parseInt throw NumberFormatException, which
                // is unchecked and not a CCX509ConfigException.
                int int_value = Integer.parseInt(value);
                DERObject obj = new DERInteger(int_value);
                gen.addExtension(this.oid, this.x509_critical, obj);
                break;
            }
            case OCTETS: { // der_octets
                // The text is treated as hex, and the bytes DSTUUtils.hexToByteArray returns
                // become the contents of the octet string.
                byte bytes [] = DSTUUtils.hexToByteArray(value);
                DERObject obj = new DEROctetString(bytes);
                gen.addExtension(this.oid, this.x509_critical, obj);
                break;
            }
        }
    }
}
