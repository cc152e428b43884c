package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.ccx509.core.utils.DERStringFactory;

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

//-------------------------------------------------------------------------------------------------
/**
  * Синтаксис відповіді проксі-сервера визначений такою ASN.1-структурою:
  *
  *  OcspProxyResponse ::= SEQUENCE {
  *    CHOICE
  *    {
  *      error_msg STRING,            #/* у випадку помилки - строка помилки *\/
  *      response_bytes OCTET STRING  #/* у випадку успіху -  DER-структура OCSP_Response *\/
  *    }
  *  }
 */
public class OcspProxyResponse extends ASN1Encodable {
  
  /**
   * Exactly one of error_msg and response_bytes is non-null in each constructor; succeeded()
   * depends on this.
   */
  private String error_msg;
  private byte[] response_bytes;
  
  public String get_error_msg() {return error_msg;}
  public byte[] get_response_bytes() {return response_bytes;}
  
  /**
    * Чи відбулося повернення відповіді OCSP-сервера успішно?
   */
  public boolean succeeded()
  {
    // Success is decided only by error_msg being null, so an object built from a null byte array
    // still reports success.
    if(null == error_msg)
      return true;
    else
      return false;
  }


  
  /**
    * Фабрика створення об'єкту {@link OcspProxyResponse} по базовому об'єкту.
    * Підтримується два варіанти, що відповідають двом полям у загальній структурі
    * відповіді: 1 Строка з повідомленням про помилку; 2 OCSP-відповідь у вигляді 
    * ASN1-структури, кодованої масивом байтів.
    * Джерела:
    *   1. Об'єкт ASN1Sequence. 2. Масив байтів DER-кодованої структури. 
    *   3. Об'єкт OcspProxyResponse.
 */
  public static OcspProxyResponse getInstance(Object o)
  {
      if(null == o)
         return null;
      else if(o instanceof OcspProxyResponse)
        return  (OcspProxyResponse)o;
      else if(o instanceof ASN1Sequence) {
        return new OcspProxyResponse((ASN1Sequence)o);
      } else if(o instanceof byte[]) {
        byte[] bb = (byte[])o;
        try{
           ASN1InputStream ais = new ASN1InputStream(bb);
           DERObject object = ais.readObject();
           if(null == object)
             throw new IllegalArgumentException("OcspProxyResponse: неприпустимий формат відповіді проксі-сервера (значення об'єкту=null)");
           // A top-level object that is not a SEQUENCE fails this cast, and the ClassCastException
           // is caught below.
           ASN1Sequence seq = (ASN1Sequence)object;
           return new OcspProxyResponse(seq);
        }catch(IOException ex) {
          throw new IllegalArgumentException("OcspProxyResponse: неприпустимий формат відповіді проксі-сервера");
        }catch(ClassCastException ex){
          throw new IllegalArgumentException("OcspProxyResponse: неприпустимий формат відповіді проксі-сервера");
        }
      } else
         throw new IllegalArgumentException("OcspProxyResponse: непідтримуваний об'єкт у фабриці: "+
                                          o.getClass().getName());
  }

  /**
   * Only the first element is read; the CHOICE is told apart by type, with a string meaning error
   * and anything else treated as an octet string.
   */
  public OcspProxyResponse(ASN1Sequence seq) 
  {
    // An empty SEQUENCE carries neither field and is rejected.
    if(seq.size() < 1)
      throw new IllegalArgumentException("OcspProxyResponse: відповід проксі містить неприпустиму кількість елементів: "+seq.size());
    try {
       DEREncodable o = seq.getObjectAt(0);
       if(o instanceof DERString) {
         // строка означає повідомлення про помилку
         DERString str =  (DERString)o;
         this.error_msg = str.getString();
         this.response_bytes = null;
       } else {
         // This cast fails for any non-string element that is not a DEROctetString, including
         // other ASN1OctetString types.
         DEROctetString ostr = (DEROctetString)o;
         this.response_bytes = ostr.getOctets();
         this.error_msg = null;
       }
   } catch(ClassCastException ex) { 
     throw new IllegalArgumentException(
             "OcspProxyResponse: неприпустимий формат відповіді проксі сервера.");
   }
  }
  
  /**
    * Конструктор OcspProxyResponse з повідомленням про помилку.
   */
  public OcspProxyResponse(String error_msg)
  {
    this.error_msg = error_msg;
    this.response_bytes = null;
  }

  
  /**
    * Конструктор OcspProxyResponse на основі OCSP-відповіді безпосередньо.
   */
  public OcspProxyResponse(CCX509OCSPResponse response)
  {
    this.error_msg = null;
    // The response is DER-encoded here, so the stored bytes do not follow later changes to the
    // response object.
    this.response_bytes = response.getDEREncoded();
  }

  
   /**
     * Конструктор на основі масиву DER-кодованої структури OCSP-відповіді.
     *
     * Увага! error_msg буде дорівнювати null, а response_bytes - 
     * буде посиланням на переданий масив.
    */
   public OcspProxyResponse(byte[] response_bytes)
   {
     this.error_msg = null;
     this.response_bytes = response_bytes;
   }
  
  
 /**
   * Повертає об'єкт ASN.1, що являє собою поточний об'єкт OcspProxyResponse
   * у вигляді DER-структури.
  */
  @Override
  public DERObject toASN1Object()
  {
    ASN1EncodableVector v = new ASN1EncodableVector();
    // If succeeded() is true but response_bytes is null, the DEROctetString gets a null array.
    if(succeeded())
        v.add(new DEROctetString(this.response_bytes));
    else
        v.add(DERStringFactory.getInstance(this.error_msg));
    return new DERSequence(v);
  }
  
}
