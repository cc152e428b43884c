package ply.bouncycastle.asn1.dstu;

import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.DSTU4145Core.DSTUSignEngine;
import com.lorrivel.DSTU4145Core.DSTUUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.cert.CRLException;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1OutputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import ply.bouncycastle.asn1.x509.CertificateList;
import ply.bouncycastle.asn1.x509.TBSCertList;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;

/**
 * Клас для роботи зі списком відкликаних сертифікатів, що використовує
 * в підписі цифровий підпис ДСТУ 4145.
 */

public class DSTUCrl extends ASN1Encodable
{
  /** Список відкликаних сертифікатів у вигляді asn1.CertificateList */
  CertificateList crl;

  /** Список відкликаних сертифікатів у вигляді asn1.TBSCertList */
  TBSCertList tbsCrl;

  /** Ідентифікатор ключа */
  AuthorityKeyIdentifier aId;

  /** Поле 'extensions' з корпусу списку відкликаних сертифікатів */
  X509Extensions extensions;

  /** Список identifier'ів відкликаних сертифікатів.*/
  TBSCertList.CRLEntry[] revoked;

  /** Серійний номер списку */
  BigInteger crl_number;

  /**
   * Створює об'єкт із способу, заданого одним з параметрів.
   * @param o Джерело входу - об'єкт класу DSTUCrl, масив байтів,
   * InputStream, або ASN1Sequence.
   */

  public static DSTUCrl getInstance(Object o) {
    // Returned as is, not copied, so the caller shares the same instance and its cached serial
    // number.
    if (o instanceof DSTUCrl) {
      return (DSTUCrl)o;
    };
    try{
      if (o instanceof byte[]) {
        return new DSTUCrl((byte[])o);
      };
      if (o instanceof ASN1Sequence) {
        return new DSTUCrl((ASN1Sequence)o);
      };
      // The stream is closed after one object is read, so anything after the first encoded list is
      // never read.
      if (o instanceof InputStream) {
          ASN1InputStream ais = new ASN1InputStream((InputStream)o);
          ASN1Sequence seq = (ASN1Sequence) ais.readObject();
          ais.close();
          // readObject yields null when the stream ends before any object, so an empty stream is
          // reported as a bad format rather than passed on.
          if (null==seq) {
            throw new IllegalArgumentException(
                "Неприпустимий формат списку відкликаних сертифікатів.");
          };
          return new DSTUCrl(seq);
        };
      // A null argument reaches this line and fails with a NullPointerException from getClass, not
      // an IllegalArgumentException.
      throw new IllegalArgumentException(
          "Непідтримуваний об'єкт у фабриці CRL: "
            + o.getClass().getName());
    } catch(CRLException crle) {
      throw new IllegalArgumentException(crle);
    } catch(IOException ie) {
      throw new IllegalArgumentException(
          "Помилка завантаження списку відкликаних сертифікатів.",
          ie);
    } catch(ClassCastException cce) {
      throw new IllegalArgumentException(
          "Неприпустимий формат списку відкликаних сертифікатів.",
          cce);
    }
  }

  /**
   * Створює об'єкт, з розпакуванням байтового представлення.
   * @param is Потік InputStream.
   */
  DSTUCrl(InputStream is) throws CRLException {
    try{
      try(ASN1InputStream ais = new ASN1InputStream(is)) {
        ASN1Sequence seq = (ASN1Sequence) ais.readObject();
        if (null==seq) {
          throw new CRLException("Неприпустимий формат списку відкликаних сертифікатів.");
        };
        crl = CertificateList.getInstance(seq);
      };

      tbsCrl = crl.getTBSCertList();
      revoked = crl.getRevokedCertificates();
      extensions = crl.getTBSCertList().getExtensions();

      // A list with no extensions is rejected, so every built object has both extensions and aId
      // non-null.
      if(null==extensions) {
        throw new CRLException("У списку відкликаних сертифікатів відсутнє поле розширень 'extensions'.");
      };

      // The authority key identifier is required; getIssuerKeyID depends on aId being set.
      X509Extension ext = extensions.getExtension(X509Extension.authorityKeyIdentifier);
      if(null==ext) {
        throw new CRLException("У розширеннях списку відкликаних сертифікатів відсутній ідентифікатор ключа видавця.");
      };
      aId = AuthorityKeyIdentifier.getInstance(ext);


    } catch(IOException ioe) {
      throw new CRLException(ioe);
    } catch(ClassCastException cce) {
      throw new CRLException(
          "Неприпустимий формат списку відкликаних сертифікатів.",
          cce);
    }

  }

  /**
   * Створює об'єкт із класу asn1.ASN1Sequence.
   * @param seq Послідовність ASN1Sequence зі структурою asn1 для
   * списку відкликаних об'єктів.
   */
  DSTUCrl(ASN1Sequence seq) throws CRLException {
    try{
      crl = CertificateList.getInstance(seq);

      tbsCrl = crl.getTBSCertList();
      revoked = crl.getRevokedCertificates();
      extensions = crl.getTBSCertList().getExtensions();

      if(null==extensions) {
        throw new CRLException("У списку відкликаних сертифікатів відсутнє поле розширень 'extensions'.");
      };

      X509Extension ext = extensions.getExtension(X509Extension.authorityKeyIdentifier);
      if(null==ext) {
        throw new CRLException("У розширеннях списку відкликаних сертифікатів відсутній ідентифікатор ключа видавця.");
      };
      aId = AuthorityKeyIdentifier.getInstance(ext);

    } catch(ClassCastException cce) {
      throw new CRLException(
          "Неприпустимий формат списку відкликаних сертифікатів.",
          cce);
    }

  }

