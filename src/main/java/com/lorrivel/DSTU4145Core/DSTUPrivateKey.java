package com.lorrivel.DSTU4145Core;

import com.lorrivel.DSTU4145Core.math.ec.ECFieldElement;
import com.lorrivel.DSTU4145Core.math.ec.ECPoint;
import com.ixrodor.util.PLYUtils;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;

public class DSTUPrivateKey implements DSTUKey, PrivateKey, Cloneable {

	private static final long serialVersionUID = 9161675268865185062L;
	protected DSTUSignParams m_params;
	protected ECFieldElement m_priKey;
	@Override
	public Object clone(){
		// The clone shares the field element but passes the parameters through the copying
		// constructor.
		return new DSTUPrivateKey(this.m_params, this.m_priKey);
	}	
	  /**
	   * Создание точной копии ключа
	   */	
	public DSTUPrivateKey(DSTUPrivateKey right){
		this.m_params = right.m_params;
		this.m_priKey = right.m_priKey;
	}
	
	/**
	 * Создание экземпляра закрытого ключа из параметров и элемента поля
	 */
	public DSTUPrivateKey(DSTUSignParams params, ECFieldElement pri_key){
		// Parameters are copied here, whereas the BigInteger constructor and the copy constructor
		// share the caller's object.
		this.m_params = new DSTUSignParams(params);
		this.m_priKey = pri_key;
	}
	
	/**
	 * Создание экземпляра закрытого ключа из параметров и целого значения закрытого ключа
	 */
	public DSTUPrivateKey(DSTUSignParams params, BigInteger priKey) throws InvalidKeyException{
		this.m_params = params;
		this.m_priKey = new ECFieldElement.F2m(params.getField().getM(),
											   params.getField().getK3(),
											   params.getField().getK2(),
											   params.getField().getK1(),
											   priKey);
		// The range check 0 < d < n runs after the field element is built, so a bad value still
		// fails construction with InvalidKeyException.
		if(priKey.compareTo(BigInteger.ZERO) <= 0)
			throw new InvalidKeyException("особистий ключ повинен бути більший за 0");
		if(priKey.compareTo(params.m_BasePointOrder) >= 0)
			throw new InvalidKeyException("особистий ключ повинен бути меншим за порядок базової точки");
	}
		
	@Override
	public DSTUSignParams getParams() {
		return m_params;
	}

	  /**
	   * Возврашает действительное число, являющееся секретным ключом.
	   */	
	public BigInteger getPrivateKey(){
		return m_priKey.toBigInteger();
	}
	
	/**
	 * Возвращает название алгоритма, для которого это ключ
	 * @see java.security.Key#getAlgorithm()
	 */	
	public String getAlgorithm() {
		return m_params.getAlgorihtm();
	}



	/**
	 * Возвращает строковое название алгоритма представления ключа в байтовой форме, если такой имеется. (RAW)
	 * @see java.security.Key#getFormat()
	 */
	public String getFormat() {
		return "RAW";
	}



	/**
	 * Возвращает байтовое представление ключа.
	 * Размер байтового представления секретного ключа всегда соответствует расчетной величине 
	 * для параметров алгоритма 
	 * @see java.security.Key#getEncoded()
	 */
	public byte[] getEncoded() {
		// Byte length is the field degree m rounded up to whole bytes; e.g. m = 257 gives (264)/8
		// = 33 bytes, and a shorter integer is left-padded with zero bytes.
		int minLength = ((m_params.getField().getM()+7) & 0xFFFFFFF8)/8;
		byte[] byPriKey = new byte[minLength];
		byte[] temp = PLYUtils.BigIntegerToBigBytes(m_priKey.toBigInteger()); 
		// A value wider than the field cannot be encoded in the fixed length, so it is rejected
		// rather than truncated.
		if (temp.length > minLength)
			throw new IllegalStateException("Внутрішня помилка! Довжина особистого ключа більша ніж припустима параметрами алгоритму.");
		PLYUtils.fillArray(byPriKey, 0, minLength - temp.length, (byte)0);
		System.arraycopy(temp, 0, byPriKey, minLength - temp.length, temp.length);
		return byPriKey;
	}

	
	/**
	 * Сравнивает полученный объект с текущим закрытым ключом на равенство
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o){
		if(o == this)
			return true;
		if(!(o instanceof DSTUPrivateKey))
			return false;
		DSTUPrivateKey p = (DSTUPrivateKey)o;
		if(!this.m_params.equals(p.getParams()))
			return false;
		return this.m_priKey.equals(p.m_priKey);
	}

	public DSTUPublicKey getPublicKey(){
		// The public key is the negated multiple -dP, so signing with s = rd + e pairs with
		// verification computing sP + rQ.
		ECPoint pt = this.m_params.getBasePointEC().multiply(this.m_priKey.toBigInteger()).negate();
		return new DSTUPublicKey(getParams(), pt);
	}
	
    /**
     * Returns true only when the given public key equals -dP for this private key's parameters.
     */
    public boolean verify(DSTUPublicKey pubKey){    	
    	ECPoint pt = this.m_params.getBasePointEC().multiply(this.m_priKey.toBigInteger());
    	pt  = pt.negate();    	
    	if(pt.equals(pubKey.toECPoint()))
    		return true;
    	return false;
    }
	   
	@Override
	public String toString() {
		return "DSTUPrivateKey";
	}
}
