/*
 * Wraps failures in a checked exception that carries optional text, an int status and a long error
 * code. The error code is copied from a PKCS11Exception cause unless the caller passes one
 * explicitly. getMessage builds its text on each call from the stored text and, when the cause is
 * a PKCS11Exception, a Ukrainian description looked up by that cause's return value in a static
 * table. The table is filled once in a static initializer and only read afterwards, and values
 * missing from it fall back to a hexadecimal form.
 */
package ua.lorrivel.scm;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.util.Hashtable;

/**
  * Exception raised when a requested operation fails. If the cause is a
  * PKCS11Exception, its error code is kept and <code>getMessage</code>
  * appends a readable description of it.
  */

public class ScmException extends Exception {
    /**
     * This is the fixed identifier for Java serialization, and changing it makes previously
     * serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -1606525132298668982L;

    /**
     * The superclass detail message is never set, so this field and the cause are the only sources
     * for getMessage; when it is null, getMessage returns the PKCS11 description or null.
     */
    protected String message;

    /** 
      * Status code passed at construction, 0 if none was given.
      */
    protected int status;

    public ScmException() {
        super();
        message = null;
        status = 0;
        this.errorCode = 0L;
    }

    public ScmException(String message) {
        super();
        this.message = message;
        status = 0;
        this.errorCode = 0L;
    }

    public ScmException(int status) {
        super();
        this.message = null;
        // Only this constructor sets status; every other one leaves it 0.
        this.status = status;
        this.errorCode = 0L;
    }

    /**
     * The code is copied from a PKCS11Exception cause so callers can branch on it without
     * unwrapping, and any other cause or null leaves 0.
     */
    public ScmException(Throwable e) {
        super(e);
        message = null;
        status = 0;
        if (e != null && e instanceof PKCS11Exception) {
            PKCS11Exception p11e = (PKCS11Exception)e;
            this.errorCode = p11e.getErrorCode();
        } else {
            this.errorCode = 0L;
        }
    }

    /**
     * The code is extracted as in the cause-only constructor, and the caller text is later placed
     * before the PKCS11 description.
     */
    public ScmException(String message, Throwable e) {
        super(e);
        this.message = message;
        status = 0;
        if (e != null && e instanceof PKCS11Exception) {
            PKCS11Exception p11e = (PKCS11Exception)e;
            this.errorCode = p11e.getErrorCode();
        } else {
            this.errorCode = 0L;
        }
    }

    /**
     * The explicit code is stored as given even when the cause is a PKCS11Exception with another
     * value, yet getMessage still describes the cause's own value.
     */
    public ScmException(long errorCode, String message, Throwable e) {
        super(e);
        this.message = message;
        status = 0;
        this.errorCode = errorCode;
    }

    /**
     * message is not assigned here and keeps its default null, so getMessage yields only the
     * cause's PKCS11 description or null.
     */
    public ScmException(long errorCode, Throwable e) {
        super(e);
        status = 0;
        this.errorCode = errorCode;
    }

    /** 
      * The 64 bit error code of this exception: the PKCS11 return value of
      * the cause or the code given at construction, otherwise 0.
      */
    private final long errorCode;

    /**
     * A result of 0 means either that no code applied or that 0 was passed explicitly.
     */
    public long getErrorCode() {
        return errorCode;
    }

    /** 
      * Get the status field given at construction.
      * @return The status
      */ 
    public int get_status() {
        // It returns 0 unless the int constructor was used.
        return status;
    }

    @Override
    public String getMessage() {
        String s = null;
        // With no caller text the result is the description alone, or null when the cause is
        // absent or not a PKCS11Exception.
        if (message == null) {
            Throwable e = this.getCause();
            if (e instanceof PKCS11Exception) {
                PKCS11Exception p11e = (PKCS11Exception)e;
                long rv = p11e.getErrorCode();
                // Long.valueOf produces the boxed Long key type the table is built with, so the
                // lookup can match.
                String p11text = p11_rv_map.get(Long.valueOf(rv));
                // toHexString prints lowercase digits without leading zeros, so an unmapped value
                // 0x1F gives text ending in 0x1f.
                if(p11text == null) p11text = "Код помилки PKCS11 0x"+Long.toHexString(rv);
                s = p11text;
            }
            return s;
        } else {
            Throwable e = this.getCause();
            if (e instanceof PKCS11Exception) {
                PKCS11Exception p11e = (PKCS11Exception)e;
                long rv = p11e.getErrorCode();
                String p11text = p11_rv_map.get(Long.valueOf(rv));
                if(p11text == null) p11text = "Код помилки PKCS11 0x"+Long.toHexString(rv);
                // The caller text comes first, then a fixed separator word and the description;
                // for example "Signing failed" with an unmapped cause value 0x999 gives that text,
                // the separator and the fallback ending in 0x999.
                s = message+" Причина: "+ p11text;
                return s;
            }
            // Still here? Then return original message
            return message;
        }
    }
    
