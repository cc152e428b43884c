/*
 * Renders a DSTU certificate wrapper as one HTML page, mostly as a two-column table of labels and
 * values. toHTML drives the flow: inline CSS, subject and issuer name rows from nameToHtml, serial
 * numbers and validity dates, then the public key through dump_SubjectPKI,
 * dump_AlgorithmIdentifier and dump_AlgorithmParams, then extensions through dump_X509Extensions,
 * and last the signature algorithm and bytes. dump_X509Extensions picks a renderer per extension
 * OID, and several of those return nested tables or bare rows that the caller places inside a
 * cell. Three static label tables are filled once in the static initializer and read by the
 * renderers. Byte arrays become spaced upper-case hex through format_serial and dump_bytes, and
 * several text values pass through escapeHtml first.
 */
package com.lorrivel.ccx509.core.certs;

import com.lorrivel.DSTU4145Core.DSTUDHDomainParams;
import com.lorrivel.DSTU4145Core.DSTUDomainParams;
import com.lorrivel.DSTU4145Core.DSTUField;
import com.lorrivel.DSTU4145Core.DSTUPoint;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.core.certs.qc.QcStatement;
import com.lorrivel.ccx509.core.certs.qc.QcStatementsImpl;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.pkix.ActiveMediaInfoExtensionValue;
import com.lorrivel.ccx509.core.utils.Utils;
import com.ixrodor.security.G28147Sblock;
import com.ixrodor.util.PLYUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.text.DateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERString;
import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUCertificate;
import ply.bouncycastle.asn1.dstu.DSTUDHAlgorithmIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.Attribute;
import ply.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import ply.bouncycastle.asn1.x509.BasicConstraints;
import ply.bouncycastle.asn1.x509.CRLDistPoint;
import ply.bouncycastle.asn1.x509.DistributionPoint;
import ply.bouncycastle.asn1.x509.DistributionPointName;
import ply.bouncycastle.asn1.x509.ExtendedKeyUsage;
import ply.bouncycastle.asn1.x509.GeneralName;
import ply.bouncycastle.asn1.x509.GeneralNames;
import ply.bouncycastle.asn1.x509.KeyPurposeId;
import ply.bouncycastle.asn1.x509.KeyUsage;
import ply.bouncycastle.asn1.x509.PolicyInformation;
import ply.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;
import ply.bouncycastle.asn1.x509.X509Name;
import ply.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;

import ua.lorrivel.scm.ScmMediaType;

/**
 * Certificate to HTML formatter
 */
public class CertificateHTMLFormatter {
	/**
	 * Inline stylesheet that toHTML puts into every page; the cell classes "value" and "fixed"
	 * match the class attributes written by the render methods, and "fixed" gives hex dumps a
	 * monospace font.
	 */
	protected static final String css =
		"<!-- CSS Stylesheet -->" +
		"<style type=\"text/css\">" +
		"table.data {"+
		"border:1px solid #c3c3c3;"+
		"border-collapse:collapse;"+
		"}"+
		"table.data th{"+
		"border:1px solid #c3c3c3;"+
		"padding:3px;"+
		"vertical-align:center;"+
		"}"+
		"table.data td{ "+
		"border:1px solid #c3c3c3;"+
		"padding:3px;"+
		"vertical-align:center;"+
		"}"+
		"table.data td.value{"+
		"border:1px solid #c3c3c3;"+
		"padding:3px;"+
		"vertical-align:center;"+
		"}"+
		"table.data td.fixed{"+
		"font-size: 90%;"+
		"font-family:\"Lucida Console\", \"Courier New\";"+
		"border:1px solid #c3c3c3;"+
		"padding:3px;"+
		"vertical-align:center;"+
		"}"+
		"h1 { font-size:140%;text-align:center;}"+
		"</style>";
	/**
	 * Labels for distinguished-name attribute OIDs, read by nameToHtml; an OID missing here falls
	 * back to X509Name.OIDLookUp.
	 */
	protected static Hashtable<DERObjectIdentifier, String> name_map;
	/**
	 * Extended key usage purpose OIDs mapped to labels, read in the extendedKeyUsage branch of
	 * dump_X509Extensions. The wildcard type lets outside code call get, but the compiler rejects
	 * put of any non-null value through this field.
	 */
	public static final HashMap<? extends DERObjectIdentifier, String> ext_keyusage_map;
	/**
	 * Labels for subject directory attribute types, used by dump_SubjectDirectoryAttributes for
	 * every attribute except extUserID, which has its own branch there.
	 */
	static Hashtable<ASN1ObjectIdentifier, String> subjectDirAttributesToString;
	
