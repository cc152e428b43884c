/*
 * Holds fixed lookup tables for the ten DSTU 4145 named curves, filled once in the static
 * initializer when the class loads. Each curve size has two identifiers, an le and a dstu variant,
 * and both map to the same parameter object from DSTUSignParams.getNamedInstance, whose index 0 to
 * 9 follows the size order 163 to 431. Name strings map to identifiers and back through two
 * further maps. Lookups by identifier or name return a new DSTUSignParams built from the stored
 * one. getOID(int) turns an index into the le identifier, and convert_to_named_curve_index goes
 * the other way by comparing domain parameters.
 */
package ply.bouncycastle.asn1.dstu;

import com.lorrivel.DSTU4145Core.DSTUDomainParams;
import com.lorrivel.DSTU4145Core.DSTUSignParams;

import java.util.HashMap;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERObjectIdentifier;

//DSTU4145 named curves parameters

public class DSTU4145NamedCurves {

	/**
	 * Name string to identifier, 20 entries; the keys are the identifier constant names written
	 * out exactly, so lookups are case-sensitive and need the full name.
	 */
	static final HashMap<String, DERObjectIdentifier> objIds = new HashMap<String, DERObjectIdentifier>();
	/**
	 * Identifier to curve parameters, 20 entries sharing 10 objects; every identifier in objIds
	 * also has an entry here, and getByName relies on that.
	 */
	static final HashMap<DERObjectIdentifier, DSTUDomainParams> params = new HashMap<DERObjectIdentifier, DSTUDomainParams>();
	/**
	 * Inverse of objIds, identifier to name string; the two maps must be changed together or
	 * getName and getOID stop agreeing.
	 */
	static final HashMap<ASN1ObjectIdentifier, String> names = new HashMap<ASN1ObjectIdentifier, String>();

	
	static {
		//SECT 163
		DSTUSignParams pars = DSTUSignParams.getNamedInstance(0);
		
		// Index 0 gives the 163 curve and goes under both identifiers. Each later block raises the
		// index by one, and getOID(int) and convert_to_named_curve_index depend on that order.
		params.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_163, pars);
		params.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_163, pars);
		
		//SECT 167
		pars = DSTUSignParams.getNamedInstance(1);
		params.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_167, pars);
		params.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_167, pars);

		//SECT 173
		pars = DSTUSignParams.getNamedInstance(2);
		params.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_173, pars);
		params.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_173, pars);

		//SECT 179
		pars = DSTUSignParams.getNamedInstance(3);
		params.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_179, pars);
		params.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_179, pars);

		//SECT 191
		pars = DSTUSignParams.getNamedInstance(4);
		params.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_191, pars);
		params.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_191, pars);

		//SECT 233
		pars = DSTUSignParams.getNamedInstance(5);
		params.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_233, pars);
		params.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_233, pars);

		//SECT 257
		pars = DSTUSignParams.getNamedInstance(6);
		params.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_257, pars);
		params.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_257, pars);

		//SECT 307
		pars = DSTUSignParams.getNamedInstance(7);
		params.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_307, pars);
		params.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_307, pars);

		//SECT 367
		pars = DSTUSignParams.getNamedInstance(8);
		params.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_367, pars);
		params.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_367, pars);

		//SECT 431
		pars = DSTUSignParams.getNamedInstance(9);
		params.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_431, pars);
		params.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_431, pars);

        // Each key is the text of the constant it maps to, e.g. "dstu4145_pb_dstu_nc_257" gives
        // DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_257.
        objIds.put("dstu4145_pb_dstu_nc_163", DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_163);
        objIds.put("dstu4145_pb_dstu_nc_167", DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_167);
        objIds.put("dstu4145_pb_dstu_nc_173", DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_173);
        objIds.put("dstu4145_pb_dstu_nc_179", DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_179);
        objIds.put("dstu4145_pb_dstu_nc_191", DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_191);
        objIds.put("dstu4145_pb_dstu_nc_233", DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_233);
        objIds.put("dstu4145_pb_dstu_nc_257", DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_257);
        objIds.put("dstu4145_pb_dstu_nc_307", DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_307);
        objIds.put("dstu4145_pb_dstu_nc_367", DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_367);
        objIds.put("dstu4145_pb_dstu_nc_431", DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_431);

        objIds.put("dstu4145_pb_le_nc_163", DSTUObjectIdentifiers.dstu4145_pb_le_nc_163);
        objIds.put("dstu4145_pb_le_nc_167", DSTUObjectIdentifiers.dstu4145_pb_le_nc_167);
        objIds.put("dstu4145_pb_le_nc_173", DSTUObjectIdentifiers.dstu4145_pb_le_nc_173);
        objIds.put("dstu4145_pb_le_nc_179", DSTUObjectIdentifiers.dstu4145_pb_le_nc_179);
        objIds.put("dstu4145_pb_le_nc_191", DSTUObjectIdentifiers.dstu4145_pb_le_nc_191);
        objIds.put("dstu4145_pb_le_nc_233", DSTUObjectIdentifiers.dstu4145_pb_le_nc_233);
        objIds.put("dstu4145_pb_le_nc_257", DSTUObjectIdentifiers.dstu4145_pb_le_nc_257);
        objIds.put("dstu4145_pb_le_nc_307", DSTUObjectIdentifiers.dstu4145_pb_le_nc_307);
        objIds.put("dstu4145_pb_le_nc_367", DSTUObjectIdentifiers.dstu4145_pb_le_nc_367);
        objIds.put("dstu4145_pb_le_nc_431", DSTUObjectIdentifiers.dstu4145_pb_le_nc_431);

        names.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_163, "dstu4145_pb_dstu_nc_163");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_167, "dstu4145_pb_dstu_nc_167");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_173, "dstu4145_pb_dstu_nc_173");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_179, "dstu4145_pb_dstu_nc_179");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_191, "dstu4145_pb_dstu_nc_191");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_233, "dstu4145_pb_dstu_nc_233");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_257, "dstu4145_pb_dstu_nc_257");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_307, "dstu4145_pb_dstu_nc_307");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_367, "dstu4145_pb_dstu_nc_367");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_431, "dstu4145_pb_dstu_nc_431");

        names.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_163, "dstu4145_pb_le_nc_163");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_167, "dstu4145_pb_le_nc_167");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_173, "dstu4145_pb_le_nc_173");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_179, "dstu4145_pb_le_nc_179");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_191, "dstu4145_pb_le_nc_191");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_233, "dstu4145_pb_le_nc_233");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_257, "dstu4145_pb_le_nc_257");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_307, "dstu4145_pb_le_nc_307");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_367, "dstu4145_pb_le_nc_367");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_431, "dstu4145_pb_le_nc_431");
	}
	
	//Copy of the named curve parameters registered for the given OID, or null
	public static DSTUSignParams getByOID(DERObjectIdentifier oid) {
				
        // An identifier that is not among the 20 registered ones gives null here, so the method
        // returns null instead of building parameters.
        DSTUSignParams alg_params = (DSTUSignParams) params.get(oid);
        if(null != alg_params) {
        	return new DSTUSignParams(alg_params);
        }
        
        return null;
	}

    /**
     * Returns the key set of objIds itself, a view backed by the map, so it lists all 20 names and
     * removing from it removes entries from the table.
     */
    public static Set<String> getNames() {
        return objIds.keySet();
    }

    /**
     * Resolves the name to an identifier through objIds, then to parameters through params. An
     * unknown name gives null, and every known name has parameters, so the DSTUSignParams
     * constructor never receives null here.
     */
    public static DSTUSignParams getByName(String name) {
        DERObjectIdentifier oid = objIds.get(name);
        if(oid != null) {
            return new DSTUSignParams((DSTUSignParams) params.get(oid));
        }
        return null;
    }

    /**
     * Returns null for an identifier that is not registered.
     */
    public static String getName(DERObjectIdentifier oid) {
        return names.get(oid);
    }

    public static DERObjectIdentifier getOID(String name) {
        return objIds.get(name);
    }

    /**
     * Only the le identifiers are returned; e.g. index 6 gives dstu4145_pb_le_nc_257. Any index
     * outside 0 to 9 throws IllegalArgumentException with the index in its message.
     */
    public static DERObjectIdentifier getOID(int named_curve_index) {
        switch (named_curve_index) {
            case 0:
                return DSTUObjectIdentifiers.dstu4145_pb_le_nc_163;
            case 1:
                return DSTUObjectIdentifiers.dstu4145_pb_le_nc_167;
            case 2:
                return DSTUObjectIdentifiers.dstu4145_pb_le_nc_173;
            case 3:
                return DSTUObjectIdentifiers.dstu4145_pb_le_nc_179;
            case 4:
                return DSTUObjectIdentifiers.dstu4145_pb_le_nc_191;
            case 5:
                return DSTUObjectIdentifiers.dstu4145_pb_le_nc_233;
            case 6:
                return DSTUObjectIdentifiers.dstu4145_pb_le_nc_257;
            case 7:
                return DSTUObjectIdentifiers.dstu4145_pb_le_nc_307;
            case 8:
                return DSTUObjectIdentifiers.dstu4145_pb_le_nc_367;
            case 9:
                return DSTUObjectIdentifiers.dstu4145_pb_le_nc_431;
            default:
                throw new IllegalArgumentException("недопустимый номер именованной кривой: " + String.valueOf(named_curve_index));
        }
    }

    /**
     * Treats two parameter sets as the same curve when field, base point and base point order
     * match. Other values such as the coefficients or the S-box are not compared, and two sets
     * that both lack a base point count as different.
     */
    private static boolean equals_domain_params(DSTUDomainParams left, DSTUDomainParams right) {
        if(!left.getField().equals(right.getField())) {
            return false;
        }

        // If exactly one side has a base point, the curves differ.
        if((null == left.getBasePointEC() && null != right.getBasePointEC()) ||
            (null != left.getBasePointEC() && null == right.getBasePointEC())) {
            return false;
        }

        if(null != left.getBasePointEC()) {
            if(!left.getBasePointEC().equals(right.getBasePointEC())) {
                return false;
            }

            // Order is compared with compareTo, so numerically equal values match.
            if(left.getBasePointOrder().compareTo(right.getBasePointOrder()) != 0) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Tries the named curves in index order 0 to 9, building each with getNamedInstance, and
     * returns the first whose field, base point and order match; -1 means no named curve matches.
     * For example, parameters equal to getNamedInstance(6) on those three values give 6, and
     * getOID(6) then yields the le 257 identifier.
     */
    public static int convert_to_named_curve_index(DSTUSignParams params) {
        for(int index = 0; index <= 9; ++index) {
            DSTUSignParams named_params = DSTUSignParams.getNamedInstance(index);
            if(equals_domain_params(params, named_params)) {
                return index;
            }
        }

        return -1;
    }
}