	/**
	 * Keys are boxed Long values, and the table covers standard PKCS11 return values plus four
	 * values from 0x80784501 to 0x80784504.
	 */
	private static Hashtable<Long, String> p11_rv_map =new Hashtable<Long, String>();
	static{
		// Entries are grouped by the high digit of the code, and because put replaces a value, a
		// repeated key would silently keep only the later text.
		p11_rv_map.put(0x00000001L,"Виконання операції було скасовано.");
		p11_rv_map.put(0x00000002L,"Недостатньо пам'яті для виконання цієї операції.");
		p11_rv_map.put(0x00000003L,"Невірний ідентфікатор слоту.");
		p11_rv_map.put(0x00000005L,"Сталася неочікувана помилка під час виконання цієї операції.");
		p11_rv_map.put(0x00000006L,"Операція не може бути виконана.");
		p11_rv_map.put(0x00000007L,"Неприпустимй параметр.");
		p11_rv_map.put(0x0000000AL,"Запитаний тип блокувань не доступний у поточній версії бібліотеки.");

		p11_rv_map.put(0x00000010L,"Спроба змінити атрибут, недоступный для модифікації.");
		p11_rv_map.put(0x00000011L,"Спроба отримати значення атрибуту, який недоступний або захищений.");
		p11_rv_map.put(0x00000012L,"Неприпустимий тип атрибуту.");
		p11_rv_map.put(0x00000013L,"Неприпустиме значення атрибуту.");

		p11_rv_map.put(0x00000020L,"Неприпустимі відкриті дані.");
		p11_rv_map.put(0x00000021L,"Неприпустима довжина відкритих даних.");

		p11_rv_map.put(0x00000030L,"Виникла помилка під час роботи з носієм.");
		p11_rv_map.put(0x00000031L,"Недостатньо вільної пам'яті на носії.");
		p11_rv_map.put(0x00000032L,"Носій було відключено під час виконання цієї операції.");

		p11_rv_map.put(0x00000040L,"Невірні зашифровані дані.");
		p11_rv_map.put(0x00000041L,"Невірна довжина зашифрованихх даних.");

		p11_rv_map.put(0x00000050L,"Виконання функції було скасовано.");
		p11_rv_map.put(0x00000054L,"Функція не підтримується поточною версією бібліотеки PKCS11.");

		p11_rv_map.put(0x00000060L,"Невірний дескриптор ключа.");
		p11_rv_map.put(0x00000062L,"Носій не підтримує вказану довжину ключа.");
		p11_rv_map.put(0x00000063L,"Вказаний ключ не підтримується цим механізмом.");
		p11_rv_map.put(0x00000064L,"Ключ не потрібен.");
		p11_rv_map.put(0x00000065L,"Один із ключів був змінений и не може бути використаний у збереженій сессії.");
		p11_rv_map.put(0x00000066L,"Сбережена сессія не може бути відновлен так як необхіден один із ключів вихідної сессії.");
		p11_rv_map.put(0x00000067L,"Ключ не може бути прогешовано.");
		p11_rv_map.put(0x00000068L,"Ключ не призначен для виконання цієї операції.");

		p11_rv_map.put(0x0000006AL,"Ключ не призначен для отримання із носія.");

		p11_rv_map.put(0x00000070L,"Неприпустимий механізм.");
		p11_rv_map.put(0x00000071L,"Неприпустимий параметр механізму.");

		p11_rv_map.put(0x00000082L,"Неприпустимий дескріптор об'єкта.");

		p11_rv_map.put(0x00000090L,"Операція вже виконується.");
		p11_rv_map.put(0x00000091L,"Операцію не ініціалізовано.");

		p11_rv_map.put(0x000000A0L,"Невірний ПІН-код.");
		p11_rv_map.put(0x000000A1L,"Неприпустимі символи у ПІН-коді.");
		p11_rv_map.put(0x000000A2L,"Неприпустима довжина ПІН-кода.");
		p11_rv_map.put(0x000000A3L,"Вийшов термін дії ПІН-кода.");
		p11_rv_map.put(0x000000A4L,"ПІН-код був заблокований.");

		p11_rv_map.put(0x000000B0L,"Сесію было вже закрито.");
		p11_rv_map.put(0x000000B1L,"Помилка відкриття сесії. Можливо було відкрито занадто багато сесій.");
		p11_rv_map.put(0x000000B3L,"Невірний дескриптор сесії. Можливо носій було відключено.");
		p11_rv_map.put(0x000000B4L,"Паралельні сесії не підтримуються.");
		p11_rv_map.put(0x000000B5L,"Неможливо виконати цю операцію тому що сесія відкрита тільки для читання.");
		p11_rv_map.put(0x000000B6L,"Сесія вже існує.");
		p11_rv_map.put(0x000000B7L,"Сесія тільки для читання вже відкрита.");

		p11_rv_map.put(0x000000C0L,"Недійсний цифровий підпис.");
		p11_rv_map.put(0x000000C1L,"Неприпустима довжина цифрового підпису.");

		p11_rv_map.put(0x000000D0L,"Неповний шаблон.");
		p11_rv_map.put(0x000000D1L,"Несумісні атрибути у шаблоні.");

		p11_rv_map.put(0x000000E0L,"Носій не підключен.");
		p11_rv_map.put(0x000000E1L,"Носій не роспізнано.");
		p11_rv_map.put(0x000000E2L,"Носитій захищено від модифікації.");

		p11_rv_map.put(0x00000100L,"Користувач вже автентифікован.");

		// These values exceed Integer.MAX_VALUE, so they are written as long literals, and a
		// cause's code must equal them exactly to get this text.
		p11_rv_map.put(0x80784501L,"Помилка у форматі отриманого повідомлення: пакет пошкоджено або невірно закодований.");
		p11_rv_map.put(0x80784502L,"Помилка мережeвої взаємодії: підключення було розірвано, сервер не знайдено по вказаній адресі.");
		p11_rv_map.put(0x80784503L,"Помилка раскодування рядка за адресою сервера при підключенні.");
		p11_rv_map.put(0x80784504L,"Помилка у отриманій відповіді: відповідь має вірний формат але невірні дані.");

	}
}