	static {
		// Hashtable rejects null keys and values, so a null OID constant here would throw inside
		// the static initializer and the class would fail to load.
		name_map = new Hashtable<DERObjectIdentifier, String>();
		
		name_map.put(X509Name.CN, "Повне ім'я");
		name_map.put(X509Name.GIVENNAME, "Ім'я та по батькові");
		name_map.put(X509Name.SURNAME, "Прізвище");
		name_map.put(X509Name.O, "Організація");
		name_map.put(X509Name.OU, "Підрозділ");
		name_map.put(X509Name.ST, "Адреса");
		name_map.put(X509Name.L, "Місто");
		name_map.put(X509Name.ST, "Область");
		name_map.put(X509Name.C, "Країна");
		name_map.put(X509Name.STREET, "Вулиця");
		name_map.put(X509Name.SERIALNUMBER, "Серійний номер");
		
		// Filled as a concrete HashMap because the wildcard-typed field it is published through
		// does not accept put.
		HashMap<DERObjectIdentifier, String> map = new HashMap<DERObjectIdentifier, String>();
		
		// common         
		map.put(KeyPurposeId.id_kp_serverAuth, 			"автентифікація сервера");
		map.put(KeyPurposeId.id_kp_clientAuth, 			"автентифікація клієнта");
		map.put(KeyPurposeId.id_kp_codeSigning, 		"цифровий підпис виконуваного коду");
		map.put(KeyPurposeId.id_kp_emailProtection, 	"захист электронної пошти");
		map.put(KeyPurposeId.id_kp_ipsecEndSystem, 		"id_kp_ipsecEndSystem");
		map.put(KeyPurposeId.id_kp_ipsecTunnel, 		"id_kp_ipsecUser");
		map.put(KeyPurposeId.id_kp_timeStamping, 		"вироблення позначок часу");
		map.put(KeyPurposeId.id_kp_OCSPSigning, 		"вироблення відповідей OCSP");
		
		// ДСТУ PKI         
		map.put( DSTUObjectIdentifiers.UAExtKeyUsage_Stamp, "цифрова печатка" );
		map.put( DSTUObjectIdentifiers.id_kp_issuerStartCertificates, "видача стартових сертифікатів" );
		map.put( DSTUObjectIdentifiers.id_eku_public_certificate, "публічний сертифікат" );
		
		// IIT extended key usages
		map.putAll(IITExtendedKeyUsage.getOidToStringMap());
		
		// Published only after every entry is added; entries copied in by putAll replace any
		// earlier entry with an equal key.
		ext_keyusage_map = map;

		// Labels are looked up by equals on the attribute type OID taken from each parsed
		// Attribute.
		subjectDirAttributesToString = new Hashtable<ASN1ObjectIdentifier, String>();
		// Зовнішній ідентифікатор
		subjectDirAttributesToString.put(DSTUObjectIdentifiers.extUserID, 		"Зовнішній ідентифікатор");
		subjectDirAttributesToString.put(DSTUObjectIdentifiers.DRFOU_Code,    		"ЄДРФОУ");
		subjectDirAttributesToString.put(DSTUObjectIdentifiers.EDRPOU_Code,   		"ЄДРПОУ");
		subjectDirAttributesToString.put(DSTUObjectIdentifiers.passport,       		"Паспорт");
		// Унікальний номер у державному демографічному реєстрі
		subjectDirAttributesToString.put(DSTUObjectIdentifiers.id_ce_EDDRUN,   		"Унікальний номер у державному демографічному реєстрі");
		// Телефон власника
		subjectDirAttributesToString.put(DSTUObjectIdentifiers.id_at_telephoneNumber,   "Номер телефону власника");
	}
	
	/**
	 * Returns bare table rows with no enclosing table tag, one row per RDN attribute in the name's
	 * own order, so callers must place the result inside a table. A label comes from name_map,
	 * then from X509Name.OIDLookUp; if neither knows the OID the label is null and StringBuffer
	 * writes "null".
	 */
	public static String nameToHtml(X509Name name) {
		StringBuffer b = new StringBuffer();

		// getOIDs and getValues are parallel vectors: the same index in both gives one attribute's
		// type and value.
		Vector<?> oids = name.getOIDs();
		Vector<?> values = name.getValues();
		for(int index = 0; index < oids.size(); index++) {
			DERObjectIdentifier oid = (DERObjectIdentifier) oids.get(index);
			String title = name_map.get(oid);
			b.append("<tr><td>"); 
			if (title == null)
				title = (String) X509Name.OIDLookUp.get(oid);
			b.append(title);
			
			// Values are cast to String, so the name's values must already be strings; the value
			// is escaped, while the label comes from fixed tables and is written as is.
			String value = (String) values.get(index);
			b.append("</td><td class=\"value\">");
			b.append(escapeHtml(value));
			b.append("</td></tr>");
		}
		
		return b.toString();
	}

	public static String getCSS() {
		return css;
	}

	/**
	 * The five characters that are special in HTML text and attribute values are replaced by
	 * entities. For example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. Null is passed straight
	 * back, so the callers' StringBuffer.append then writes the text "null".
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(ch);
			}
		}
		return out.toString();
	}
	
	/**
	 * Formats the whole array; a null array throws NullPointerException on the length read.
	 */
	public static String format_serial(byte[] serial) {
		return format_serial(serial, 0, serial.length);
	}
	
	/**
	 * Writes size bytes starting at offset, each as upper-cased DSTUUtils.toHex text, joined by
	 * single spaces with none before or after. size 0 gives an empty string; offset plus size
	 * beyond the array throws ArrayIndexOutOfBoundsException.
	 */
	public static String format_serial(byte[] serial,int offset, int size) {
		StringBuffer sb = new StringBuffer();
		for(int index = 0; index < size; index++) {
			sb.append(DSTUUtils.toHex(serial[offset + index]).toUpperCase());
			// The separator is skipped after the last byte, so three bytes give three hex groups
			// and exactly two spaces.
			if (index != size-1)
				sb.append(" ");
		}
		return sb.toString();
	}
	
