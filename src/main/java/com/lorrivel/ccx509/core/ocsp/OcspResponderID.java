/*
 * Holds an OCSP responder identity, which is either an X.500 name or a key hash, and converts it
 * to and from the ASN.1 CHOICE that uses explicit tag 1 for the name and tag 2 for the hash. Each
 * constructor fills one of the two fields and leaves the other null. getInstance picks a path by
 * input type: streams are read to one object, which is passed back to getInstance, so a tagged
 * object from a stream ends up in the tagged branch. equals, hashCode, toString and toASN1Object
 * all check the name first and use the key hash only when the name is null.
 */
package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.utils.X509NameUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1TaggedObject;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.ocsp.ResponderID;
import ply.bouncycastle.asn1.x500.X500Name;

//-------------------------------------------------------------------------------------------------
/*
```java
ResponderID  ::= CHOICE {
 byName 			    [1] X500Name,
 byKey    			   [2] KeyHash }

 KeyHash ::= OCTET STRING
```
 */

public class OcspResponderID extends ASN1Encodable
{
   /**
    * Filled for the byName form; null when the identifier was built from a key hash.
    */
   protected final X500Principal name;
   /**
    * Filled for the byKey form; null when name is set.
    */
   protected final KeyIdentifier keyHash;

   public OcspResponderID(KeyIdentifier keyId)
   {
      if(null == keyId)
         throw new NullPointerException();
      else
         this.keyHash = keyId;
      this.name = null;
   }


   public OcspResponderID(X500Principal name)
   {
      if(null == name)
         throw new NullPointerException();
      else
         this.name = name;
      this.keyHash = null;
   }


   public OcspResponderID(X500Name name)
   {
      this(X509NameUtils.toX500Principal(name));
   }


   public OcspResponderID(byte[] hashValue)
   {
      this(new KeyIdentifier(hashValue));
   }


   /**
    * Takes the library object's name if it has one, otherwise its key hash; the constructor throws
    * if neither is present.
    */
   public OcspResponderID(ResponderID id)
   {
      X500Name name = id.getName();
      if(null != name) {
         this.name = X509NameUtils.toX500Principal(name);
         this.keyHash = null;
      }
      else {
         byte[] keyHash = id.getKeyHash();
         if(null != keyHash) {
            this.keyHash = new KeyIdentifier(keyHash);
            this.name = null;
         }
         else
            throw new IllegalArgumentException("Неприпустимий формат ResponderID - відсутні дані.");
      }
   }


   
   /**
    * A null input or an existing instance is returned unchanged; an untagged OCTET STRING is
    * treated as a bare key hash without any tag.
    */
   public static OcspResponderID getInstance(Object o)
   {
      if(null == o || o instanceof OcspResponderID)
         return (OcspResponderID) o;
      else if(o instanceof ASN1OctetString)
         return new OcspResponderID(new KeyIdentifier(((ASN1OctetString) o).getOctets()));
      else if(o instanceof KeyIdentifier)
         return new OcspResponderID((KeyIdentifier) o);
      else if(o instanceof ResponderID)
         return new OcspResponderID((ResponderID) o);
      else if(o instanceof X500Name)
         return new OcspResponderID(X509NameUtils.toX500Principal((X500Name) o));
      else if(o instanceof ASN1TaggedObject) {
        try{
           ASN1TaggedObject tagged = (ASN1TaggedObject)o;
           // The tag number chooses the CHOICE branch: [1] is read as an explicitly tagged
           // X500Name and [2] as an explicitly tagged OCTET STRING, so [2] holding hash bytes
           // becomes a KeyIdentifier.
           if(tagged.getTagNo() == 1) {
             X500Name name = X500Name.getInstance(tagged, true);
             return new OcspResponderID(name);
           } else if(tagged.getTagNo() == 2){
             ASN1OctetString ostr =  ASN1OctetString.getInstance(tagged, true);
             return new OcspResponderID(ostr.getOctets());
           } else 
             throw new IllegalArgumentException("Неприпустимий номер тега: "+tagged.getTagNo());
         
         }catch(IllegalArgumentException | ClassCastException ex){
           // Casting failures and inner argument errors are rethrown as one
           // IllegalArgumentException, with the original kept as its cause.
           throw new IllegalArgumentException("Помилка у форматі OcspResponderID: "+
                                              ex.getLocalizedMessage(),ex);
         }
      } else if(o instanceof ASN1InputStream) {
        try{
          DERObject der = ((ASN1InputStream)o).readObject();
          // The object read here goes through the full dispatch again, so a tagged object takes
          // the tagged branch and a plain OCTET STRING takes the key-hash branch.
          return getInstance(der);
        }catch(IOException ex){
          throw new IllegalArgumentException("Помилка у форматі OcspResponderID: "+
                                             ex.getLocalizedMessage(), ex);
        }
      } else if(o instanceof InputStream) {
          // Closing the ASN.1 wrapper at the end of this block also closes the caller's stream,
          // because the wrapper is a filter stream over it.
          try(ASN1InputStream ais = new ASN1InputStream((InputStream)o)){
            return getInstance(ais);
          }catch(IOException ex) {
            throw new IllegalArgumentException("Помилка у форматі OcspResponderID: "+
                                               ex.getLocalizedMessage(), ex);
          }
      }
      else
         throw new IllegalArgumentException("Непідтримуваний тип об'єкта у фабриці: " + o.getClass().getName());
   }




   
   public X500Principal getName()
   {
      return name;
   }


   
   public KeyIdentifier getKeyId()
   {
      return keyHash;
   }

   
   @Override
   public boolean equals(Object o)
   {
      // Comparing classes means an instance of a subclass never equals a base-class instance, even
      // with the same data.
      if(o == null || o.getClass() != getClass())
         return false;
      else {
         final OcspResponderID right = (OcspResponderID) o;
         // Two names are compared with the principal comparator, and two key ids with their own
         // equals; a name-only identifier against a hash-only one is always unequal.
         if(getName() != null && right.getName() != null)
            return X509NameUtils.getX500PrincipalComparator().equals(getName(), right.getName());
         else if(getKeyId() != null && right.getKeyId() != null)
            return getKeyId().equals(right.getKeyId());
         else
            return false; //нет необходимой инфы для сравнения
      }
   }


   @Override
   public int hashCode()
   {
      // Chooses its source in the same order as equals: the name's hash if present, otherwise the
      // key id's hash.
      if(null != getName())
         return getName().hashCode();
      else
         return getKeyId().hashCode();
   }



   @Override
   public DERObject toASN1Object()
   {
      // With explicit tagging the inner value keeps its own tag, so the byKey output is [2]
      // wrapping a full OCTET STRING.
      if(null != name) {
         X500Name x500Name = X509NameUtils.toX500Name(name);
         return new DERTaggedObject(true, 1, x500Name);  // byName
      }
      else // byKey
        return new DERTaggedObject(true, 2, new DEROctetString(keyHash.getBytes()));
   }





   @Override
   public String toString()
   {
      final StringBuilder sb = new StringBuilder();
      if(null != name) {
         sb.append("x500Name=");
         sb.append(X509NameUtils.nameToString(name));
      }
      else {
         sb.append("keyHash=");
         sb.append(keyHash);
      }
      return sb.toString();
   }

}
