package com.lorrivel.ccx509;

/**
 * Виняток, що генерується при спробі використання
 * непідтримуваного алгоритму.
 *
 */
public class CCX509UnsupportedAlgorithmException extends CCX509Exception{

	/**
	 * Ідентифікатор версії серіалізації.
	 */
	private static final long serialVersionUID = 886044609422217192L;
	
	/**
	 * @param reason причина винятку
	 */
	public CCX509UnsupportedAlgorithmException(String reason){
		// All constructors only delegate, so the error code and cause handling follow
		// CCX509Exception.
		super(reason);
	}

    /**
	 * @param causer	- причина винятку
	 */
	public CCX509UnsupportedAlgorithmException(Throwable causer){
		super(causer);
	}

    /**
	 * @param error_code код помилки
	 * @param reason причина винятку
	 */
	public CCX509UnsupportedAlgorithmException(int error_code, String reason){
		super(error_code, reason);
	}

    /**
	 * @param reason причина винятку
	 * @param causer причина винятку
	 */
	public CCX509UnsupportedAlgorithmException(String reason, Throwable causer){
		super(reason, causer);
	}

    /**
	 * @param error_code код помилки
	 * @param reason причина винятку
	 * @param causer причина винятку
	 */
	public CCX509UnsupportedAlgorithmException(int error_code, String reason, Throwable causer){
		super(error_code, reason, causer);
	}

}
