package com.lorrivel.ccx509;

/**
 * ОШИБКА СОЗДАНИЯ ЗАПРОСА НА СЕРТИФИКАТ
 */
public class CCX509CreateCertRequestException extends CCX509Exception
{
	/**
	 * Constructors give no error code, so get_error_code returns 0.
	 */
	private static final long serialVersionUID = 1L;

	/**
     * Конструктор
     * @param msg сообщение с комментарием
     */
    public CCX509CreateCertRequestException(String msg)
    {
        super(msg);
    }
    
    /**
     * Контруктор
     * @param msg сообщение с комментарием
     * @param e причина
     */
    public CCX509CreateCertRequestException(String msg, Throwable e)
    {
        super(msg, e);
    }
    
}
