package com.lorrivel.ccx509.core.proxy;

import com.lorrivel.ccx509.core.certs.LdapProxyRequest;
import com.lorrivel.ccx509.core.ocsp.OcspProxyRequest;
import com.lorrivel.ccx509.core.tsa.TsaProxyRequest;

import java.io.IOException;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;

/**
 * Контейнер запросу к проксі.<br />
 *
 * PROXY-REQUEST ::= SEQUENCE {<br />
 *   request-oid	OBJECT-IDENTIFIER,<br />
 *   request	OCTET-STRING,<br />
 * }
 * <p><br />
 * Идентификаторы типов запросов:<br />
 * id-ccx509-proxy OBJECT IDENTIFIER ::= { 1 3 6 1 4 1 7845 123 }<br />
 * ldap-request    OBJECT IDENTIFIER ::= { id-ccx509-proxy 1 }<br />
 * ocsp-request    OBJECT IDENTIFIER ::= { id-ccx509-proxy 2 }  -- запрос к OCSP серверу<br />
 * tsa-request     OBJECT IDENTIFIER ::= { id-ccx509-proxy 3 }  -- запрос к TSA серверу<br />
 * </p>
 */
public class CCX509ProxyRequest extends ASN1Encodable {
	/**
	 * Both fields are set by every constructor, and toASN1Object encodes them in this order: OID
	 * first, then the octet string.
	 */
	protected ASN1ObjectIdentifier	request_oid;
	protected byte[]		request_bytes;	// DER код вложенного запроса

	/**
	 * Базовый OID для OID запросов к проксі
	 */
	public static final ASN1ObjectIdentifier PROXY_REQUEST_BASE_OID =
		new ASN1ObjectIdentifier("1.3.6.1.4.1.7845.123");
	/**
	 * Тип запросов к LDAP серверам каталогов <br />
	 */
	public static final ASN1ObjectIdentifier LDAP_REQUEST = new ASN1ObjectIdentifier(PROXY_REQUEST_BASE_OID + ".1");
	/**
	 * Тип запросов к OCSP серверам (online certificate status protocol [RFC2560])<br />
	 */
	public static final ASN1ObjectIdentifier OCSP_REQUEST = new ASN1ObjectIdentifier(PROXY_REQUEST_BASE_OID + ".2");
	/**
	 * Тип запросов "Службы штампів часу" (TimeStamp Authority Protocol ([RFC3161])<br />
	 */
	public static final ASN1ObjectIdentifier TSA_REQUEST = new ASN1ObjectIdentifier(PROXY_REQUEST_BASE_OID + ".3");

	/**
	 * Возвращает тип запроса
	 *
	 * @return тип запроса
	 */
	public ASN1ObjectIdentifier get_type() {
		return request_oid;
	}
	
	/**
	 * Возвращает DER код запроса
	 *
	 * @return DER код запроса
	 */
	public byte[] get_request_bytes() {
		// Returns the stored array itself, so changes by the caller show up in later encodings.
		return request_bytes;
	}

	/**
	 * Извлечение (а при необходимости - декодирование) контейнера из объекта произвольного типа.
	 *
	 * @param o
	 *
	 * @return созданый объект запроса к CCX509 проксею
	 *
	 * @throws IllegalArgumentException
	 */
	public static CCX509ProxyRequest getInstance(Object o)
		throws IllegalArgumentException {
		// Null gives null rather than an exception, so callers must check the result.
		if(null == o) {
			return null;
		}
		if(o instanceof CCX509ProxyRequest) {
			return (CCX509ProxyRequest)o;
		}
		if(o instanceof ASN1Sequence) {
			return new CCX509ProxyRequest((ASN1Sequence)o);
		}
		if(o instanceof byte[]) {
			try {
				ASN1InputStream ais = new ASN1InputStream((byte[])o);
				// Only the first DER object is read, and a top-level value that is not a sequence
				// surfaces as a ClassCastException, reported as a format error.
				ASN1Sequence seq = (ASN1Sequence)ais.readObject();
				if(null == seq) {
					// Empty input reads as null and is turned into an IOException so it gets the
					// same format error.
					throw new IOException("EOF");
				}
				return new CCX509ProxyRequest(seq);
			} catch(IOException ioe) {
				throw new IllegalArgumentException("Неприпустимий формат запиту до проксі.", ioe);
			} catch(ClassCastException cce) {
				throw new IllegalArgumentException("Неприпустимий формат запиту до проксі.", cce);
			}
		}
		throw new IllegalArgumentException("Невідомий об'єкт у запиті до проксі: " + o.getClass().getName());
	}
			
	/**
	 * Создание запроса к проксі из ASN1 последовательности.<br />
	 *
	 * @param seq - последовательность из двух элементов: object identifier и octet string
	 *
	 * @throws IllegalArgumentException
	 */
	public CCX509ProxyRequest(ASN1Sequence seq)
		throws IllegalArgumentException {
		// Only a lower bound: elements past the second are ignored, not rejected.
		if(2 > seq.size()) {
			throw new IllegalArgumentException("Непристима кількість об'єктів у запиті до проксі: " +
				seq.size());
		}
		DEREncodable obj = seq.getObjectAt(0);
		if(obj instanceof ASN1ObjectIdentifier) {
			request_oid = (ASN1ObjectIdentifier)obj;
		} else {
			throw new IllegalArgumentException("Неприпустимий ідентифікатор формата у запиті до проксі: " +
				obj.getClass().getName());
		}
		obj = seq.getObjectAt(1);
		// The payload must be a definite DER octet string; other octet string encodings are
		// refused.
		if(obj instanceof DEROctetString) {
			DEROctetString ostr = (DEROctetString)obj;
			request_bytes = ostr.getOctets();
		} else {
			throw new IllegalArgumentException("CCX509ProxyRequest: невідомий об'єкт у запиті до проксі: " +
				obj.getClass().getName());
		}
	}

	/**
	 * Оболочка DER-кода LDAP запроса в CCX509 запрос к проксі.
	 *
	 * @param request - DER-код LDAP запроса
	 *
	 */
	public CCX509ProxyRequest(LdapProxyRequest request) {
		request_oid = LDAP_REQUEST;
		// The wrapped request is stored as its DER encoding, so it is decoded again on the
		// receiving side.
		request_bytes = request.getDEREncoded();
	}

	/**
	 * Оболочка DER-кода OCSP запроса в CCX509 запрос к проксі.
	 *
	 * @param request - DER-код OCSP запроса
	 *
	 */
	public CCX509ProxyRequest(OcspProxyRequest request) {
		request_oid = OCSP_REQUEST;
		request_bytes = request.getDEREncoded();
	}

	/**
	 * Оболочка DER-кода TSA запроса в CCX509 запрос к проксі.
	 *
	 * @param request - DER-код запроса к TSA серверу
	 *
	 */
	public CCX509ProxyRequest(TsaProxyRequest request) {
		request_oid = TSA_REQUEST;
		request_bytes = request.getDEREncoded();
	}
	
	/**
	 * Преобразование запроса к проксі в ASN1 последовательность.
	 *
	 * @return созданный объект <o>PROXY-REQUEST</o>
	 */
	@Override
	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(request_oid);
		v.add(new DEROctetString(request_bytes));
		return(new DERSequence(v));
	}
}
