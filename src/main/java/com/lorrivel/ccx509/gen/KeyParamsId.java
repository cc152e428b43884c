package com.lorrivel.ccx509.gen;

import java.util.Set;

/**
 * Інтерфейс ідентифікатора змісту алгоритмів та параметрів ключів
 */
public interface KeyParamsId
{

	/**
	 * Ідентифікатори
	 * 
	 * @return ідентифікатори
	 */
	Set<? extends String> getIds();

}
