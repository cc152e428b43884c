package com.lorrivel.ccx509.core.ctx;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

/**
 * Данный класс служит для вычисления имитовставки данных, записываемых в {@link OutputStream}.
 */
public class ImitOutputStream extends OutputStream
{

   /**
    * Data is passed on unchanged to this stream after it has been added to the state.
    */
   private OutputStream os;

   private CryptoState state;

   public ImitOutputStream()
   {
   }

   public CryptoState getState()
   {
      return state;
   }

   /**
    * Конструктор {@link ImitOutputStream}.
    * 
    * @param os Выходной поток, куда записываются данные.
    * @param state Состояние вычисления имитовставки.
    */
   public ImitOutputStream(OutputStream os, CryptoState state) throws
            InvalidAlgorithmParameterException, InvalidKeyException
   {
      this.os = os;
      this.state = state;
   }

   @Override
   public void write(int b) throws IOException
   {
      // The state sees only the low 8 bits of b, which is the same byte that os.write writes.
      state.update((byte) b);
      os.write(b);
   }

}
