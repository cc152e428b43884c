package com.lorrivel.DSTU4145Core;

/**
 * Интерфейс для ключей DSTU 4145
 *
 */
public interface DSTUKey
{
	/**
	 * DH keys return DSTUDHDomainParams through their own interface instead.
	 */
	DSTUSignParams getParams();
}
