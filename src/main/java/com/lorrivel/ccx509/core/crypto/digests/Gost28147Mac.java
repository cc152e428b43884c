package com.lorrivel.ccx509.core.crypto.digests;

import com.ixrodor.security.G28147;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147Sblock;

import java.security.InvalidKeyException;

import ply.bouncycastle.crypto.CipherParameters;
import ply.bouncycastle.crypto.DataLengthException;
import ply.bouncycastle.crypto.Mac;
import ply.bouncycastle.crypto.params.KeyParameter;
import ply.bouncycastle.crypto.params.ParametersWithSBox;

/**
 * Имплементация имитовставки по ГОСТ 28147-89.
 */
public class Gost28147Mac
    implements Mac
{

  /**
   * Размер блока в байтах.
   */
  public static final int BLOCK_SIZE = 8;

  /**
   * Режим области данных.
   */
  protected int mode = 0;
  /**
   * Текущее значение имитовставки.
   */
  protected int[] imit = new int[2];
  /**
   * Ключ для имитозащиты информации.
   */
  protected G28147Key key;
  /**
   * Таблица замен.
   */
  protected G28147Sblock sbox;
  /**
   * Буфер данных.
   */
  protected byte[] buffer = new byte[BLOCK_SIZE];
  /**
   * Количество данных в буфере.
   */
  protected int bytesInBuffer = 0;

  /**
   * Инициализировать вычисление имитовставки.
   * @param params {@link ParametersWithSBox}, {@link KeyParameter}
   * или null
   */
  @Override
  public void init(CipherParameters params)
      throws IllegalArgumentException
  {
    try
    {
      // An S-box with no inner key changes only the table and keeps the key from a previous init.
      if (params instanceof ParametersWithSBox)
      {
        ParametersWithSBox param =
            (ParametersWithSBox) params;

        byte[] sBox = param.getSBox();
        sbox = new G28147Sblock(sBox);

        if (param.getParameters() != null)
        {
          key = new G28147Key(((KeyParameter) param
              .getParameters()).getKey());
        }
      }
      else if (params instanceof KeyParameter)
      {
        // A bare key keeps the current table; with no earlier init the table is still null.
        key = new G28147Key(
            ((KeyParameter) params).getKey());
      }
      else if (params != null)
      {
        throw new IllegalArgumentException(
            "invalid parameter passed to GOST28147 init - "
                + params.getClass().getName());
      }
      else
      {
        // Null parameters reset the table to its default and keep the previous key.
        sbox = new G28147Sblock();
      }
    }catch (InvalidKeyException e)
    {
      // Key-format errors are rethrown as IllegalArgumentException to fit the Mac interface.
      throw new IllegalArgumentException(
          "Неприпустиме значення ключа шифрування ГОСТ 28147-89."
          ,e);
    }

    reset();
  }

  @Override
  public String getAlgorithmName()
  {
    return "GOST28147MAC";
  }

  /**
   * Размер имитовставки.
   * 
   * @return Размер имитовставки в байтах.
   **/
 
  @Override
  public int getMacSize()
  {
    // Only the first 32-bit word of the running value is output, i.e. 4 bytes.
    return 4;
  }

  /**
   * Update the Mac with next byte.
   *
   * @param in Another part of data to add it to MAC.
   * @throws IllegalStateException if the MAC was not initialized
   */
  @Override
  public void update(byte in)
      throws IllegalStateException
  {
    // Only the key is checked; an init with an S-box alone passes this check.
    if (null == key)
    {
      throw new IllegalStateException(
          "Gost28147Mac не було ініціалізовано."
          );  
    }

    buffer[bytesInBuffer] = in;
    bytesInBuffer++;
    // The block is processed as soon as it fills, so after this bytesInBuffer is always below 8.
    if (bytesInBuffer == buffer.length)
    {
      G28147.Imit(buffer, 0, 1, imit, key, sbox);
      bytesInBuffer = 0;
    }
  }

  /**
   * Update the Mac with next byte block.
   *
   * @param in Array of bytes with data. 
   * @param inOff Offset in array of data.
   * @param len Length of data in array.
   * @throws DataLengthException если длина записываемых данных 
   * вышла за границы массива.
   * @throws IllegalStateException if the MAC was not initialized
   */
  @Override
  public void update(byte[] in, int inOff,
      int len)
      throws DataLengthException,
      IllegalStateException
  {
    if (null == key)
    {
      throw new IllegalStateException(
          "Gost28147Mac не було ініціалізовано."
          );  
    }
    if (len < 0)
    {
      throw new DataLengthException(
          "Gost28147Mac: довжина даних не може "
              + "бути від'ємною: " + len);
    }

    if (inOff < 0)
    {
      throw new DataLengthException(
          "Gost28147Mac: зміщення inOff не може "
              + "бути від'ємним: " + inOff);
    }

    if (len == 0)
    {
      return;
    }

    // Checked after the zero-length return, so an empty update never reads the array even with a
    // large offset.
    if (inOff + len > in.length)
    {
      throw new DataLengthException(
          "Дані для гешування виходять за "
              + "границі масиву.");
    }

    int length = len;
    int offset = inOff;
    int byteCount;
    // дополнить частично заполненный
    // буфер до целого блока
    byteCount = buffer.length - bytesInBuffer;
    if (byteCount > length)
    {
      byteCount = length;
    }
    System.arraycopy(in, offset, buffer,
        bytesInBuffer, byteCount);

    length -= byteCount;
    bytesInBuffer += byteCount;
    offset += byteCount;

    // если набрался целый блок - вычисляем и сбрасываем буфер
    if (bytesInBuffer == buffer.length)
    {
      // Processing the filled buffer before the input's own blocks keeps the data order of the
      // chain.
      G28147.Imit(buffer, 0, 1, imit, key, sbox); // хеш
      bytesInBuffer = 0;
    }

    // вычислить хеш для полных блоков в
    // исходном буфере
    if (length > 0)
    {
      // Example: 19 remaining bytes give 2 blocks processed and 3 bytes buffered.
      int fullBlocks = length / BLOCK_SIZE;

      if (fullBlocks > 0)
      { // хеш
        G28147.Imit(in, offset, fullBlocks, imit, key,
            sbox);

        length -= fullBlocks * BLOCK_SIZE;
        offset += fullBlocks * BLOCK_SIZE;
      }

      // оставшиеся в исходном буфере байты
      // копируем в обработочный
      if (length > 0)
      {
        // The buffer was emptied above whenever length is still positive, so the tail fits.
        System.arraycopy(in, offset, buffer,
            bytesInBuffer, length);
        bytesInBuffer += length;
      }
    }
  }

  /**
   * Finalize the MAC generation.
   *
   * @param out Buffer to fill with the MAC value.
   * @param outOff Offset put MAC in array out.
   * @return Размер имитовставки.
   * @throws DataLengthException если длина массива 
   * out вышла за границы.
   * @throws IllegalStateException if the MAC was not initialized
   */
  @Override
  public int doFinal(byte[] out, int outOff)
      throws DataLengthException,
      IllegalStateException
  {
    if (null == key)
    {
      throw new IllegalStateException(
          "Gost28147Mac не було ініціалізовано."
          );  
    }
    if (outOff < 0)
    {
      throw new DataLengthException(
          "Gost28147Mac: зміщення не може бути "
              + "від'ємним: " + outOff);
    }

    // The output must have room for all 4 MAC bytes at outOff.
    if (outOff + getMacSize() > out.length)
    {
      throw new DataLengthException(
          "Gost28147Mac: недостатній розмір "
              + "вихідного буфера.");
    }

    // if we've got something in our buffer then pad with zero's and
    // process
    if (bytesInBuffer > 0)
    {
      // Zero padding means a message and the same message with trailing zero bytes up to a block
      // boundary give the same MAC.
      for (int i = bytesInBuffer; i < buffer.length; i++)
      {
        buffer[i] = 0;
      }
      // хеш
      G28147.Imit(buffer, 0, 1, imit, key, sbox);
    }

    // Little-endian order. Example: imit[0] 0x11223344 gives 44 33 22 11.
    out[outOff + 0] = (byte) (imit[0] & 0xff);
    out[outOff + 1] = (byte) ((imit[0] >>> 8) & 0xff);
    out[outOff + 2] = (byte) ((imit[0] >>> 16) & 0xff);
    out[outOff + 3] = (byte) ((imit[0] >>> 24) & 0xff);

    // Unlike G28147MacSpi, this resets the state, so the object can take the next message with the
    // same key and table.
    reset();
    return getMacSize();
  }

  /**
   * Reset Mac.
   */
  @Override
  public void reset()
  {
    // mode is set here but not read by this class.
    mode = 0;
    imit[1] = imit[0] = 0;
    bytesInBuffer = 0;
  }
}
