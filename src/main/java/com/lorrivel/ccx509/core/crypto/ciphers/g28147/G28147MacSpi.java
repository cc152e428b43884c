package com.lorrivel.ccx509.core.crypto.ciphers.g28147;

import com.lorrivel.ccx509.core.utils.Utils;
import com.ixrodor.security.G28147;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147Sblock;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;

/**
 * Реализация имитовставки алгоритма ГОСТ 28147-89.
 */
public class G28147MacSpi extends MacSpi
{
  
  /**
   * Ключ для имитозащиты информации.
   */
  protected G28147Key m_key;

  /**
   * Таблица замен.
   */
  protected G28147Sblock m_Sblock;
  /**
   * Остаток.
   */
  protected byte[] m_byRemainder = new byte[8];
  /**
   * Длина остатка.
   */
  protected int m_nRemainderSize;

  /**
   * Текущее значение имитовставки.
   */
  protected int[] m_nImit = new int[2];

  /**
   * Обработка блоков данных.
   * 
   * @param byData Указатель на массив данных.
   * @param nOffset Смещение в массиве.
   * @param nDataSize Размер данных в массиве.
   **/
  public void processBlock(byte[] byData, int nOffset, int nDataSize)
  {
    // Only whole 8-byte blocks are passed on; a trailing part of nDataSize below 8 is ignored
    // here, so callers keep partial blocks in m_byRemainder. Example: nDataSize 20 gives
    // blockCount 2, covering 16 bytes.
    int blockCount = nDataSize / 8;
    G28147.Imit(
        byData,
        nOffset,
        blockCount,
        m_nImit,
        m_key,
        m_Sblock);
  }

  /**
   * Размер имитовставки.
   * 
   * @return Размер имитовставки.
   **/
  public int engineGetMacLength()
  {
    // The returned value is 8, matching the 8-byte array engineDoFinal returns holding both words of
    // m_nImit.
    return 8;

  }

  /**
   * Init the Mac.
   * 
   * @param key The key for initialization of MAC.
   * @param params Type parameters for MAC.
   * @throws InvalidKeyException if key is invalid
   **/
  public void engineInit(Key key, AlgorithmParameterSpec params)
      throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    initialize(key, params);
  }

  /**
   * Init the Mac.
   * 
   * @param key The key for initialization of MAC.
   * @param params Type parameters for MAC.
   * @throws InvalidKeyException if key is invalid
   **/
  public void initialize(Key key, AlgorithmParameterSpec params)
      throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (!(key instanceof G28147Key))
    {
      throw new InvalidKeyException("Not a G28147Key");
    }
    m_key = (G28147Key) key;

    if (null != params)
    {
      if (!(params instanceof G28147ParameterSpec))
      {
        throw new InvalidAlgorithmParameterException(
            "Not a G28147ParameterSpec");
      }

      G28147ParameterSpec myParams =
          (G28147ParameterSpec) params;


      m_Sblock = myParams.getSblock();
    }
    else
    {
      // With no parameters the default substitution table is used.
      m_Sblock = new G28147Sblock();
    }

    // Clears any MAC state left from a previous key so the new key starts from zero.
    reset();
  }

  /**
   * Reset Mac.
   **/
  public void reset()
  {
    m_nRemainderSize = 0;
    // Both halves of the running value start at zero; the first block is processed against this
    // zero state.
    m_nImit[1] = m_nImit[0] = 0;
  }

  @Override
  protected void engineReset()
  {
    reset();
  }

  /**
   * Update the Mac with next byte block.
   *
   * @param byInput Data's array.
   * @param nInputOffset Offset of data in array.
   * @param nInputLen Length of data in array.
   */
  public void engineUpdate(
      byte[] byInput,
      int nInputOffset,
      int nInputLen)
  {
    // если остаток ненулевой - пытаемся
    // дополнить до полного блока и сбросить
    if (m_nRemainderSize > 0)
    {
      // Bytes still needed to complete the buffered block. Example: 5 buffered bytes need 3 more.
      int nBytesToProcess = 8 - m_nRemainderSize;
      if (nBytesToProcess > nInputLen)
      {
        // If the input is shorter than the gap, the remainder stays partial and the later steps
        // see nInputLen 0.
        nBytesToProcess = nInputLen;
      }

      System.arraycopy(
          byInput,
          nInputOffset,
          m_byRemainder,
          m_nRemainderSize,
          nBytesToProcess);
      nInputOffset += nBytesToProcess;
      nInputLen -= nBytesToProcess;
      m_nRemainderSize += nBytesToProcess;
    }

    // если остаток полный - сбрасываем
    // и обнуляем остаток
    if (m_nRemainderSize == 8)
    {
      // The completed buffered block must be processed before the input's own blocks to keep the
      // byte order of the MAC chain.
      processBlock(m_byRemainder, 0, 8);
      m_nRemainderSize = 0;
    }

    // обрабатываем целые блоки из входного буфера
    int nBytesToProcess = nInputLen & ~7; // (nInputLen / 8) * 8

    // Masking with ~7 rounds down to a multiple of 8. Example: 21 bytes give 16 processed and 5
    // left over.
    if (nBytesToProcess > 0)
    {
      processBlock(
          byInput,
          nInputOffset,
          nBytesToProcess);
      nInputOffset += nBytesToProcess;
      nInputLen -= nBytesToProcess;
    }

    // Остаток от обработки блоков - в буфер
    if (nInputLen != 0)
    {
      System.arraycopy(
          byInput,
          nInputOffset,
          m_byRemainder,
          0,
          nInputLen);
      // Reaching here means the buffer was emptied above, so the tail is copied to offset 0 and
      // fewer than 8 bytes are kept.
      m_nRemainderSize = nInputLen;
    }
  }

  /**
   * Update the Mac with next byte.
   *
   * @param byData Data byte.
   */
  public void engineUpdate(byte byData)
  {
    byte[] byTemp = new byte[1];
    byTemp[0] = byData;

    engineUpdate(byTemp, 0, 1);
  }

  /**
   * Finalize the MAC generation.
   *
   * @return Mac - array of bytes with MAC-value.
   */
  public byte[] engineDoFinal()
  {
    byte[] byTemp = new byte[8];

    // A partial last block is padded with zeros; an empty remainder adds no extra block, so an
    // input of 8 bytes and one of 8 bytes plus nothing give the same chain.
    if (0 != m_nRemainderSize)
    {
      Utils.fillArray(
          byTemp,
          0,
          8,
          (byte) 0);

      System.arraycopy(
          m_byRemainder,
          0,
          byTemp,
          0,
          m_nRemainderSize);

      G28147.Imit(
          byTemp,
          0,
          1,
          m_nImit,
          m_key,
          m_Sblock);
    }

    // byTemp is reused as the output: both int words overwrite its 8 bytes, including any padding
    // copied in above.
    Utils.intsToBytes(
        m_nImit,
        0,
        2,
        byTemp,
        0);

    // State is not reset here; call reset or initialize before computing another MAC.
    return (byTemp);
  }

}
