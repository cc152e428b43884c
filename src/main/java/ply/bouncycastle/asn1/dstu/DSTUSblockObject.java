/*
 * Wraps the ASN.1 octet string that carries a compressed G28147Sblock substitution table. A null
 * octet string stands for the default table: getSblock then returns the shared defaultSbox, and
 * equals treats it as the bytes in defaultSboxEncoded. The factories accept null, an existing
 * container, a plain octet string or a tagged object. The table constructor compresses the table
 * before wrapping it.
 */
package ply.bouncycastle.asn1.dstu;

import com.ixrodor.security.G28147Sblock;

import java.security.InvalidKeyException;
import java.util.Arrays;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1TaggedObject;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;

/** Контейнер для подання таблиці замін
 *  у кодуванні ASN.1.
 */
public class DSTUSblockObject  extends ASN1Encodable {
	
	/**
	 * A single shared instance that getSblock returns whenever no octet string is held.
	 */
	public static final G28147Sblock defaultSbox=new G28147Sblock(); 
	/**
	 * The compressed default table, which lets equals compare a null container against an explicit
	 * encoding.
	 */
	public static final byte [] defaultSboxEncoded=G28147Sblock.compress(G28147Sblock.get_default_sbox());
	ASN1OctetString oSblock;
	
	
	
	/**
	 * The tagged object is unwrapped to an octet string, explicitly or implicitly as the flag
	 * says, and then handled by the Object factory.
	 */
	public static DSTUSblockObject getInstance(ASN1TaggedObject obj, boolean explicit){
		return getInstance(ASN1OctetString.getInstance(obj,explicit));
	}
	
	 /**
     * return a DSTUSblockObject object from the given object.
     *
     * @param obj the object we want converted.
     * @exception IllegalArgumentException if the object cannot be converted.
     */
	public static DSTUSblockObject getInstance(Object obj){
		
		 // Null in gives null out, and an existing container is returned as it is.
		 if (obj == null || obj instanceof DSTUSblockObject)
	        {
	            return (DSTUSblockObject)obj;
	        }
	        else if (obj instanceof ASN1OctetString)
	        {
	            return new DSTUSblockObject((ASN1OctetString)obj);
	        }
	        

	        throw new IllegalArgumentException("Invalid DSTUSblockObject: " + obj.getClass().getName());
		 
	}
	
	public DSTUSblockObject(ASN1OctetString s){
		oSblock=s;
	}
	
	public DSTUSblockObject(G28147Sblock Sblock){
		
		
		byte[] sbox=Sblock.GetSblock();
		sbox=G28147Sblock.compress(sbox);
		
		
		// If compress returns null, oSblock stays null, so getSblock yields the default table and
		// toASN1Object returns null.
		if(null!=sbox)
			this.oSblock=new DEROctetString(sbox);
		else oSblock=null;
	}
	
	
	
	public G28147Sblock getSblock(){
		G28147Sblock SBlock=null;
		try {
			if(null==oSblock) 
				return defaultSbox;
			
			// Invalid octets make the constructor throw InvalidKeyException, which is rethrown
			// below as IllegalArgumentException with the cause attached.
			SBlock=new G28147Sblock(oSblock.getOctets());
			
		} catch (InvalidKeyException e) {
			
			throw new IllegalArgumentException("Неприпустиме значення ДКЕ: "+e.getMessage(),e);
		}
		return SBlock;
	}
	
	public DERObject toASN1Object() {
		return oSblock;
	}
	public boolean equals(Object other){
		// Якщо це контейнер
		if (other instanceof DSTUSblockObject) {
			DSTUSblockObject right = (DSTUSblockObject) other;
			
			if(oSblock==null && right.oSblock==null){
				return true;
			}
			// Отримуємо Sbox зліва
 			byte []  lhSbox=(oSblock==null)?defaultSboxEncoded:oSblock.getOctets();
 			// Отримуємо Sbox справа
 			byte []  rhSbox=(right.oSblock==null)?defaultSboxEncoded:right.oSblock.getOctets();
 			// порівнюємо
			return Arrays.equals(lhSbox, rhSbox);
		}
		// Any object that is not a DSTUSblockObject, null included, is unequal.
		return false;
	}

};