	/**
	 * Builds the full page in one pass: owner name rows, issuer name rows, subject user ID and
	 * certificate serial, validity dates, public key, extensions, then signature algorithm and
	 * signature. Everything after the heading sits in one centered table of class "data".
	 */
	public static String toHTML(CCX509Certificate ci) {
		DSTUCertificate c = ci.getCertificate();
		
		StringBuffer sb = new StringBuffer();
		sb.append("<html><body>");
		sb.append("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>");
		sb.append("</head>\n");
		sb.append(getCSS());
		sb.append("<h1>Информація про сертифікат.</h1>\n");
		sb.append("<table class=\"data\" align=\"center\">");
		sb.append("<tr><td colspan=\"2\"><h3>Власник</h3></td></tr>\n");
		
		//Владелец
		X509Name subject = c.getSubject();
		sb.append(nameToHtml(subject));
		sb.append("<tr><td colspan=\"2\"><h3>Центр сертифікації ключів</h3></td></tr>\n");
		
		//Центр сертификации ключей
		X509Name issuer = c.getIssuer();
		// The issuer rows reuse nameToHtml, so the same label table and fallbacks apply as for the
		// subject.
		sb.append(nameToHtml(issuer));
		sb.append("<tr><td>");
		
		//Данные, содержимые в доп. расширении сертификата
		byte[] bytes = ci.getSubjectUserID();
		
		sb.append("<tr><td>");
		sb.append("Серійний номер власника сертифікату");
		sb.append("</td><td class=\"fixed\">");
		String value;
		// getSubjectUserID may return null; then the cell shows a fixed "absent" text instead of
		// hex.
		if (bytes != null) {
			
			value = format_serial(bytes);
			sb.append(value);
		} else {
			sb.append("Відсутній");
		}
		
		sb.append("</td></tr>");
		// The serial BigInteger is turned into big-endian bytes so it prints most significant byte
		// first, as spaced hex.
		bytes = Utils.BigIntegerToBigBytes(c.getSerialNumber());
		
		sb.append("<tr><td>");
		sb.append("Серійний номер сертифікату");
		sb.append("</td><td class=\"fixed\">");
		value = format_serial(bytes);
		sb.append(value);
		sb.append("</td></tr>");
		sb.append("</td></tr>");
		sb.append("<tr><td>");
		
		// getDateTimeInstance uses the JVM default locale and time zone, so the same certificate
		// prints differently on machines with other settings.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
		sb.append("<tr><td>");
		sb.append("Початок дії");
		sb.append("</td><td class=\"value\">");
		value = df.format(c.getNotBefore());
		sb.append(value);
		sb.append("</td></tr>");
		sb.append("<tr><td>");
		sb.append("Кінець дії");
		sb.append("</td><td class=\"value\">");
		value = df.format(c.getNotAfter());
		sb.append(value);
		sb.append("</td></tr>");
		sb.append("</td></tr>\n");
		// !!! SubjectPublicKeyInfo		
		sb.append("<tr><td colspan=\"2\"><h3>Відкритий ключ ЕЦП</h3></td></tr>\n");
		
		// Отображение содержимого SubjectPublicInfo (см. RFC 5280)
		SubjectPublicKeyInfo pki = c.getTBSCert().getSubjectPublicKeyInfo();
		// The public key section is rows from dump_SubjectPKI, whose parameter cell holds a nested
		// table.
		sb.append(dump_SubjectPKI(pki));
		
		X509Extensions extensions = c.getTBSCert().getExtensions();
		// Writes its own section heading row even when the certificate has no extensions.
		sb.append(dump_X509Extensions(extensions));				
		sb.append("<tr><td colspan=\"2\"><h3>Цифровий підпис</h3></td>\n");
		sb.append("<tr><td>Алгоритм</td><td>");
		

		// The signature algorithm OID is wrapped so it can be used as a key in oid_to_name_map; an
		// unknown OID prints as its dotted form.
		DERObjectIdentifier sigOID = new DERObjectIdentifier( c.getSigAlgOID() );
		String alg_name = DSTUObjectIdentifiers.oid_to_name_map.get(sigOID);
		if (alg_name == null)
			alg_name = sigOID.getId();
		
		sb.append(alg_name);
		sb.append("</td></tr>");
		sb.append("<tr><td>Підпис</td><td class=\"fixed\">");
		// Signature bytes are wrapped at 16 per line by dump_bytes.
		sb.append(dump_bytes(c.getSignature()));
		sb.append("</td></tr>\n");
		sb.append("</table>");
		sb.append("</body></html>");		
		return sb.toString();
	} 
	
	/**
	 * Вывести информацию об открытом ключе в соответствии с ASN.1 конструкцией SubjectPublicKeyInfo
	 */
	public static String dump_SubjectPKI(SubjectPublicKeyInfo pki) {
		// Returns two rows: parameters as a nested table from dump_AlgorithmIdentifier, then the
		// key bytes wrapped at 16 per line.
		StringBuffer sb = new StringBuffer();
	
		sb.append("<tr><td>Параметри</td><td>");
		sb.append(dump_AlgorithmIdentifier(pki.getAlgorithmId()));
		sb.append("</td></tr>");
		
		sb.append("<tr><td>Відкритий ключ</td><td class=\"fixed\">");
		DERBitString bstr = pki.getPublicKeyData();
		// Расшифровываем содержимое BIT STRING
		// При создании сертификата в BitString помещают OCTET STRING (отрытый ключ 
		// бинарно)
		try {
			// The BIT STRING holds a DER-encoded OCTET STRING, not the raw key. That inner object
			// is decoded and only its contents are printed. Any other inner type is reported as
			// a format error.
			DEROctetString ostr = (DEROctetString) DERBitString.fromByteArray(bstr.getBytes());
			sb.append(dump_bytes(ostr.getOctets()));
		} catch (IOException | ClassCastException e) {
			sb.append("неприпустимий формат відкритого ключа");
		}
		
		return sb.toString();
	}

	/**
	 * Convert BigInteger to unsigned byte array
	 * @param big_endian -- TRUE for big-endian byte order, otherwise little-endian
	 * @param bn -- BigInteger value
	 */
	static byte[] BigIntegerToBytes(boolean big_endian, BigInteger bn) {
		// PLYUtils.BigIntegerToBigBytes gives big-endian bytes; for little-endian the array is
		// reversed. If the big-endian form is 01 02, the little-endian result is 02 01.
		byte[] bytes = PLYUtils.BigIntegerToBigBytes(bn);
		if (!big_endian) {
			bytes = DSTUUtils.reverseArray(bytes);	
		}
		
		return bytes;
	}
	
