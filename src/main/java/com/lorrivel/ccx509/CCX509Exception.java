/*
 * Base checked exception of the package, carrying an integer error_code alongside the message and
 * cause. Subclasses reach it through these constructors, and callers read the code with
 * get_error_code.
 */
package com.lorrivel.ccx509;

/**
 * БАЗОВОЕ ИСКЛЮЧЕНИЕ
 */

public class CCX509Exception extends Exception
{
	private static final long serialVersionUID = 1L;
	/**
	 * Zero unless an int-taking constructor set it; the reason-and-cause constructor leaves the
	 * field at its default 0.
	 */
	protected int error_code;
    /**
     * The constants below are values for error_code; 6 and 20 sit apart from the container codes 2
     * to 5.
     */
    public static final int ERROR_CONTAINER_FILE_NOT_FOUND  = 2;
	public static final int ERROR_CONTAINER_IO              = 3;
	public static final int ERROR_CONTAINER_BAD_PASSWORD    = 4;
	public static final int ERROR_CONTAINER_BAD_INTEGRITY    = 5;

	//not container exceptions
	public static final int ERROR_NO_SECRET_KEY             = 20;
	public static final int ERROR_BAD_PIN                   = 6;

    /**
     * Конструктор
     * @param reason сообщение с описанием причины
     */
    public CCX509Exception(String reason)
    {
        super(reason);
        error_code = 0;
    }

    /**
     * Конструктор
     * @param e причина
     */
    public CCX509Exception(Throwable e)
    {
        super(e);
        error_code = 0;
    }

    public CCX509Exception(int error_code, String reason) {
        super(reason);
        this.error_code = error_code;
    }

    public CCX509Exception(String reason, Throwable obj) {
        super(reason, obj);
    }

    public CCX509Exception(int error_code, String reason, Throwable obj) {
        super(reason, obj);
        this.error_code = error_code;
    }

    /**
     * Возвращает сообщение с описанием
     * @return описание
     */
    @Override
    public String getMessage()
    {
        return super.getMessage();
    }

    public int get_error_code() {
        return error_code;
    }
}
