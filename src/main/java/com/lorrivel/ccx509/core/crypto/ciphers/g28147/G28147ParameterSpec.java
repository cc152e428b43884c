package com.lorrivel.ccx509.core.crypto.ciphers.g28147;

import com.ixrodor.security.G28147Sblock;

import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Класс, хранящий таблицу замен S-блоков и вектор
 * инициализации IV. 
 */
public class G28147ParameterSpec
    implements AlgorithmParameterSpec
{

  /**
   * Таблица S-блоков.
   */
  protected G28147Sblock m_Sblock;

  /**
   * Вектор инициализации IV. Используется на
   * первом шаге алгоритмов шифрования/расшифрования
   * и гаммирования в режиме CFB.
   */

  protected int[] m_nIV;

  /**
   * Default constructor.
   **/
  public G28147ParameterSpec()
  {
    // Default table and no IV; getIV returns null for this spec.
    m_Sblock = new G28147Sblock();
    m_nIV = null;
  }

  /**
   * Constructor.
   * 
   * @param bySblock Content of s-block
   * @throws InvalidKeyException if this array describes an invalid s-block
   **/
  public G28147ParameterSpec(byte[] bySblock)
      throws InvalidKeyException
  {
    m_Sblock = new G28147Sblock(bySblock);
    m_nIV = null;
  }

  /**
   * Constructor.
   * 
   * @param Sblock The s-block.
   **/
  public G28147ParameterSpec(G28147Sblock Sblock)
  {
    // The table object is stored as given, not copied.
    m_Sblock = Sblock;
    m_nIV = null;
  }

  /**
   * Constructor.
   *
   * @param bySblock Content of s-block.
   * @param nIV Initial vector.
   */
  public G28147ParameterSpec(byte[] bySblock,
      int[] nIV)
      throws InvalidKeyException
  {
    m_Sblock = new G28147Sblock(bySblock);

    if (null != nIV)
    {
      // The IV is copied as two words, so later changes to the caller's array do not affect this
      // spec; only the first two elements are read.
      m_nIV = new int[2];
      m_nIV[0] = nIV[0];
      m_nIV[1] = nIV[1];
    }
    else
    {
      m_nIV = null;
    }
  }

  /**
   * Constructor.
   *
   * @param Sblock The s-block.
   * @param nIV Initial vector.
   */
  public G28147ParameterSpec(G28147Sblock Sblock, int[] nIV)
  {
    m_Sblock = Sblock;

    if (null != nIV)
    {
      m_nIV = new int[2];
      m_nIV[0] = nIV[0];
      m_nIV[1] = nIV[1];
    }
    else
    {
      m_nIV = null;
    }
  }

  /**
   * Returns S-block.
   *
   * @return The s-block.
   */
  public G28147Sblock getSblock()
  {
    return (m_Sblock);
  }

  /**
   * Returns the Initial Vector (IV).
   *
   * @return The Initial Vector (IV).
   */
  public int[] getIV()
  {
    // Returns the internal array, so changes by the caller alter this spec's IV.
    return (m_nIV);
  }
}
