package com.lorrivel.ccx509.gen;

/**
 *
 * Тип нової ключової пари:
 *
 * <br>a) пара для підпису ({@link #SIGNATURE});
 * <br>б) пара для узгодження ключів ({@link #AGREEMENT});
 * <br>в) дві пари (ключ для підпису та ключ для узгодження) - {@link #SIGNATURE_AND_AGREEMENT}
 * 
 */
public enum NewKeyType
{
	/**
	 * SIGNATURE_AND_AGREEMENT yields two requests, signature first.
	 */
	SIGNATURE, AGREEMENT, SIGNATURE_AND_AGREEMENT
	
}