  /**
   * Створює об'єкт з байтового представлення.
   * @throws CRLException
   *    Якщо сталася помилка формату байтового представлення, або інша помилка.
   */
  DSTUCrl(byte[] crl_bytes)
  throws CRLException {
    try {
      try(ASN1InputStream ais = new ASN1InputStream(crl_bytes)) {
        ASN1Sequence seq = (ASN1Sequence)ais.readObject();
        if (seq == null) {
          // An empty byte array becomes an IOException, which the catch below wraps as a
          // CRLException.
          throw new IOException("EOF");
        };
        this.crl = CertificateList.getInstance(seq);
      };

      tbsCrl = crl.getTBSCertList();
      // May be null when the list has no revoked entries; callers must check before iterating.
      revoked = crl.getRevokedCertificates();
      extensions = crl.getTBSCertList().getExtensions();

      if(null==extensions) {
        throw new CRLException("У списку відкликаних сертифікатів відсутнє поле розширень 'extensions'.");
      };

      X509Extension ext = extensions.getExtension(X509Extension.authorityKeyIdentifier);
      if(null==ext) {
        throw new CRLException("У розширеннях списку відкликаних сертифікатів відсутній ідентифікатор ключа видавця.");
      };
      aId = AuthorityKeyIdentifier.getInstance(ext);

    } catch(IOException ioe) {
      throw new CRLException(ioe);
    } catch(ClassCastException cce) {
      throw new CRLException(
          "Неприпустимий формат списку відкликаних сертифікатів.",
          cce);
    }
  }

  /**
   * Повертає корпус списку відкликаних сертифікатів.
   * @return Корпус списку у форматі asn1.TBSCertList.
   */
  public TBSCertList getTBSCertList() {
    return tbsCrl;
  }
  /**
   * Повертає список відкликаних сертифікатів.
   * @return Список відкликаних об'єктів у форматі asn1.TBSCertList.CRLEntry.
   */
  public TBSCertList.CRLEntry[] getRevokedCertificates() {
    return revoked;
  }

  /**
   * Повертає ідентифікатор ключа видавця.
   * @return Ідентифікатор ключа видавця.
   */
  public byte[] getIssuerKeyID() {

    // May return null if the extension carries only issuer and serial and no key identifier.
    return aId.getKeyIdentifier();
  }

  public javax.security.auth.x500.X500Principal getIssuerX500Principal() {
    try{
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
      try(ASN1OutputStream aOut = new ASN1OutputStream(bOut)) {
        // The issuer name is encoded as ASN.1 so X500Principal parses it from the same bytes that
        // were signed.
        aOut.writeObject(tbsCrl.getIssuer());
      };
      return  new javax.security.auth.x500.X500Principal(bOut.toByteArray());
    } catch (IOException ioe) {
      throw new IllegalStateException(
          "Помилка кодування DN видавця списку відкликаних сертифікатів.",
          ioe);
    }
  }

  public BigInteger get_serial() {

    // Read lazily once and cached; a missing or malformed number leaves the field null, so it is
    // looked up again on every call.
    if(null == crl_number) {
      if(null != extensions) {
        X509Extension ext = extensions.getExtension(X509Extension.cRLNumber);
        if(null != ext) {
          try{
            // getPositiveValue reads the bytes as unsigned, so an encoding such as 0xFF gives 255
            // rather than -1.
            crl_number = ((DERInteger)ext.getParsedValue()).getPositiveValue();
          } catch(ClassCastException | IllegalArgumentException cce) {
            // Некоректний номер списку - повертаємо null
          }
        };
      }
    };
    return crl_number;
  }

  /**
   * Перевіряє правильність цифрового підпису списку відкликаних сертифікатів.
   *
   * @param pubKey Відкритий ключ цифрового підпису для списку.
   * @return Правильність цифрового підпису.
   */
  public boolean verifySign(DSTUPublicKey pubKey) {

    try{
      // No random source is passed, since verifying needs no randomness.
      DSTUSignEngine sgn = new DSTUSignEngine((SecureRandom)null);
      sgn.init(false, pubKey);

      // The signature covers the DER encoding of the list body, so the body is encoded again here
      // rather than taken from the input bytes.
      sgn.update(crl.getTBSCertList().getDEREncoded());

      byte[] sign;
      // Дістаємо закодоване значення через інтерфейс ASN1
      try(ByteArrayInputStream bIs = new ByteArrayInputStream(crl.getSignature().getBytes());
          ASN1InputStream aIn = new ASN1InputStream(bIs)) {

        // The BIT STRING payload holds a DER OCTET STRING that wraps the signature value.
        DEROctetString osSign = (DEROctetString)aIn.readObject();
        if(null == osSign) {
          return false;
        };
        // The signature octets are stored with the lowest byte first, so they are reversed into
        // the order the engine expects.
        sign = DSTUUtils.reverseArray(osSign.getOctets());
      };
      return sgn.verify(sign);

    } catch(Exception e) {
      throw new IllegalArgumentException(
          "Помилка перевірки цифрового підпису списку відкликаних сертифікатів.",
          e);
    }
  }

  /**
   * Повертає представлення списку відкликаних сертифікатів у вигляді
   * структрури asn1 у вигляді об'єкта, що може бути закодований у DER.
   */
  @Override
  public DERObject toASN1Object()
  {
      return crl.toASN1Object();
  }
}