	/**
	 * Provide textual representation of algorithms params according to the type
	 * @param params -- DSTUDomainParams
	 * @param dump_named_curve -- TRUE if named curve dumping mode is activated
	 * @param force_sbox_inclusion -- TRUE if the S-box is dumped even when it is the default one
	 */
	static String dump_AlgorithmParams(DSTUDomainParams params, boolean dump_named_curve, boolean force_sbox_inclusion) {
		// Two modes. With dump_named_curve only one summary row is written, naming the standard,
		// byte order and field degree m; otherwise the field, A, B, base point order and base
		// point get their own rows. In both modes an S-box row ends the output.
		StringBuffer sb = new StringBuffer();

		DSTUField field = 
			params.getField();
		// Named-curve mode skips the coefficients because the curve OID already fixes them.
		if (dump_named_curve) {
			sb.append("<tr><td>Іменована крива</td><td>");
			// DSTUSignParams selects the signature-standard label; any other parameters get the
			// ISO/IEC 15946-3 label.
			if (params instanceof DSTUSignParams)
				sb.append("ДСТУ 4145-2002, ПБ, ");
			else
				sb.append("ДСТУ ISO/IEC 15946-3:2006, ПБ, ");
			sb.append(
					(params.is_big_endian() ? "big" : "little") + "-endian" );
			sb.append(", " + field.getM());
			sb.append("</td></tr>\n");
		} else { 
			sb.append("<tr><td>Поле</td><td>");
			// The field row lists m and k3, adds k2 and k1 only when k1 is positive, and always
			// ends with 1. For m=163, k3=7, k1=0 it reads "163, 7, 1"; for k1=3, k2=6 it reads
			// "163, 7, 6, 3, 1".
			sb.append("" + field.getM() + ", " + field.getK3());
			if (field.getK1() > 0)
				sb.append(", " + field.getK2() + ", " + field.getK1());
			sb.append(", 1");
			sb.append("</td></tr>\n");
			
			sb.append("<tr><td>A</td><td class=\"fixed\">");
			// A, B and the order are printed in the parameters' own byte order, so a little-endian
			// set shows its bytes reversed.
			sb.append(dump_bytes(BigIntegerToBytes(params.is_big_endian(), params.getA())));
			sb.append("</td></tr>\n");
			
			sb.append("<tr><td>B</td><td class=\"fixed\">");
			sb.append(dump_bytes(BigIntegerToBytes(params.is_big_endian(), params.getB())));
			sb.append("</td></tr>\n");
			
			sb.append("<tr><td>Порядок базової точки</td><td class=\"fixed\">");
			sb.append(dump_bytes(BigIntegerToBytes(params.is_big_endian(), params.getBasePointOrder())));
			sb.append("</td></tr>\n");			
			
			// ДСТУ 4145, базовая точка
			byte[] bp = null;
			// For signature parameters the base point is shown as its x coordinate encoded to
			// field degree m; for key agreement parameters getEncodedBP supplies the bytes. In
			// both cases bytes are reversed for little-endian parameter sets.
			if (params instanceof DSTUSignParams) {
				DSTUSignParams sign_params = (DSTUSignParams) params;
				DSTUPoint pt = sign_params.getBasePoint(true);
				if (pt != null)
					bp = pt.getXAsBytes(sign_params.getField().getM());

				if (!params.is_big_endian()) {
					bp = DSTUUtils.reverseArray(bp);
				}
			} else {
				// ДСТУ ISO 15946-3, базовая точка
				DSTUDHDomainParams dh_params = (DSTUDHDomainParams) params;
				bp = dh_params.getEncodedBP(true);
				if (!dh_params.is_big_endian()) {
					bp = DSTUUtils.reverseArray(bp);
				}
			}
			
			// The base point row is left out when no bytes were obtained.
			if (bp != null) {
				sb.append("<tr><td>Базова точка</td><td class=\"fixed\">");

				sb.append(dump_bytes(bp));
				sb.append("</td></tr>\n");
			}
		}

		// DKE
		sb.append("<tr><td>ДКЕ</td><td class=\"fixed\">");
		// Unless the caller forces it, a default S-box prints a placeholder text instead of its
		// bytes; otherwise the compressed form from G28147Sblock.compress is dumped.
		G28147Sblock sblock = params.getSblock();
		if (!force_sbox_inclusion && sblock.is_default()) {
			sb.append("За промовчанням");	
		} else {
			byte[] sbox = sblock.GetSblock();
			sbox = G28147Sblock.compress(sbox);
			sb.append(dump_bytes(sbox));
		}
		sb.append("</td></tr>\n");
		return sb.toString();
	}
	
	public static String dump_AlgorithmIdentifier(AlgorithmIdentifier algId) {
		// Returns a nested table. DSTU 4145 signature OIDs and DSTU key agreement OIDs are decoded
		// into domain parameters and passed to dump_AlgorithmParams; a named-curve OID picks the
		// compact mode. Any other algorithm gets a name row and a raw parameter row.
		StringBuffer sb = new StringBuffer();
		sb.append("<table class=\"data\">\n");
		try {
			if (DSTU4145AlgorithmIdentifier.is_oid_supported(algId.getAlgorithm())) {
				DSTU4145AlgorithmIdentifier dstu_alg = DSTU4145AlgorithmIdentifier.getInstance(algId);
				DSTUSignParams sign_pars = dstu_alg.get_parameters();
				
				DERObjectIdentifier named_curve = dstu_alg.get_name_curve_oid();
				if (named_curve != null) {
					// The forced S-box flag comes from the signature identifier itself.
					sb.append(dump_AlgorithmParams(sign_pars, true, dstu_alg.is_sbox_forced()));
				} else {
					sb.append(dump_AlgorithmParams(sign_pars, false, dstu_alg.is_sbox_forced()));
				}
			} else if (DSTUDHAlgorithmIdentifier.is_oid_supported(algId.getObjectId())) {
				DSTUDHAlgorithmIdentifier dh_alg = DSTUDHAlgorithmIdentifier.getInstance(algId);
				DSTUDHDomainParams dh_params = dh_alg.get_parameters();
				DERObjectIdentifier named_curve = dh_alg.get_named_curve_oid();
				if (named_curve != null) {
					// Key agreement identifiers always pass false, so a default S-box prints as
					// the placeholder.
					sb.append(dump_AlgorithmParams(dh_params, true, false));
				} else {
					sb.append(dump_AlgorithmParams(dh_params, false, false));
				}
			} else {
				sb.append("<tr><td>Алгоритм</td></tr>");
					
				// Получить оид и, если он известен имя и вывести в таблицу
				sb.append("<tr><td>");
				String algName;
				
				try {
					// JCEHelper turns the OID into a key algorithm name; if it throws anything,
					// the dotted OID is printed instead.
					algName = JCEHelper.keyAlgOidToKeyAlgName(algId.getAlgorithm());
				} catch (Exception e) {
					algName = algId.getAlgorithm().getId();
				}
				
				sb.append(algName);
				sb.append("</td></tr>");
					
				sb.append("<tr><td>Параметри</td></tr>");
				
				// Вывод параметров
				sb.append("<tr><td class=\"fixed\">");
				// For any other algorithm, the parameters are printed only when they are a
				// SEQUENCE. When it has a second element, that element must be an OCTET STRING,
				// which is printed as hex. Other parameters or a shorter sequence print "не має".
				Object params = algId.getParameters();
				DERSequence seq = (params instanceof DERSequence) ? (DERSequence) params : null;
				if (seq != null && seq.size() > 1) {
					DEROctetString ostr = (DEROctetString) seq.getObjectAt(1);
					sb.append(DSTUUtils.toHex(ostr.getOctets()));
				} else {
					sb.append("не має");
				}				
				sb.append("</td></tr>");
			}
		} catch (IllegalArgumentException e) {
			sb.append("<br>Неприпустимий формат параметрів: " + escapeHtml(e.getMessage()));
		}
				
		sb.append("</table>");
		return sb.toString();
	}
	
	
	
