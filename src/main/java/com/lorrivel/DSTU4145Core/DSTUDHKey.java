package com.lorrivel.DSTU4145Core;

/**
 * Интерфейс для ключей ДСТУ ДХ
 */
public interface DSTUDHKey
{
	/**
	 * These are the domain parameters the key was made with.
	 */
	DSTUDHDomainParams getParams();
}
