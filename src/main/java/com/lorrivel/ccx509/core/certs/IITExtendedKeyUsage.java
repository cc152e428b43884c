package com.lorrivel.ccx509.core.certs;

import java.util.HashMap;
import java.util.Map;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERObjectIdentifier;

import ua.lorrivel.scm.ScmMediaType;

/**
 * Идентификаторы носителей ключей, используемые в сертификатах ІІТ, и их текстовые описания.
 */
public class IITExtendedKeyUsage
{
	/** Базовый идентификатор носителей ключей в сертификатах ІІТ. */
    public static final ASN1ObjectIdentifier id_secureMediaBase = new ASN1ObjectIdentifier("1.3.6.1.4.1.19398.1.1.8");

    /** Идентификатор носителя ключа: ключ ІІТ Кристал-1. */
    public static final ASN1ObjectIdentifier id_iitCrystal1      = id_secureMediaBase.branch("21");

  	/** Идентификатор носителя ключа: ключ ІІТ Алмаз-1К. */
    public static final ASN1ObjectIdentifier id_iitAlmaz1k       = id_secureMediaBase.branch("22");

  	/** Идентификатор носителя ключа: смарт-карта или ключ Автор 337. */
    public static final ASN1ObjectIdentifier id_avtor337         = id_secureMediaBase.branch("23");

  	/** Идентификатор носителя ключа: смарт-карта или ключ ДБО Софт iToken. */
    public static final ASN1ObjectIdentifier id_dboSoftIToken    = id_secureMediaBase.branch("24");

  	/** Идентификатор носителя ключа: ключ Авест AvestKey. */
    public static final ASN1ObjectIdentifier id_avestKey         = id_secureMediaBase.branch("25");

  	/** Идентификатор носителя ключа: ключ Ефіт. */
    public static final ASN1ObjectIdentifier id_efitKey          = id_secureMediaBase.branch("26");

  	/** Идентификатор носителя ключа: смарт-карта PlasticCard TEllipse3. */
    public static final ASN1ObjectIdentifier id_tellipse3        = id_secureMediaBase.branch("27");

  	/** Идентификатор носителя ключа: ID-карта гражданина. */
    public static final ASN1ObjectIdentifier id_idCard           = id_secureMediaBase.branch("28");

  	/** Идентификатор носителя ключа: криптомодуль ІІТ Гряда-61. */
    public static final ASN1ObjectIdentifier id_iitGryada61      = id_secureMediaBase.branch("29");

  	/** Идентификатор носителя ключа: SIM-карта ID HUB (MobileID). */
    public static final ASN1ObjectIdentifier id_idHub            = id_secureMediaBase.branch("30");

  	/** Идентификатор носителя ключа: криптомодуль ІІТ Гряда-301. */
    public static final ASN1ObjectIdentifier id_iitGryada301     = id_secureMediaBase.branch("31");

  	/** Идентификатор носителя ключа: смарт-карта или ключ Автор 338. */
    public static final ASN1ObjectIdentifier id_avtor338         = id_secureMediaBase.branch("34");

  	/** Идентификатор носителя ключа: криптомодуль Сайфер Шифр-HSM. */
    public static final ASN1ObjectIdentifier id_cipherHsm        = id_secureMediaBase.branch("35");

    /** Base OID of SIS tokens. */
    public static final ASN1ObjectIdentifier id_sisToken = new ASN1ObjectIdentifier("1.3.6.1.4.1.54069.1.1");
    /**
     * Sub-branches of this node give one OID per device model, e.g. id_sisDiamond2000 is
     * 1.3.6.1.4.1.54069.1.1.1.2; only the family OID itself has a text entry below.
     */
    public static final ASN1ObjectIdentifier id_sisDiamond = id_sisToken.branch("1");
    public static final ASN1ObjectIdentifier id_sisDiamond1000 = id_sisDiamond.branch("1");
    public static final ASN1ObjectIdentifier id_sisDiamond2000 = id_sisDiamond.branch("2");
    public static final ASN1ObjectIdentifier id_sisDiamond3000 = id_sisDiamond.branch("3");
    public static final ASN1ObjectIdentifier id_sisDiamond4000 = id_sisDiamond.branch("4");
    /** Base OID of SIS HSM. */
    public static final ASN1ObjectIdentifier id_sisHsm = new ASN1ObjectIdentifier("1.3.6.1.4.1.54069.1.2");
    /**
     * Same layout as the token branch: id_sisOlympMini is 1.3.6.1.4.1.54069.1.2.1.2, and none of
     * these HSM OIDs appear in the text map.
     */
    public static final ASN1ObjectIdentifier id_sisOlymp = id_sisHsm.branch("1");
    public static final ASN1ObjectIdentifier id_sisOlympHs = id_sisOlymp.branch("1");
    public static final ASN1ObjectIdentifier id_sisOlympMini = id_sisOlymp.branch("2");

    /**
     * Holds only constants and static lookups, so no instance is ever created.
     */
    private IITExtendedKeyUsage() {}

    /* map of iitMediaOid to human readable text  */
    private static final Map<ASN1ObjectIdentifier, String> iitMediaOidToTextMap;

