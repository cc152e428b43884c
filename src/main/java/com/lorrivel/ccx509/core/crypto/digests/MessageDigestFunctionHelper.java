/*
 * Converts algorithm identifiers and DigestInfo structures to and from the DER byte forms used at
 * the MessageDigestFunction boundary. Two encodings sit side by side: one DER SEQUENCE holding all
 * items, or a collection with each item encoded separately, and each parse method has an overload
 * for each. Parsed results keep input order. Decoding failures, whether IOException or
 * IllegalArgumentException, become CCX509InvalidFormatException with the original as cause.
 */
package com.lorrivel.ccx509.core.crypto.digests;

import com.lorrivel.ccx509.CCX509InvalidFormatException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;

/**
 * Кодування запитів і результатів функції гешування {@link com.lorrivel.ccx509.MessageDigestFunction}:
 * DER-закодовані ідентифікатори алгоритмів гешування та структури {@link DigestInfo}.
 */
public final class MessageDigestFunctionHelper
{
  /**
   * Only static methods are offered, so instances are not allowed.
   */
  private MessageDigestFunctionHelper()
  {
  }

  /**
   * DER-кодування послідовності з одного ідентифікатора алгоритму.
   */
  public static byte[] getEncodedAlgIds(AlgorithmIdentifier algId)
  {
    // Wraps the single identifier in a SEQUENCE, which is the form parseAlgIds(byte[]) reads back.
    return new DERSequence(algId).getDEREncoded();
  }

  /**
   * Список з одного DER-закодованого ідентифікатора алгоритму.
   */
  public static Collection<byte[]> getEncodedAlgIdsList(AlgorithmIdentifier algId)
  {
    // Each identifier is encoded on its own, which is the form parseAlgIds(Collection) reads back.
    return Collections.singletonList(algId.getDEREncoded());
  }

  /**
   * Розбір DER-закодованої послідовності ідентифікаторів алгоритмів; порядок зберігається.
   */
  public static Set<AlgorithmIdentifier> parseAlgIds(byte[] encodedAlgIds)
      throws CCX509InvalidFormatException
  {
    // A LinkedHashSet keeps first-seen order and keeps only one of any identifiers equal under
    // AlgorithmIdentifier.equals.
    Set<AlgorithmIdentifier> algIds = new LinkedHashSet<AlgorithmIdentifier>();
    // Outside the try because parseSequence already wraps its own decoding errors.
    ASN1Sequence seq = parseSequence(encodedAlgIds);
    try
    {
      for (int i = 0; i < seq.size(); i++)
      {
        algIds.add(AlgorithmIdentifier.getInstance(seq.getObjectAt(i)));
      }
    }
    catch (IllegalArgumentException e)
    {
      throw new CCX509InvalidFormatException("Помилка у форматі ідентифікатора алгоритму гешування: " + e.getLocalizedMessage(), e);
    }
    return algIds;
  }

  /**
   * Розбір окремо DER-закодованих ідентифікаторів алгоритмів; порядок зберігається.
   */
  public static Collection<AlgorithmIdentifier> parseAlgIds(Collection<byte[]> encodedAlgIds)
      throws CCX509InvalidFormatException
  {
    // Unlike the single-array overload, a list keeps duplicate identifiers.
    ArrayList<AlgorithmIdentifier> algIds = new ArrayList<AlgorithmIdentifier>();
    for (byte[] encoded : encodedAlgIds)
    {
      try
      {
        algIds.add(AlgorithmIdentifier.getInstance(ASN1Object.fromByteArray(encoded)));
      }
      catch (IOException | IllegalArgumentException e)
      {
        throw new CCX509InvalidFormatException("Помилка у форматі ідентифікатора алгоритму гешування: " + e.getLocalizedMessage(), e);
      }
    }
    return algIds;
  }

  /**
   * DER-кодування результатів гешування: ключ - закодований ідентифікатор алгоритму, значення -
   * закодована структура {@link DigestInfo}; порядок зберігається.
   */
  public static Map<byte[], byte[]> encodeDigestInfoListToMap(Collection<DigestInfo> digestInfos)
  {
    // Array keys use identity equality, so a lookup needs the same array instance; two DigestInfo
    // values with the same algorithm give two entries.
    Map<byte[], byte[]> map = new LinkedHashMap<byte[], byte[]>();
    for (DigestInfo digestInfo : digestInfos)
    {
      map.put(digestInfo.getAlgorithmId().getDEREncoded(), digestInfo.getDEREncoded());
    }
    return map;
  }

  /**
   * Розбір DER-закодованої послідовності структур {@link DigestInfo}.
   */
  public static Map<AlgorithmIdentifier, DigestInfo> parseDigestInfoList(byte[] encodedDigestInfoList)
      throws CCX509InvalidFormatException
  {
    Map<AlgorithmIdentifier, DigestInfo> digestInfos = new LinkedHashMap<AlgorithmIdentifier, DigestInfo>();
    ASN1Sequence seq = parseSequence(encodedDigestInfoList);
    try
    {
      for (int i = 0; i < seq.size(); i++)
      {
        DigestInfo digestInfo = DigestInfo.getInstance(seq.getObjectAt(i));
        // Keyed by algorithm: a later DigestInfo with an equal identifier replaces the earlier
        // value and keeps the earlier position in iteration order.
        digestInfos.put(digestInfo.getAlgorithmId(), digestInfo);
      }
    }
    catch (IllegalArgumentException e)
    {
      throw new CCX509InvalidFormatException("Помилка у форматі результату гешування: " + e.getLocalizedMessage(), e);
    }
    return digestInfos;
  }

  /**
   * Розбір окремо DER-закодованих структур {@link DigestInfo}.
   */
  public static Map<AlgorithmIdentifier, DigestInfo> parseDigestInfoList(Collection<byte[]> encodedDigestInfos)
      throws CCX509InvalidFormatException
  {
    Map<AlgorithmIdentifier, DigestInfo> digestInfos = new LinkedHashMap<AlgorithmIdentifier, DigestInfo>();
    for (byte[] encoded : encodedDigestInfos)
    {
      try
      {
        DigestInfo digestInfo = DigestInfo.getInstance(ASN1Object.fromByteArray(encoded));
        // The same replacement rule applies here as for the single-array overload.
        digestInfos.put(digestInfo.getAlgorithmId(), digestInfo);
      }
      catch (IOException | IllegalArgumentException e)
      {
        throw new CCX509InvalidFormatException("Помилка у форматі результату гешування: " + e.getLocalizedMessage(), e);
      }
    }
    return digestInfos;
  }

  private static ASN1Sequence parseSequence(byte[] encoded)
      throws CCX509InvalidFormatException
  {
    try
    {
      // getInstance throws IllegalArgumentException when the decoded object is not a sequence, and
      // the catch maps it like a read error.
      return ASN1Sequence.getInstance(ASN1Object.fromByteArray(encoded));
    }
    catch (IOException | IllegalArgumentException e)
    {
      throw new CCX509InvalidFormatException("Помилка у форматі DER-послідовності: " + e.getLocalizedMessage(), e);
    }
  }
}
