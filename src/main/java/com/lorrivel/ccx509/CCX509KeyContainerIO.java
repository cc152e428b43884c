package com.lorrivel.ccx509;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ВВОД-ВЫВОД ДЛЯ КЛЮЧЕВОГО КОНТЕЙНЕРА
 */
public interface CCX509KeyContainerIO
{

	/**
	 * Flag value; get_is_flags and get_os_flags return bit sets of this kind, and the file
	 * implementation returns 0.
	 */
	int SECURE_MEDIA = 1;

	/**
	 * Возвращает поток для чтения данных защищаемого контейнера.
	 * 
	 * @return    поток для чтения
	 * @throws    IOException проблемы ввода вывода
	 */
    InputStream get_input_stream() throws IOException;
	
	/**
	 * Возвращает поток для записи данных защищаемого контейнера
	 * 
	 * @return    поток для записи
	 * @throws    IOException проблемы ввода вывода
	 */
    OutputStream get_output_stream() throws IOException;

    /**
     * Уничтожает данные защищаемого контейнера и удаляет его.
     *
     * @throws IOException в случае любых ошибок ввода вывода
     *
     * */
    void invalidate_and_delete() throws IOException;

    /**
     * Flags describing the input side, where 0 means none are set.
     */
    int get_is_flags();

    int get_os_flags();

}
