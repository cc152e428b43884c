/*
 * Checked exception for a failed key migration. Its five constructors mirror CCX509Exception and
 * pass their arguments unchanged, so error_code stays 0 unless one of the int-taking forms is
 * used.
 */
package com.lorrivel.ccx509;

/**
 * ИСКЛЮЧЕНИЕ В СЛУЧАЕ ОШИБКИ МИГРАЦИИ КЛЮЧЕЙ
 */
public class CCX509KeyMigrationException extends CCX509Exception
{
	private static final long serialVersionUID = 1L;
    /**
     * Конструктор
     * @param reason описание
     */
    public CCX509KeyMigrationException(String reason)
    {
        super(reason);
    }

    /**
     * Конструктор.
     * @param e причина
     */
    public CCX509KeyMigrationException(Throwable e)
    {
        super(e);
    }

    public CCX509KeyMigrationException(int error_code, String reason) {
        super(error_code, reason);
    }

    public CCX509KeyMigrationException(String reason, Throwable obj) {
        super(reason, obj);
    }

    public CCX509KeyMigrationException(int error_code, String reason, Throwable obj) {
        super(error_code, reason, obj);
    }

}
