package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.ccx509.core.utils.DERStringFactory;

import java.io.IOException;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERString;

//-------------------------------------------------------------------------------------------------
/**
  * Клас OcspProxyRequest являє собою запит OCSP від хоста-клієнта до OCSP-проксі.
  *
  * Структура запиту наступна:
  *  <pre>
  *       OcspProxyRequest ::= SEQUENCE {
  *             server SERVER OPTIONAL,
  *             request_bytes OCTET STRING
  *      }
  * </pre>
 */ 
public class OcspProxyRequest extends ASN1Encodable {

  /** 
    * Адреса OCSP-сервера. Може дорівнювати null.
   */
  protected String server;
  /**
   * Holds the DER bytes by reference; neither the array constructors nor this getter copy it, so
   * changes made by the caller show through.
   */
  protected byte[] request_bytes;
  
  public byte[] get_request_bytes() {return request_bytes;}
  public String get_server(){return server;}

  
  /**
    * Фабрика створення об'єкту {@link OcspProxyRequest} по базовому об'єкту.
    * Джерелами ресурсу, що є основою для створення запиту OCSP, можуть бути:
    *
    *  1. Масив байтів DER-кодованої структури. 
    *  2. Об'єкт {@link ASN1Sequence}, що містить декодовану структуру.
    *  3. Об'єкт {@link OcspProxyRequest}.
    * 
    * Параметри:
    *   o - джерело даних для створення запиту OCSP
   */
  public static OcspProxyRequest getInstance(Object o)
  {
    // A null source gives null rather than an exception, so callers must check the result.
    if(null == o)
       return null;
    else if(o instanceof OcspProxyRequest)
      return (OcspProxyRequest)o;
    else if(o instanceof ASN1Sequence)
      return new OcspProxyRequest((ASN1Sequence)o);
    else if(o instanceof byte[]) {
      try{
        // Only the first DER object is read; any bytes that follow it are ignored.
        ASN1InputStream ais = new ASN1InputStream((byte[])o);
        DERObject obj = ais.readObject();
        ais.close();
        // readObject returns null on empty input, so an empty array ends up here and is rejected.
        if(null == obj)
          throw new IllegalArgumentException("Неприпустимий формат запиту до OCSP.");
        else if(!(obj instanceof ASN1Sequence))
          throw new IllegalArgumentException("OcspProxyRequest: неприпустимий об'єкт у запиті: "+obj.getClass().getName());
        else
          return new OcspProxyRequest((ASN1Sequence)obj);
      }catch(IOException ex) {
        // Decoding errors are rethrown as IllegalArgumentException so that every bad input fails
        // the same way.
        throw new IllegalArgumentException("OcspProxyRequest: неприпустимий формат запиту.");
      }
    }
    else
       throw new IllegalArgumentException("OcspProxyRequest: неверный объект в фабрике: "+
                                          o.getClass().getName());
  }

  
  /**
    * Конструктор по декодованій структурі OCSP-запиту.
    * 
    * Параметри:
    *   seq - структура OCSP-запиту.
   */
  public OcspProxyRequest(ASN1Sequence seq) 
  {
    // An empty SEQUENCE carries no request bytes and is rejected.
    if(seq.size() < 1)
      throw new IllegalArgumentException("OcspProxyRequest: неприпустимий формат запиту, розмір SEQUENCE="+seq.size());
    int index = 0;
    // The optional server comes first, so its presence is detected by type: any DERString counts
    // as the server and moves the index on.
    DEREncodable o = seq.getObjectAt(0);
    // перший елемент - необов'язкова адреса сервера
    if(o instanceof DERString) {
      DERString str = (DERString)o; 
      server = str.getString();
      index++;
    }
    // A SEQUENCE holding only a string has no request bytes, so the second size check is needed
    // once the index has advanced.
    if(index >= seq.size())
      throw new IllegalArgumentException("OcspProxyRequest: неприпустимий формат запиту, розмір SEQUENCE="+seq.size());
    o = seq.getObjectAt(index);
    // Any elements after the octet string are ignored.
    if(o instanceof ASN1OctetString) {
      ASN1OctetString ostr = (ASN1OctetString)o;
      request_bytes = ostr.getOctets();
    } else
       throw new IllegalArgumentException("OcspProxyRequest: неприпустимий об'єкт у запиті:"+
                                          o.getClass().getName());
  }
    
  
  /**
    * Створює об'єкт на основі наданих даних.
    *
    * Параметри:
    *   server - адреса OCSP-сервера.
    *   request_bytes - масив DER-кодованої структури запиту
    * 
    * Обмеження:
    *   Масив request_bytes - не копіюється.
   */
  public OcspProxyRequest(String server, byte[] request_bytes)
  {
    this.server = server;
    this.request_bytes = request_bytes;
  }
  
  
  /**
    * Створення нового об'єкту OcspProxyRequest. Поле server буде дорівнювати null.
    *
    * Параметри:
    *   request_bytes - масив DER-кодованої структури запиту.
    * 
    * Обмеження:
    *   Масив request_bytes не копіюється.
   */
  public OcspProxyRequest(byte[] request_bytes)
  {
    // With a null server the encoding holds only the octet string, which matches the OPTIONAL
    // field.
    this.server = null; 
    this.request_bytes = request_bytes;
  }
  
  
  /**
    * Повертає об'єкт ASN.1, що являє собою поточний об'єкт OcspProxyRequest
    * у вигляді DER-структури.
    */
  @Override
  public DERObject toASN1Object() {
   ASN1EncodableVector v = new ASN1EncodableVector();
   // The server is written only when present, and the parsing constructor relies on the string
   // coming first.
   if(null != this.server)
     v.add(DERStringFactory.getInstance(this.server));
   v.add(new DEROctetString(this.request_bytes));
   return new DERSequence(v);
  }


  
}
