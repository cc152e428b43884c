package com.lorrivel.ccx509.core.tsa;

import com.lorrivel.ccx509.CCX509TimeStampResponse;
import com.lorrivel.ccx509.core.utils.DERStringFactory;

import java.io.IOException;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERString;

/**
 * Реалізує формат відповіді TSA-проксі: послідовність з одного елемента, що
 * містить або рядок повідомлення про помилку, або байти відповіді TSA.
 * 
 * <p>
 * Під час роботи з відповіддю об'єкт прийнятно завантажити методом
 * getInstance() або методом від масиву байтів.
 * 
 */
public class TsaProxyResponse extends ASN1Encodable {

   protected String error_message;

   protected byte[] response_bytes;

   /**
    * Успішною вважається відповідь, що не містить повідомлення про помилку.
    * 
    * @return true, якщо відповідь не містить повідомлення про помилку.
    * 
    */
   public boolean succeeded() {
      // A null error message means success even when response_bytes is also null, as after the
      // byte-array constructor is given null.
      if (null == error_message)
         return true;
      return false;
   }

   /**
    * Повертає масив байтів, що являє собою послідовність об'єкта
    * CCX509TimeStampResponse.
    * 
    * @return null для помилкової відповіді.
    * 
    */
   public byte[] get_response_bytes() {
      return response_bytes;
   }

   /**
    * Якщо відповідь є помилковою, повертає рядок повідомлення про помилку.
    */
   public String get_error_message() {
      return error_message;
   }

   /**
    * Повертає екземпляр відповіді TSA-проксі на заданий об'єкт.
    * 
    * @throws IllegalArgumentException
    *             неприйнятний об'єкт для перетворення.
    * 
    */
   public static TsaProxyResponse getInstance(Object input) {
      if (null == input)
         return null;

      if (input instanceof TsaProxyResponse) {
         return (TsaProxyResponse) input;
      }

      if (input instanceof ASN1Sequence)
         return new TsaProxyResponse((ASN1Sequence) input);


      if (input instanceof byte[]) {
         try {
            ASN1InputStream ais = new ASN1InputStream((byte[]) input);
            DERObject obj = ais.readObject();
            // An empty byte array yields no object, which is reported as a bad format rather than
            // returning null.
            if (null == obj)
               throw new IllegalArgumentException(
                     "Неприпустимий формат відповіді TSA-проксі.");
            // The decoded object goes back through this factory, so only a sequence is accepted;
            // any other top-level type fails with the unsupported-object error.
            return getInstance(obj);
         } catch (IOException e) {
            throw new IllegalArgumentException(
                  "Неприпустимий формат відповіді TSA-проксі.", e);
         }
      }

      throw new IllegalArgumentException(
            "TsaProxyResponse: непідтримуваний об'єкт у фабриці: "
                  + input.getClass().getName());
   }

   /**
    * Виділяє об'єкт відповіді з заданої послідовності.
    * 
    * @throws IllegalArgumentException
    *             не розпізнана послідовність
    * 
    */
   public TsaProxyResponse(ASN1Sequence input_seq) {
      if (input_seq.size() < 1)
         throw new IllegalArgumentException(
               "Неприпустима кількість об'єктів у відповіді TSA-прокси: "
                     + input_seq.size());

      // Only the first element is read; any further elements in the sequence are ignored without
      // error.
      DEREncodable obj = input_seq.getObjectAt(0);
      // A string element marks an error reply; its text becomes the error message and no response
      // bytes are kept.
      if (obj instanceof DERString) {
         DERString str = (DERString) obj;
         error_message = str.getString();
         response_bytes = null;
      } else
      if (obj instanceof DEROctetString) {
         error_message = null;
         DEROctetString ostr = (DEROctetString) obj;
         response_bytes = ostr.getOctets();
      } else
         throw new IllegalArgumentException(
               "Неприпустимий формат відповіді TSA-проксі: "
                     + obj.getClass().getName());
   }

   /**
    * Створює об'єкт для відповіді з помилковим повідомленням.
    * 
    */
   public TsaProxyResponse(String msg) {
      error_message = msg;
      response_bytes = null;
   }

   /**
    * Створює об'єкт для успішної відповіді.
    * 
    */
   public TsaProxyResponse(CCX509TimeStampResponse tsResponse) {
      error_message = null;
      response_bytes = tsResponse.getEncoded();
   }

   /**
    * Створює об'єкт для відповіді, що є масивом байтів.
    * 
    */
   public TsaProxyResponse(byte[] data) {
      error_message = null;
      response_bytes = data;
   }

   /**
    * Повертає послідовність, яка описує поточний об'єкт відповіді TSA.
    */
   @Override
   public DERObject toASN1Object() {
      ASN1EncodableVector vector = new ASN1EncodableVector();

      // Encoding mirrors the sequence constructor: a non-null error message wins over response
      // bytes, so a round trip keeps the reply kind.
      if (null != error_message) {
         ASN1Object str = DERStringFactory.getInstance(error_message);
         vector.add(str);
      } else {
         vector.add(new DEROctetString(response_bytes));
      }
      return new DERSequence(vector);
   }
}
