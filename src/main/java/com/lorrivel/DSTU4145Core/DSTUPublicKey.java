package com.lorrivel.DSTU4145Core;

import com.lorrivel.DSTU4145Core.math.ec.ECPoint;

import java.security.InvalidKeyException;
import java.security.PublicKey;

public class DSTUPublicKey implements DSTUKey, PublicKey {
	
	private static final long serialVersionUID = 2778593472881986424L;
	protected DSTUSignParams m_params;
	protected ECPoint m_ptPubKey;
	@Override
	public Object clone(){
		return new DSTUPublicKey(this.m_params, this.m_ptPubKey);
	}	
	  /**
	   * Создание точной копии ключа
	   */	
	public DSTUPublicKey(DSTUPublicKey right){
		this.m_params = right.m_params;
		this.m_ptPubKey = right.m_ptPubKey;
	}
	
	/**
	 * Создание экземпляра открытого ключа из параметров и точки на кривой
	 */
	public DSTUPublicKey(DSTUSignParams params, ECPoint pub_key){
		// Parameters are copied here, while the DSTUPoint constructor keeps the caller's object.
		this.m_params = new DSTUSignParams(params);
		this.m_ptPubKey = pub_key;
	}
	
	/**
	 * Создание экземпляра открытого ключа из параметров и точки открытого ключа
	 */
	public DSTUPublicKey(DSTUSignParams params, DSTUPoint pubKey, boolean bCheck) throws InvalidKeyException{
		this.m_params = params;
		if(null == params || null == pubKey)
			throw new InvalidKeyException("Key or parameters cannot be null");
		// The point is decoded against the given parameters before any group check is made.
		this.m_ptPubKey = this.m_params.decodePoint(pubKey);			
		// With bCheck set, a point whose order does not divide n is rejected; nQ must be the point
		// at infinity.
		if(bCheck){
			if(!verify())
				throw new InvalidKeyException("Invalid public key. nQ != O");
		}
	}
		
	/**
	 * конкструктор по умолчанию
	 */
	protected DSTUPublicKey(){
		this.m_params = null;
		this.m_ptPubKey = null;
	}
	
	@Override
	public DSTUSignParams getParams() {
		return m_params;
	}

	  /**
	   * Возвращает точку открытого ключа в сжатой или несжатой форме.
	   */	
	public DSTUPoint getPublicKey(boolean bCompress){
		DSTUPoint pt;
		if(bCompress){
			pt = this.m_params.encodePoint(this.m_ptPubKey);
		}else{
			// Uncompressed form carries both affine coordinates as integers.
			pt = new DSTUPoint(this.m_ptPubKey.getX().toBigInteger(), this.m_ptPubKey.getY().toBigInteger());
		}
		return pt;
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
	 * Возвращает байтовое представление ключа (координата X сжатой точки).
	 * @see java.security.Key#getEncoded()
	 */
	public byte[] getEncoded() {
		DSTUPoint pt = getPublicKey(true);		
		byte[] byX = pt.getXAsBytes(getParams().getField().getM());			
		return byX;
	}

	public ECPoint toECPoint(){
		return this.m_ptPubKey;
	}
	/**
	 * Сравнивает полученный объект с текущим открытым ключом на равенство
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o){
		if(o == this)
			return true;
		if(!(o instanceof DSTUPublicKey))
			return false;
		DSTUPublicKey p = (DSTUPublicKey)o;
		if(!this.m_params.equals(p.getParams()))
			return false;
		return this.m_ptPubKey.equals(p.m_ptPubKey);
	}

	/**
	 *	Проверка ключа на принадлежность группе (nQ = O)
	 */
    public boolean verify(){
    	ECPoint ptTemp = this.m_ptPubKey.multiply(this.m_params.getBasePointOrder());
    	if(!ptTemp.isInfinity())
    		return false;
    	return true;
    }
	   
	@Override
	public String toString() {
		return this.m_ptPubKey.toString();
	}
}