	/**
	 * Format hexadecimal representation of a byte array (it can be very long)
	 */
	public static String dump_bytes(byte[] bytes) {
		// Prints full 16-byte blocks on separate lines, joined by "<br>" and a newline, then any
		// leftover bytes on one more line. For 40 bytes: num_blocks is 2 and remainder is 8,
		// giving lines of 16, 16 and 8 bytes. An empty array gives an empty string.
		StringBuffer sb = new StringBuffer();
		
		int block_index, remainder, num_blocks;
		
		// each 16-byte block is printed on a separate line
        num_blocks = bytes.length / 16;		
		for(block_index = 0; block_index < num_blocks; block_index++) {
			if (block_index != 0)
				sb.append("<br>\n");
			sb.append(format_serial(bytes, block_index*16, 16));
			sb.append("\n");
		}

		// remainder is the length modulo 16, the bytes not covered by full blocks.
		remainder = bytes.length - num_blocks*16;
		if (remainder > 0) {
			sb.append("<br>\n");
			sb.append(format_serial(bytes, num_blocks*16, remainder));
			sb.append("\n");
		}
		return sb.toString();
	}
	
	
	public static String dump_X509Extensions(X509Extensions extensions) {
		// Writes a heading row, then one row per extension in the order oids() returns: a label
		// cell, prefixed "(!) " when critical, and a value cell. Known OIDs get a decoded
		// rendering; any other extension shows its dotted OID and the raw value octets as hex. A
		// null set yields only the heading row.
		StringBuffer sb = new StringBuffer();
		sb.append("<tr><td colspan=\"2\"><h3>Розширення сертифікату</h3></td></tr>");
		if (extensions == null)
			return sb.toString();
				
		Enumeration<?> oids = extensions.oids();
		while (oids.hasMoreElements()) {
			ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) oids.nextElement();			
			X509Extension ext = extensions.getExtension(oid);			
			
			// critical
			boolean critical = ext.isCritical();
			
			sb.append("<tr><td>");
			if (critical) sb.append("(!) ");
			
			// basic constraints
			if ( oid.equals( X509Extension.basicConstraints ) ) {
				sb.append("Основні обмеження");
				sb.append("</td><td>");
				
				sb.append("<ul>");
				
				try {
					// getParsedValue decodes the extension value; any decoding or type error
					// becomes an error item rather than aborting the page.
					BasicConstraints bc = BasicConstraints.getInstance(ext.getParsedValue());					
					if (bc.isCA())
						sb.append("<li>ЦСК</li>");
					
					// The path length item is written only when the constraint is present.
					BigInteger path_length = bc.getPathLenConstraint();
					if (path_length != null)
						sb.append("<li>pathLenConstraint: " + path_length.toString());
				} catch (Exception e) {
					sb.append("<li>Помилка у структурі сертифікату</li>");
				}
				sb.append("</td>\n");
			} else if ( oid.equals( X509Extension.cRLDistributionPoints )
					 || oid.equals( X509Extension.freshestCRL ) ) {
				if (oid.equals( X509Extension.cRLDistributionPoints ))
					sb.append("Точки доступу до CRL");
				else 
					sb.append("Дельта CRL");
				sb.append("</td><td>");
				
				sb.append("<ul>");
				
				try {
					// Points without a distributionPoint name, for example those with only reasons
					// or cRLIssuer, produce no item; each name is escaped after toString.
					CRLDistPoint dps = CRLDistPoint.getInstance(ext.getParsedValue());
					DistributionPoint[] dp = dps.getDistributionPoints();
					for(int  index = 0; index < dp.length; index++) {
						DistributionPointName dpn = dp[index].getDistributionPoint();
						if (dpn != null) {
							String s = dpn.getName().toString();
							sb.append("<li>" + escapeHtml(s) + "</li>");
						}
					}
				} catch (Exception e) {
					sb.append("<li>Помилка у структурі сертифікату</li>");
				}
				sb.append("</td>\n");
				
			} else if ( oid.equals( X509Extension.certificatePolicies ) ) {
				sb.append("Політики сертифікації");
				sb.append("</td><td>");
				
				sb.append("<ul>");
				//  		PolicyInformation ::= SEQUENCE {
            	//  			policyIdentifier   CertPolicyId,
            	//  			policyQualifiers   SEQUENCE SIZE (1..MAX) OF
                //                        PolicyQualifierInfo OPTIONAL }				
				try {
					ASN1Sequence seq_of_policies = (ASN1Sequence) ext.getParsedValue();
					Enumeration<?> en = seq_of_policies.getObjects();
					while (en.hasMoreElements()) {
						PolicyInformation policy_info = PolicyInformation.getInstance(en.nextElement());
						// Only the reinforced policy OID gets a label; every other policy prints
						// its OID text.
						if (policy_info.getPolicyIdentifier().equals(DSTUObjectIdentifiers.reinforced_cert_policy_oid)) {							
							sb.append("<li>Посилений сертифікат.</li>");
						} else {
							sb.append("<li>" + policy_info.getPolicyIdentifier() + "</li>");
						}
					}
				} catch (Exception e) {
					sb.append("<li>Помилка у структурі сертификату</li>");
				}

				sb.append("</td>\n");
			} else if ( oid.equals( X509Extension.keyUsage) ) { 
				sb.append("Призначення сертифікату");
				sb.append("</td><td>");
				sb.append("<ul>");
				
				// распечатать битовую строку флагов
				DERBitString usage = KeyUsage.getInstance(ext);
				// The masks follow the library's KeyUsage bit layout: the first octet holds
				// digitalSignature at 0x80 down to encipherOnly at 0x01, and decipherOnly sits at
				// 0x8000. A value of 0x86 lists digital signature, certificate issuing and CRL
				// issuing.
				int value = usage.intValue();
				
				if ( (value & 0x80) != 0 ) { sb.append("<li>цифровий підпис</li>"); }
				if ( (value & 0x40) != 0 ) { sb.append("<li>неможливість відкликання підпису</li>"); }
				if ( (value & 0x20) != 0 ) { sb.append("<li>шифрування ключів</li>"); }
				if ( (value & 0x10) != 0 ) { sb.append("<li>шифрування даних</li>"); }
				if ( (value & 0x08) != 0 ) { sb.append("<li>погодження ключів</li>"); }
				if ( (value & 0x04) != 0 ) { sb.append("<li>видання сертифікатів</li>"); }
				if ( (value & 0x02) != 0 ) { sb.append("<li>видання списков отозванных сертификатов (CRL)</li>"); }
				if ( (value & 0x01) != 0 ) { sb.append("<li>тільки зашифрування</li>");	}
				if ( (value & 0x8000) != 0 ) { sb.append("<li>тільки розшифрування</li>");	}
				
				sb.append("</td>\n");
				
			} else if ( oid.equals( X509Extension.extendedKeyUsage) ) {
				// extended key usage
				sb.append("Уточнене призначення ключа");
				sb.append("</td><td><ul>");
				//  ExtKeyUsage ::= SEQUENCE OF KeyPurposeId
				
				try {
					Vector<?> usages = ExtendedKeyUsage.getInstance(ext).getUsages();			
					Enumeration<?> en_usages = usages.elements();
					while (en_usages.hasMoreElements()) {
						DERObjectIdentifier kp = (DERObjectIdentifier) en_usages.nextElement();
						// Description lookup order: the static extended key usage map, then
						// IITExtendedKeyUsage.iitMediaOidToText with a media prefix, then the
						// dotted OID.
						String description = ext_keyusage_map.get(kp);
						if (null == description) {						
							// try to search media ID specific OID
							description = IITExtendedKeyUsage.iitMediaOidToText(kp);
							if (null != description) {
								description = "Носій: " + description;
							}
						}
						sb.append("<li>");
						if (description != null)
							sb.append(description);
						else
							sb.append(kp.getId());
						sb.append("</li>");
					}
				} catch (Exception e) {
					// On a failure, items already written stay in the list and the error text
					// follows them.
					sb.append("<font color=\"red\">неприпустимий формат</font>");
				}
				sb.append("</ul></td>\n");
			} else if ( oid.equals(X509Extension.subjectDirectoryAttributes) ) {
				sb.append("Персональні дані</td><td>");
				// The extension value is decoded by hand from its octet stream; a null object from
				// readObject is treated like malformed input, and the stream is closed on both
				// success and failure paths.
				ASN1InputStream is = new ASN1InputStream(ext.getValue().getOctetStream());
				try {
					DERObject o = is.readObject();
					is.close();
					if (null == o)
						throw new IOException();
					SubjectDirectoryAttributes attrs = SubjectDirectoryAttributes.getInstance((ASN1Sequence) o);
					sb.append(dump_SubjectDirectoryAttributes(attrs));
				} catch (IOException e) {
					sb.append("неприпустимий формат");
					try {
						is.close();
					} catch (IOException e1) {
						;
					}
				}
					
				sb.append("</td>");												
			} else if ( oid.equals(DSTUObjectIdentifiers.ext_cipher_profile) ) {
				sb.append("Профіль сертифікату</td><td><ul>");
				
				try {
					// fromByteArray decodes the extension octets as one DER object; the profile
					// value is expected to be a SEQUENCE of OIDs, and any other shape falls to the
					// catch-all.
					DERSequence seq = (DERSequence) DERBitString.fromByteArray(ext.getValue().getOctets());
					Enumeration<?> en = seq.getObjects();
					while (en.hasMoreElements()) {
						sb.append("<li>");
						DERObjectIdentifier profile_oid = (DERObjectIdentifier) en.nextElement();

						// Only the organization profile OID has a label; others print their dotted
						// form.
						if (profile_oid.equals(DSTUObjectIdentifiers.profile_organization)) {
							sb.append("організація");
						} else {
							sb.append(profile_oid.getId());
						}
						sb.append("</li>");
					}						
				} catch (Exception e) {
					sb.append("неприпустиий формат");
				}
				
				sb.append("</ul></td>");
				
			} else if ( oid.equals(X509Extension.subjectKeyIdentifier) ) {
				try {
					sb.append("Идентифікатор ключа</td><td>");
					
					// The extension octets must decode to an OCTET STRING, whose contents are the
					// key identifier printed as spaced hex; the three caught failure kinds all
					// give the same message.
					DEROctetString ostr = (DEROctetString) DERBitString.fromByteArray(ext.getValue().getOctets());
					sb.append(format_serial(ostr.getOctets()));
				} catch (IOException e) {
					sb.append("неприпустиий формат");
				} catch (ClassCastException e) {
					sb.append("неприпустиий формат");
				} catch (IllegalArgumentException e) {
					sb.append("неприпустиий формат");
				}
				
				sb.append("</ul></td>");
			} else if ( oid.equals(X509Extension.authorityKeyIdentifier) ) {
				sb.append("Идентифікатор ЦСК</td><td>");
				// Passes the parsed identifier to dump_AuthorityKeyIdentifier, which shows only
				// the parts that are present.
				AuthorityKeyIdentifier auth = AuthorityKeyIdentifier.getInstance(ext);
				sb.append(dump_AuthorityKeyIdentifier(auth));				
				sb.append("</td>\n");
			} else if ( oid.equals(X509Extension.subjectAlternativeName) ) {
				sb.append("Додаткові дані підписувача</td><td>");
				try {
					// The value is decoded to GeneralNames and each name is rendered by
					// dump_GeneralName.
					GeneralNames names = GeneralNames.getInstance(DERBitString.fromByteArray(ext.getValue().getOctets()));
					sb.append(dump_GeneralNames(names));
				} catch (IOException e) {
					sb.append("<font color=\"red\">неприпустимий формат</font>");
				}					
				
				sb.append("</td>\n");
			} else if ( oid.equals(X509Extension.issuerAlternativeName) ) {
				sb.append("Додаткові дані ЦСК</td><td>");
				try {
					GeneralNames names = GeneralNames.getInstance(DERBitString.fromByteArray(ext.getValue().getOctets()));
					sb.append(dump_GeneralNames(names));
				} catch (IOException e) {
					sb.append("<font color=\"red\">неприпустимий формат</font>");
				}
				sb.append("</td>\n");
			} else if ( oid.equals(DSTUObjectIdentifiers.dstu_dh_ext_pubKey) ) {
				sb.append("Відкритий ключ зв'язку</td><td><table class=\"data\">\n");
				// This extension holds a full SubjectPublicKeyInfo, so the public key renderer is
				// reused; its output is rows, hence the wrapping nested table.
				DERSequence seq = (DERSequence) X509Extension.convertValueToObject(ext);
				SubjectPublicKeyInfo pki = SubjectPublicKeyInfo.getInstance(seq);
				sb.append(dump_SubjectPKI(pki));
				sb.append("</table></td>\n");
			} else if ( oid.equals(DSTUObjectIdentifiers.ext_secure_media_info) ) {
				sb.append("Носій ключової інформації</td><td>\n");
				try {
					// Parsing errors from the media info value are reported with a red format
					// message.
					ActiveMediaInfoExtensionValue info = ActiveMediaInfoExtensionValue.getInstance(ext);
					sb.append(dump_ActiveMediaInfoExtensionValue(info));
				} catch (IllegalArgumentException e) {
					sb.append("<font color=\"red\">неприпустимий формат</font>");
				}
				sb.append("</td>\n");
			} else if ( oid.equals(X509Extension.qCStatements) ) {
				sb.append("Кваліфікація</td><td>\n");
				// The QC statements are parsed from the whole extension set rather than from ext.
				// Either the DSTU or the ETSI compliance statement marks the certificate as
				// qualified, and the SSCD statement adds a separate item.
				QcStatementsImpl qcStatements = QcStatementsImpl.parseFromeExtensions(extensions);
				sb.append("<ul>");
				QcStatement qcUACompliance = qcStatements.getFirst(DSTUObjectIdentifiers.id_ua_diglow_qcs_QcCompliance);
				QcStatement qcETSICompliance = qcStatements.getFirst(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance);
				
				if (null != qcUACompliance || null != qcETSICompliance) {
					sb.append("<li>Кваліфікований сертифікат.</li>");
				}

				QcStatement qcESSD = qcStatements.getFirst(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD);
				if (null != qcESSD) {
					sb.append("<li>Особистий ключ на кваліфікованому захищеному носії.</li>");
				}
				sb.append("</ul>");
				sb.append("</td>\n");				
			} else {
				// Unrecognised extensions show the dotted OID and the extension value octets,
				// wrapped at 16 bytes per line.
				sb.append(oid.getId());
				sb.append("</td><td class=\"fixed\">");										
				sb.append(dump_bytes(ext.getValue().getOctets()));
				sb.append("</td>\n");
			}
			sb.append("</tr>");
		}
		
