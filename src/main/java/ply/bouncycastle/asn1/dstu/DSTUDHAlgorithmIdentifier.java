package ply.bouncycastle.asn1.dstu;

import com.lorrivel.DSTU4145Core.DSTUDHDomainParams;
import com.ixrodor.security.G28147Sblock;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class DSTUDHAlgorithmIdentifier extends AlgorithmIdentifier
{
  protected DERObjectIdentifier named_curve_oid;

  protected int version;

  /**
   * Сказує, чи використовується при кодуванні діапазонів елемента порядок
   * перетворення "від найменшого розряду до старшого".
   */
  protected boolean reversed_byte_order;

  protected DSTUDHDomainParams parameters;

  public DSTUDHDomainParams get_parameters() {
    return parameters;
  };


  public DERObjectIdentifier get_named_curve_oid() {
    return named_curve_oid;
  };

  public boolean is_named_curve() {
    return (named_curve_oid != null);
  }

  /**
   * Статичний метод фабрики, повертає об'єкт DSTUDHAlgorithmIdentifier.
   * @param o Об'єкт типу DSTUDHAlgorithmIdentifier, AlgorithmIdentifier,
   *          ASN1Sequence або DERObjectIdentifier.
   * @return Об'єкт DSTUDHAlgorithmIdentifier.
   * @throws IllegalArgumentException Якщо o не один з допустимих типів.
   */
  public static DSTUDHAlgorithmIdentifier getInstance(Object o)
  {
      if (o == null)
      {
          return null;
      }

      if (o instanceof DSTUDHAlgorithmIdentifier)
      {
          return (DSTUDHAlgorithmIdentifier)o;
      }

      if (o instanceof AlgorithmIdentifier)
      {
          AlgorithmIdentifier algId = (AlgorithmIdentifier)o;

          // A plain AlgorithmIdentifier is rebuilt so its parameters pass through parseParameters
          // and are checked.
          return new DSTUDHAlgorithmIdentifier(algId.getObjectId(),
                  algId.getParameters());
      }

      if (o instanceof ASN1Sequence)
      {
          return new DSTUDHAlgorithmIdentifier((ASN1Sequence)o);
      }

      if (o instanceof DERObjectIdentifier) {
        return new DSTUDHAlgorithmIdentifier((DERObjectIdentifier)o);
      }

      throw new IllegalArgumentException(
              "Непідтримуваний об'єкт у фабриці: " + o.getClass().getName());
  }

  /**
   * Статичний метод фабрики, повертає об'єкт DSTUDHAlgorithmIdentifier за
   * об'єктом DSTUDHDomainParams.
   * @param dh_params Параметри Діффі-Геллмана на еліптичній кривій
   *                  у вигляді об'єкта DSTUDHDomainParams.
   * @return Об'єкт DSTUDHAlgorithmIdentifier.
   */
   public static DSTUDHAlgorithmIdentifier getInstance(DSTUDHDomainParams dh_params) {

     ASN1EncodableVector parameters = new ASN1EncodableVector();
     DERObjectIdentifier algId = DSTUObjectIdentifiers.dstu_dh_pb;

     int named_curve_index;

     if(dh_params.isNamedCurve()) {
       named_curve_index = dh_params.getNamedCurveIndex();
     } else {
       // Explicit parameters that match a known curve are encoded as that curve's OID, which gives
       // a shorter encoding; a negative index means no match.
       named_curve_index = DSTUDHNamedCurves.convert_to_named_curve_index(dh_params);
     };

     if (named_curve_index >= 0) {
       DERObjectIdentifier named_curve_oid = DSTUDHNamedCurves.getOID(named_curve_index);
       parameters.add(named_curve_oid);
     } else {
       DSTUDHECBinary ecBinary = new DSTUDHECBinary(dh_params);
       parameters.add(ecBinary);
     };

     G28147Sblock dh_sbox = dh_params.getSblock();
     // The s-block is written only when it is not the default one; parseParameters puts the
     // default back when it is missing, so both forms decode to the same s-block.
     if(!dh_sbox.is_default()) {
       // Якщо s-блок відрізняється від стандартного, то кодуємо як sBox
       parameters.add(new DSTUSblockObject(dh_sbox));
     };

     DERSequence params_seq = new DERSequence(parameters);
     return new DSTUDHAlgorithmIdentifier(algId, params_seq);
   }

  public DSTUDHAlgorithmIdentifier(DERObjectIdentifier objectId) {
    // Built without parameters, so get_parameters returns null and is_named_curve returns false.
    super(objectId);
    parameters = null;
  };

  /**
   * Створює об'єкт із заданим рядком ідентифікатора алгоритму.
   *
   * @param objectId Рядок ідентифікатора алгоритму.
   */
  public DSTUDHAlgorithmIdentifier(String objectId) {
    super(objectId);
    parameters = null;
  };

  public static boolean is_oid_supported(DERObjectIdentifier oid) {
    return(oid.equals(DSTUObjectIdentifiers.dstu_dh_pb));
  };

  /**
   * Розбирає список параметрів з поля DEREncodable у формат
   * DSTUDHDomainParams.
   */
  protected void parseParameters()
  {
    try{
      DERObjectIdentifier algId = getObjectId();
      // Only the dstu_dh_pb algorithm is accepted; any other OID fails even before the parameters
      // are read.
      if(!algId.equals(DSTUObjectIdentifiers.dstu_dh_pb)) {
        throw new IllegalArgumentException(
            "Неприпустимий ідентифікатор алгоритму Діффі-Геллмана : "
            + algId.getId());
      };
      DEREncodable asn1_parameters = getParameters();

      // Missing parameters are allowed and leave parameters null.
      if (asn1_parameters != null) {

        // Only a DER sequence is accepted here; any other encoding becomes a ClassCastException
        // and is reported as a bad format.
        DERSequence params_seq = (DERSequence) asn1_parameters;

        /*
          Список параметрів: ідентифікатор кривої (OBJECT IDENTIFIER)
          або повний опис кривої (ecBinary, SEQUENCE), за яким
          необов'язково йде s-блок.
        */

        if(params_seq.size()>2 || params_seq.size()<1) {
          throw new IllegalArgumentException(
              "Неприпустима кількість об'єктів у 'parameters'");
        };

        DEREncodable o = params_seq.getObjectAt(0);

        if (o instanceof DERObjectIdentifier) {

          // Окремий ідентифікатор кривої
          named_curve_oid = (DERObjectIdentifier)o;
          // Only curves with a known OID set named_curve_oid; curves given in full leave it null.
          parameters = DSTUDHNamedCurves.getByOID(named_curve_oid);

        } else if (o instanceof ASN1Sequence) {

          // Задана повністю описана крива
          DSTUDHECBinary ecBinary = DSTUDHECBinary.getInstance((ASN1Sequence)o);
          parameters = ecBinary.getParams();

        } else {
          throw new IllegalArgumentException("Неприпустимий об'єкт у полі ecBinary");
        };

        DSTUSblockObject dke = null;

        if(params_seq.size() == 2) {
          // S-блок викорситовуваного шифру заданий явно.
          dke = DSTUSblockObject.getInstance(params_seq.getObjectAt(1));
          // parameters is assumed non-null here; if getByOID returns null for an unknown OID, this
          // line throws a NullPointerException.
          parameters.setSblock(dke.getSblock());
        } else {
          // The default s-block is applied when none is given, so parameters always carries an
          // s-block after parsing.
          parameters.setSblock(new G28147Sblock());
        };

      };

    } catch (ClassCastException cce) {
      // The cause is dropped, so the original exception is not kept in the stack trace.
      throw new IllegalArgumentException(
          "Неприпустимий формат параметрів алгоритму Діффі-Геллмана.");
    }
  };

  /**
   * Створює об'єкт з ідентифікатора алгоритму та його параметрів.
   *
   * @param objectId Ідентифікатор алгоритму.
   * @param parameters Параметри алгоритму.
   */
  public DSTUDHAlgorithmIdentifier(
          DERObjectIdentifier objectId,
          DEREncodable         parameters)
      {
          super(objectId, parameters);
          parseParameters();
      }

  /**
   * Конструктор із методом getInstance.
   *
   * @param seq Послідовність, закодована в DSTUDHAlgorithmIdentifier.
   */
  public DSTUDHAlgorithmIdentifier(ASN1Sequence seq)
  {
    super(seq);
    parseParameters();
  }
}