    static {
      // The map is filled completely before being published to the static field, so readers never
      // see a partial map.
      HashMap<ASN1ObjectIdentifier, String> map = new HashMap<ASN1ObjectIdentifier, String>();

    	// Keys are compared by OID value, so any ASN1ObjectIdentifier with the same dotted string
    	// finds its entry; an OID not listed here yields null text.
    	map.put(id_iitCrystal1,     "е. ключ ІІТ Кристал-1");
    	map.put(id_iitAlmaz1k,      "е. ключ ІІТ Алмаз-1К");
    	map.put(id_avtor337,        "смарт-карта чи е. ключ Автор 337");
    	map.put(id_dboSoftIToken,   "смарт-карта чи е. ключ ДБО Софт iToken");
    	map.put(id_avestKey,        "е. ключ Авест AvestKey");
    	map.put(id_efitKey,         "е. ключ Ефіт");
    	map.put(id_tellipse3,       "смарт-карта PlasticCard TEllipse3");
    	map.put(id_idCard,          "ID-карта громадянина (БЕН)");
    	map.put(id_iitGryada61,     "криптомодуль ІІТ Гряда-61");
    	map.put(id_idHub,           "SIM-карта ID HUB (MobileID)");
    	map.put(id_iitGryada301,    "криптомодуль ІІТ Гряда-301");
    	map.put(id_avtor338,        "смарт-карта чи е. ключ Автор 338");
    	map.put(id_cipherHsm,       "криптомодуль Сайфер Шифр-HSM");

      // Only the family OID maps to text: a certificate carrying a specific model OID such as
      // id_sisDiamond1000 gets null.
      map.put(id_sisDiamond, "Ключі електронні DIAMOND");

    	iitMediaOidToTextMap = map;
    }

    /* map of ScmMediaType to iitMediaOid */
    private static final Map<ScmMediaType, ASN1ObjectIdentifier> scmMediaTypeToIITMediaOIDMap;

    static {
      // Despite the variable name, this maps media type to OID; several OIDs (ID-card, Gryada, ID
      // HUB, Avtor 338) have no ScmMediaType entry and are never produced from a media type.
      HashMap<ScmMediaType, ASN1ObjectIdentifier> oidToMediaTypeMap = new HashMap<ScmMediaType, ASN1ObjectIdentifier>();

      oidToMediaTypeMap.put(ScmMediaType.IIT_CRYSTAL1,    id_iitCrystal1);
      oidToMediaTypeMap.put(ScmMediaType.IIT_ALMAZ1K,     id_iitAlmaz1k);
      oidToMediaTypeMap.put(ScmMediaType.MEDIA_AUTHOR,    id_avtor337);
      oidToMediaTypeMap.put(ScmMediaType.BIFIT_ITOKEN,    id_dboSoftIToken);
      oidToMediaTypeMap.put(ScmMediaType.MEDIA_AVEST_KEY_UA, id_avestKey);
      oidToMediaTypeMap.put(ScmMediaType.EFIT_KEY,        id_efitKey);
      oidToMediaTypeMap.put(ScmMediaType.PLASTICCARD,     id_tellipse3);
      oidToMediaTypeMap.put(ScmMediaType.CIPHER_HSM,      id_cipherHsm);

      oidToMediaTypeMap.put(ScmMediaType.SIS_DIAMOND, id_sisDiamond);

      scmMediaTypeToIITMediaOIDMap = oidToMediaTypeMap;
    }

    /**
     * Возвращает строку (на укр. языке), соответствующую носителю ключа ІІТ (наполнению поля mediaStore).
     *
     * @param mediaOid OID носителя ключа ІІТ.
     *
     * @return текстовое описание носителя ключа или null, если no such OID.
     */
    public static String iitMediaOidToText(DERObjectIdentifier mediaOid)
    {
      // Re-creates the identifier from its dotted string so the lookup matches keys by value
      // regardless of the argument's runtime class.
      ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(mediaOid.getId());
      String text = iitMediaOidToTextMap.get(oid);
      return text;
    }

    /**
     * Возвращает строку (на укр. языке), соответствующую носителю ключа ІІТ (наполнению поля mediaStore).
     *
     * @param mediaOid OID носителя ключа ІІТ.
     *
     * @return текстовое описание носителя ключа или null, если no such OID.
     */
    public static String iitMediaOidToText(ASN1ObjectIdentifier mediaOid)
    {
      String text = iitMediaOidToTextMap.get(mediaOid);
      return text;
    }

    /**
     * Возвращает IIT OID типа носителя закрытого ключа по заданному типу носителя ScmMediaType.
     * В случае отсутствия данных для указанного типа носителей ключей возвращает null.
     *
     * @param mediaType тип носителей ключей.
     *
     * @return OID, соответствующий ИИТ идентификатору типа носителей, или null в случае неопределённого типа носителей.
     */
    public static ASN1ObjectIdentifier scmMediaTypeToIITMediaOID(ScmMediaType mediaType)
    {
      // Unmapped media types and a null argument both give null, since HashMap accepts a null key
      // lookup.
      ASN1ObjectIdentifier oid = scmMediaTypeToIITMediaOIDMap.get(mediaType);
      return oid;
    }

    /* Returns the map of media OIDs to their text descriptions. */
    public static Map<? extends ASN1ObjectIdentifier, String> getOidToStringMap()
    {
      // Returns the live internal map; callers that modify it change lookups for the whole class.
      return iitMediaOidToTextMap;
    }

}