		return sb.toString();
	}
	
	public static String dump_SubjectDirectoryAttributes(SubjectDirectoryAttributes attributes) {
		// Returns a nested table with one row per attribute, each attribute's values listed as
		// items. extUserID values are read as strings; every other attribute gets its label from
		// subjectDirAttributesToString, or its dotted OID, and its values printed through
		// toString.
		StringBuffer sb = new StringBuffer();
		Vector<Attribute> list = attributes.getAttributes();
		
		Enumeration<Attribute> en = list.elements();
		sb.append("<table class=\"data\">\n");
		while(en.hasMoreElements()) {
			Attribute attr = en.nextElement();
			DERObjectIdentifier oid = attr.getAttrType();
			ASN1Set values = attr.getAttrValues();
			
			// внешний идентификатор: значения выводятся как строки
			if (oid.equals(DSTUObjectIdentifiers.extUserID)) {
				sb.append("<tr><td>Зовнішній ідентифікатор</td><td><ul>");
				
				Enumeration<?> en_values = values.getObjects();
				while(en_values.hasMoreElements()) {
					Object obj = en_values.nextElement();
					// extUserID values must be ASN.1 string types; the text is escaped before
					// output.
					DERString str = (DERString) obj;
					sb.append("<li>");
					sb.append( escapeHtml(str.getString()) );
					sb.append("</li>");
				}
										
				sb.append("</ul>\n");
			} else {
				// all other types
				sb.append("<tr><td>");
				
				// 1) if object id is known then replace it
				String value = subjectDirAttributesToString.get(oid);
				if (null == value)
					value = oid.getId(); 
				sb.append(value);
				sb.append("</td><td><ul>");
				Enumeration<?> en_values = values.getObjects();
				while(en_values.hasMoreElements()) {
					Object obj = en_values.nextElement();					
					sb.append("<li>");
					// toString of an ASN.1 value may not be readable text for binary types, but it
					// is escaped the same way.
					sb.append( escapeHtml(obj.toString()) );
					sb.append("</li>");
				}
				sb.append("</ul>\n");
			}
		}
		sb.append("</table>\n");
		return sb.toString();
	}
	
	public static String dump_AuthorityKeyIdentifier(AuthorityKeyIdentifier authority) {
		// Each of the three optional fields gets a row only when present, so an identifier with
		// none of them yields an empty table.
		StringBuffer sb = new StringBuffer();
		sb.append("<table class=\"data\">");
		byte[] bytes = authority.getKeyIdentifier();
		
		if (bytes != null) {
			sb.append("<tr><td>Идентифікатор ключа</td>");
			sb.append("<td>");
			sb.append(format_serial(bytes));
			sb.append("</td></tr>\n");
		}
		
		GeneralNames names = authority.getAuthorityCertIssuer();
		if (names != null) {
			sb.append("<tr><td>Назва</td>");
			sb.append("<td>");			
			sb.append(dump_GeneralNames(names));
			sb.append("</td></tr>\n");
		}
		
		BigInteger serial = authority.getAuthorityCertSerialNumber();
		if (serial != null) {
			sb.append("<tr><td>Серійний номер</td>");
			sb.append("<td>");
			
			// The issuer certificate serial prints big-endian, matching the serial row in toHTML.
			sb.append(format_serial(Utils.BigIntegerToBigBytes(serial)));
			sb.append("</td></tr>\n");
		}
		
		sb.append("</table>\n");
		return sb.toString();
	}
	
	public static String dump_ActiveMediaInfoExtensionValue(ActiveMediaInfoExtensionValue info) {
		// Returns a small table of media type, manufacturer, serial and key generator.
		// Manufacturer and generator print "---" when null, while the serial goes through
		// String.valueOf, so a null serial prints "null".
		StringBuffer sb = new StringBuffer();
		sb.append("<table>");
		sb.append("<tr><td>Тип носія</td>");
		sb.append("<td>"); 
		int mediaIdNo = info.getMediaIdNo();
		
		ScmMediaType mediaId = null;
		// Linear search over the enum for a matching numeric id; the first match wins, and an
		// unknown id prints a generic label followed by the number.
		for(ScmMediaType type: ScmMediaType.values()) {
			if (type.getId() == mediaIdNo) {
				mediaId = type;
				break;
			}
		}
		if (null != mediaId) {
			sb.append(mediaId.toString());
		} else {
			sb.append("Тип " + mediaIdNo);
		}
		sb.append("</td></tr>\n");
		
		sb.append("<tr><td>Виробник</td>");
		sb.append("<td>"); 
		// Manufacturer	
		if (info.getManufacturer() != null) {
			sb.append(escapeHtml(String.valueOf(info.getManufacturer())));
		} else {
			sb.append("---");
		}
		sb.append("</td></tr>\n");
		
		// Serial number
		sb.append("<tr><td>Серійний номер</td>");
		sb.append("<td>"); 
		sb.append(escapeHtml(String.valueOf(info.getSerial())));
		sb.append("</td></tr>\n");
				
		sb.append("<tr><td>ПО генерації ключа</td>");
		sb.append("<td>");
		if ( null != info.getGeneratorNameAndVersion()) {
			sb.append(escapeHtml(String.valueOf(info.getGeneratorNameAndVersion())));
		} else {
			sb.append("---");
		}
		sb.append("</td></tr>\n");
		
		sb.append("</table>\n");
		return sb.toString();
	}
	
	public static String dump_GeneralNames(GeneralNames names) {
		// Builds a nested table holding one entry per name, in array order, each from
		// dump_GeneralName.
		StringBuffer sb = new StringBuffer();
		sb.append("<table class=\"data\">");
		GeneralName[] genNames = names.getNames();
		for(int index = 0; index < genNames.length; index++) {
			sb.append( dump_GeneralName(genNames[index]) );
		}
		sb.append("</table>\n");
		return sb.toString();
	}
	
	public static String dump_GeneralName(GeneralName name) {
		// Handles GeneralName tags 1, 2, 4, 6, 7 and 8, as defined in RFC 5280: e-mail, DNS name,
		// directory name, URI, IP address and registered ID. Any other tag leaves both cells
		// empty. A cast that does not match the tag's expected type is caught and shown as a red
		// format message.
		StringBuffer sb = new StringBuffer();
		int tagNo = name.getTagNo();
		
		DERString str;
		
		sb.append("<td>");
		try {
			switch(tagNo) {
				case 1: 
					sb.append("e-mail</td><td>");
					str = (DERString) name.getName();
					sb.append(escapeHtml(str.getString()));
					break;
				case 2:
					sb.append("DNS адреса</td><td>");
					str = (DERString) name.getName();
					sb.append(escapeHtml(str.getString()));			
					break;
				case 4:
					sb.append("Назва</td><td>");
					// nameToHtml returns rows, so the directory name's rows are placed inside this
					// cell.
					X509Name x509name = (X509Name) name.getName();
					sb.append(nameToHtml(x509name));						
					break;
				case 6:
					sb.append("URI</td><td>");
					str = (DERString) name.getName();
					sb.append(escapeHtml(str.getString()));						
					break;
				case 7:
					sb.append("IP-адреса</td>");
					DEROctetString ostr = (DEROctetString) name.getName();
					byte[] bytes = ostr.getOctets();
					
					// Four bytes print as dotted decimal, masked with 0xFF so bytes above 127 are
					// not negative: C0 A8 00 01 gives 192.168.0.1. Any other length, such as 16,
					// prints as spaced hex in a fixed cell.
					if (bytes.length == 4) { // IP v4
						sb.append("<td>");
						sb.append("" + (bytes[0] & 0xFF));
						sb.append("." + (bytes[1] & 0xFF));
						sb.append("." + (bytes[2] & 0xFF));
						sb.append("." + (bytes[3] & 0xFF));
					} else {
						sb.append("<td class=\"fixed\">");
						sb.append(format_serial(bytes));
					}
					
					break;
				case 8:
					sb.append("Зареєстрований ідентифікатор</td><td>");
					// Registered IDs print in dotted form without a label lookup.
					DERObjectIdentifier oid = (DERObjectIdentifier) name.getName();
					sb.append(oid.getId());
					break;
			}
		} catch (Exception e) {
			sb.append("<font color=\"red\">неприпустимий формат</font>");
		}
		sb.append("</td></tr>");
		return sb.toString();
	}
	
}
