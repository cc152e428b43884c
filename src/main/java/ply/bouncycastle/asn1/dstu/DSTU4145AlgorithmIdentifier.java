/*
 * Wraps an AlgorithmIdentifier for DSTU 4145 signatures and converts between DSTUSignParams and
 * the ASN.1 parameters sequence. The builder methods write a sequence holding either a named-curve
 * OID or an explicit ECBinary element, optionally followed by an S-box element, and pick the
 * algorithm OID from the byte order. Every constructor lets the superclass store the OID and
 * parameters, then calls parse_parameters. That call checks the OID, derives little_endian and
 * fills parameters, named_curve_oid and force_sbox_inclusion from the sequence. The public fields
 * are therefore only meaningful once construction has finished.
 */
package ply.bouncycastle.asn1.dstu;

import com.lorrivel.DSTU4145Core.DSTUInvalidDomainParamsException;
import com.lorrivel.DSTU4145Core.DSTUInvalidPolyException;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.ccx509.core.crypto.CryptoOids;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.ixrodor.security.G28147Sblock;

import java.io.IOException;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class DSTU4145AlgorithmIdentifier extends AlgorithmIdentifier
{
	protected boolean little_endian;
	protected int version;
	protected DSTUSignParams parameters;
	public DSTUSignParams get_parameters()
	{
		return parameters;
	}
	public boolean is_little_endian()
	{
		return little_endian;
	}
	protected DERObjectIdentifier named_curve_oid=null;
	public DERObjectIdentifier get_name_curve_oid()
	{
		return this.named_curve_oid;
	}
	public boolean is_named_curve()
	{
		return named_curve_oid!=null;
	}
	/**
	 * Only the big-endian polynomial OID returns false; every other OID accepted by
	 * is_oid_supported is treated as little-endian.
	 */
	private static final boolean isAlgOidLittleEndian(ASN1ObjectIdentifier algOid) {
		if (algOid.equals(CryptoOids.id_dstu4145_pb_be)) {
			return false;
		}
		else {
			return true;
		}
	}
	
	/**
	 * parse_parameters sets this from whether the sequence has a second element. After the builder
	 * it is true whenever an S-box was written, either because inclusion was forced or because the
	 * S-box was not the default.
	 */
	protected boolean force_sbox_inclusion=false;
	public boolean is_sbox_forced()
	{
		return force_sbox_inclusion;
	}
	/**
	 * Conversion order matters. An existing instance is returned unchanged, any other
	 * AlgorithmIdentifier is rebuilt from its OID and parameters so they get parsed, and a raw
	 * sequence or bare OID goes to the matching constructor. Null returns null and any other type
	 * throws.
	 */
	public static DSTU4145AlgorithmIdentifier getInstance(Object o) {

        if (o == null) 
        {
            return null;
        }
        if (o instanceof DSTU4145AlgorithmIdentifier) 
        {
            return (DSTU4145AlgorithmIdentifier)o;
        }
         
		if (o instanceof AlgorithmIdentifier) 
		{
            final AlgorithmIdentifier algId =  (AlgorithmIdentifier)o;
            return new DSTU4145AlgorithmIdentifier(algId.getAlgorithm(), algId.getParameters());
		}
		if (o  instanceof ASN1Sequence) 
		{
            return new DSTU4145AlgorithmIdentifier((ASN1Sequence)o);
        }
		if (o instanceof DERObjectIdentifier) 
		{
			return new DSTU4145AlgorithmIdentifier((DERObjectIdentifier)o);
		}
        throw new IllegalArgumentException("Неизвестный объект в фабрике: " + o.getClass().getName());
    }
	public static DSTU4145AlgorithmIdentifier getInstance(DSTUSignParams sign_params,boolean little_endian)
	{
		return getInstance(sign_params,little_endian,false);
	}
	public static DSTU4145AlgorithmIdentifier getInstance(DSTUSignParams sign_params,boolean little_endian,boolean force_sbox_inclusion)
	{
		return getInstance(sign_params,little_endian,force_sbox_inclusion,true);
	}
	/**
	 * When forceNoStdCurve is false, named_curve_index stays -1 and the curve is always written
	 * explicitly. When it is true, a negative index from either lookup still falls through to the
	 * explicit ECBinary encoding.
	 */
	public static DSTU4145AlgorithmIdentifier getInstance(DSTUSignParams sign_params,boolean little_endian,boolean force_sbox_inclusion,boolean forceNoStdCurve)
	{
		ASN1EncodableVector parameters =new ASN1EncodableVector();
		DERObjectIdentifier algId = little_endian?DSTUObjectIdentifiers.dstu4145_pb_le:DSTUObjectIdentifiers.dstu4145_pb_dstu;
		int named_curve_index=-1;
		if (forceNoStdCurve)
		{
			if (sign_params.isNamedCurve())
				named_curve_index = sign_params.getNamedCurveIndex();
			else
				named_curve_index = DSTU4145NamedCurves.convert_to_named_curve_index(sign_params);
		}
		if(named_curve_index>=0)
		{
			DERObjectIdentifier named_curve_oid = DSTU4145NamedCurves.getOID(named_curve_index);		
			parameters.add(named_curve_oid);
		}
		else
		{
			DSTU4145ECBinary ecBinary = new DSTU4145ECBinary(sign_params, little_endian);
			parameters.add(ecBinary);
		}
		// The S-box must be appended after the curve element because parse_parameters reads
		// position 1 as the S-box.
		if (force_sbox_inclusion || !sign_params.getSblock().is_default())
		{			
			DSTUSblockObject sbox_object = new DSTUSblockObject(sign_params.getSblock());
			parameters.add(sbox_object);
		}		
		DERSequence params_seq = new DERSequence(parameters);
        // The constructor parses the sequence just built, so it is validated and read back into
        // the fields straight away.
        return new DSTU4145AlgorithmIdentifier(algId,params_seq);
	}
	   public DSTU4145AlgorithmIdentifier(DERObjectIdentifier objectId) 
	   {
		   super(objectId);
		   parameters = null;
		   parse_parameters();
	   }
	   /**
	    * The bytes are decoded as DER. A decoding IOException is rethrown as
	    * IllegalArgumentException, and the algorithm OID is chosen from the flag the same way the
	    * builder chooses it.
	    */
	   public static DSTU4145AlgorithmIdentifier getInstance(boolean little_endian,byte[] der_params) 
	   {
		   try
		   {
			   ASN1ObjectIdentifier algId = little_endian?DSTUObjectIdentifiers.dstu4145_pb_le:DSTUObjectIdentifiers.dstu4145_pb_dstu;
			   ASN1Object params_obj = ASN1Object.fromByteArray(der_params);
			   return new DSTU4145AlgorithmIdentifier(algId, params_obj);
		   }
		   catch(IOException e)
		   {
			   throw new IllegalArgumentException("Неприпустимий формат параметрів алгоритму цифового підпису.", e);
		   }
	   }
	   public DSTU4145AlgorithmIdentifier(String objectId) 
	   {
		   super(objectId);
		   parameters = null;
		   parse_parameters();
	   }
	   public static boolean is_oid_supported(ASN1ObjectIdentifier oid)
	   {
		   return JCEHelper.isDSTU4145AlgOid(oid);
	   }
	   /**
	    * If the identifier has no parameters, this only validates the OID and sets little_endian.
	    * The parameters field and named_curve_oid stay null.
	    */
	   protected void parse_parameters()
	   {
		   try
		   {
			   ASN1ObjectIdentifier algId = this.getAlgorithm();
			   if (!is_oid_supported(algId))
				   throw new IllegalArgumentException("Неприпустимий ідентифікатор алгоритма цифрового підпису: "+algId.getId());
			   little_endian = isAlgOidLittleEndian(algId);		   
			   DEREncodable asn1_parameters = this.getParameters();
			   if(asn1_parameters!=null)
			   {
				   // Parameters that are not a DERSequence raise a ClassCastException, which is
				   // rewrapped below.
				   DERSequence params_seq = (DERSequence)asn1_parameters;
				   // Exactly one or two elements are accepted: the curve, then an optional S-box.
				   if (params_seq.size() > 2 || params_seq.size() < 1)
                       throw new IllegalArgumentException("Неприпустима кількість об'єктів у 'parameters'");
				   
				   DERObjectIdentifier named_curve_oid = null;
				   DEREncodable o;
				   o = params_seq.getObjectAt(0);
                   if (o instanceof DERObjectIdentifier) 
                   {
                       named_curve_oid = (DERObjectIdentifier)o;
                       this.named_curve_oid = named_curve_oid;
                       // Named curves come from the curve table, and their byte order is then set
                       // to match the algorithm OID.
                       this.parameters = DSTU4145NamedCurves.getByOID(named_curve_oid);	
                       this.parameters.set_big_endian(!little_endian);
                   } 
                   else 
                   {
                	   DSTU4145ECBinary ecBinary;
                       // An already decoded ECBinary is used as is. A generic sequence is decoded
                       // using the byte order taken from the OID.
                       if(o instanceof DSTU4145ECBinary)
                    	   ecBinary = (DSTU4145ECBinary)o;
                       else if(o instanceof ASN1Sequence)
                    	   ecBinary = DSTU4145ECBinary.getInstance((ASN1Sequence)o, little_endian);
                       else
                    	   throw new java.lang.IllegalArgumentException("Неприпустимий об'єкт у полі ecBinary: " + o.getClass().getName());
                       this.parameters = ecBinary.getSignParams();
                   }	
                   DSTUSblockObject dke=null;
                   // A second element marks the S-box as forced, so re-encoding keeps it. Without
                   // one, a default G28147Sblock replaces whatever S-box the parameters object
                   // carried.
                   if(params_seq.size()==2)
                   {
                	   DEREncodable sbox = params_seq.getObjectAt(1);
                	   dke = DSTUSblockObject.getInstance(sbox);
                	   this.parameters.setSblock(dke.getSblock());
                	   force_sbox_inclusion = true;
                   }
                   else
                   {
                	   this.parameters.setSblock(new G28147Sblock());
                	   force_sbox_inclusion = false;
                   }
			   
			   }		  	
		   }
		   catch (ClassCastException e)
		   {
			   // All three failure kinds become IllegalArgumentException with the cause kept, so
			   // callers handle a single exception type.
			   throw new IllegalArgumentException("Неприпустимий формат параметрів алгоритму: " + e.getLocalizedMessage(), e);
		   }
		   catch(DSTUInvalidPolyException e)
		   {
			    throw new java.lang.IllegalArgumentException("Неприпустимий формат параметрів алгоритму: " + e.getLocalizedMessage(), e);		    		   
		   }
		   catch(DSTUInvalidDomainParamsException e)
		   {
			    throw new java.lang.IllegalArgumentException("Неприпустимий формат параметрів алгоритму: " + e.getLocalizedMessage(), e);		    		   
		   }			 
	   }
	/**
	 * The superclass stores the OID and parameters before parse_parameters reads them back through
	 * the getters.
	 */
	public DSTU4145AlgorithmIdentifier(DERObjectIdentifier objectId, DEREncodable parameters) {
		super(objectId, parameters);
		parse_parameters();
	}
	public DSTU4145AlgorithmIdentifier(ASN1Sequence seq) {
		super(seq);
		parse_parameters();
	}		
}
