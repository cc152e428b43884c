package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmMediaAddress;
import ua.lorrivel.scm.ScmPKCS11Session;
import ua.lorrivel.scm.ScmPinCheckException;
import ua.lorrivel.scm.ScmProvider;
import ua.lorrivel.scm.ScmSession;
import ua.lorrivel.scm.ScmSlotId;

/**
 * @brief Класс для записи данных в защищённое хранилище активного носителя.
 * 
 * Класс CCX509ActiveMediaIO работает с активным носителем закрытых ключей
 * через сессию PKCS#11.
 * 
 */
public class CCX509ActiveMediaIO extends CCX509SecureMediaIO implements Closeable
{
	/// @brief Класс сессии с носителем ключа.
	protected ScmPKCS11Session session;

	/**
	 * @brief Конструктор по-умолчанию.
	 * 
	 * При вызове данного метода используется значение по-умолчанию параметра {@code logoutOnClose} - {@code false}.
	 * По-умолчанию, поток <u>НЕ</u> производит "логофф" из ключевого контейнера.
	 * 
	 * @param provider Провайдер носителя ключей.
	 * @param slot Идентификатор слота.
	 * @param pin Пароль от ключевого контейнера на носителе.
	 * 
	 * @throws CCX509InvalidKeyContainerException В случае ошибки инициализации сессии с носителем ключей.
	 */
	public CCX509ActiveMediaIO(ScmProvider provider, ScmSlotId slot, char[] pin) throws CCX509InvalidKeyContainerException {
		// Uses logoutOnClose = false, so close() ends the session without logging out.
		this(provider, slot, pin, false);
	}
	
	/**
	 * @brief Конструктор с указанием поведения при операции закрытия потока.
	 * 
	 * @param provider Провайдер носителя ключей.
	 * @param slot Идентификатор слота.
	 * @param pin Пароль от ключевого контейнера на носителе.
	 * @param logout_on_close Флаг осуществления "логофф" из ключевого контейнера при операции закрытия потока.
	 * 
	 * @throws CCX509InvalidKeyContainerException В случае ошибки инициализации сессии с носителем ключей.
	 */
	public CCX509ActiveMediaIO(ScmProvider provider, ScmSlotId slot, char[] pin, boolean logout_on_close) throws CCX509InvalidKeyContainerException
	{
		// The parent stores provider, slot, pin and the logout flag before the session is opened.
		super(provider, slot, pin, logout_on_close);
		
		try {
			// Открываем сессию.
			ScmSession session = provider.open_session(slot, false);
			
			// Any other session type is closed before the throw, so it is not left open on
			// failure.
			if(!(session instanceof ScmPKCS11Session))
			{
				// Закрываем сессию.
				session.close();
				
				// Поддерживаются только сессии PKCS#11.
				throw new CCX509InvalidKeyContainerException("Підтримуються тільки активні носії з інтерфейсом PKCS#11.");
			}
			
			// Удачно...сохраняем.
			this.session = (ScmPKCS11Session)session;
			
			// Пишем в дебаг.
			if(DebugHelper.debugging()) {
				DebugHelper.debug(String.format("CCX509ActiveMediaIO: opened PKCS#11 session %#x.", this.session.get_session_handle()));
			}
		} catch(ScmException e) {
			// Бросаем свой Exception вверх.
			throw new CCX509InvalidKeyContainerException(e);
		}
	}
	
	/**
	 * @brief Конструктор на основе адреса носителя.
	 * 
	 * @param media_address Адрес носителя.
	 * @param pin Пароль от ключевого контейнера на носителе.
	 * 
	 * @throws CCX509InvalidKeyContainerException В случае ошибки инициализации сессии с носителем ключей.
	 */
	public CCX509ActiveMediaIO(ScmMediaAddress media_address, char[] pin) throws CCX509InvalidKeyContainerException {
		this(media_address.getProvider(), media_address.getSlotId(), pin);
	}
	
	/// Переопределение метода получения потока для чтения.
	@Override
	public InputStream get_input_stream() throws IOException
	{
		// This class has no reading interface; callers get an unchecked exception, not an
		// IOException.
		throw new CCX509RuntimeException("Интерфейс не підтримує роботу з ключовим контейнером.");
	}
	
	/// Переопределение метода получения потока для записи.
	@Override
	public OutputStream get_output_stream() throws IOException
	{
		// Every public operation checks closed first; after close() the session field is null.
		if(closed) {
			throw new IllegalStateException("Сеанс роботи з носієм вже було закрито.");
		}
		
		/// Создаём поток.
		return new CCX509SecureMediaIO.SecureMediaOutputStream(provider, slot, pin);
	}
	
	/**
	 * @brief Получение сессии с носителем.
	 * 
	 * @return Сессия с носителем.
	 */
	public ScmPKCS11Session get_session()
	{
		// Если поток уже закрыт...
		if(closed) {
			throw new IllegalStateException("Сеанс роботи з носієм вже було закрито.");
		}
		
		// Возвращаем сессию.
		return this.session;
	}
	
	/**
	 * @brief Вход пользователя на носитель.
	 * 
	 * @throws CCX509InvalidKeyContainerException В случае ошибки входа в носитель ключей.
	 * @throws CCX509InvalidPasswordException В случае неправильного пароля на вход в носитель ключей.
	 */
	public void login() throws CCX509InvalidKeyContainerException, CCX509InvalidPasswordException
	{
		if(closed) {
			throw new IllegalStateException("Сеанс роботи з носієм вже було закрито.");
		}
		
		try {
			// Производим вход на носитель.
			session.login(getPIN());
		} catch(ScmException e) {
			// Если проблема в пароле.
			if(e instanceof ScmPinCheckException) {
				// A PIN failure is reported as a password error with code 6; every other SCM
				// failure is reported as a key-container error.
				throw new CCX509InvalidPasswordException(6, e.getLocalizedMessage(), e);
			}
			
			// Остальные исключения.
			throw new CCX509InvalidKeyContainerException(e);
		}
	}
	
	/**
	 * @brief Возвращает пароль на вход в носитель.
	 * @return Пароль в виде массива char[].
	 */
	protected char[] getPIN() {
		// Returns the stored array itself, not a copy.
		if(closed) {
			throw new IllegalStateException("Сеанс роботи з носієм вже було закрито.");
		}
		
		return this.pin;
	}
	
	/// Переопределение метода инвалидации и удаления.
	@Override
	public void invalidate_and_delete() throws IOException
	{
		if(closed) {
			throw new IllegalStateException("Сеанс роботи з носієм вже було закрито.");
		}
		
		// На активных носителях не поддерживается удаление.
		throw new IOException("Видалення не підтримується.");
	}
	
	/// Переопределение метода закрытия потока.
	@Override
	public void close()
	{
		if(DebugHelper.debugging()) {
			DebugHelper.debug(String.format("CCX509ActiveMediaIO.close: closing. isClosed=%s logoutOnClose=%s", closed, logoutOnClose));
		}
		
		// Если поток ещё не завершён...
		if(!closed)
		{
			// A logout failure is ignored so that the session is still closed.
			try {
				// Если задан логофф при закрытии...
				if(logoutOnClose)
				{
					if(DebugHelper.debugging()) {
						DebugHelper.debug(String.format("CCX509ActiveMediaIO.close: logout the media."));
					}
					
					// Производим выход.
					session.logout();
				}
			} catch(Exception e) {
				// Игнорируем эексепшон.
			}

			// A failure to close the session is only logged, so super.close() and clearing the
			// session always run.
			try {
				if(DebugHelper.debugging()) {
					DebugHelper.debug(String.format("CCX509ActiveMediaIO.close: closing PKCS#11 session."));
				}
				
				// Закрываем сессию.
				long session_handle = session.get_session_handle();
				// The handle is read before close so it can still be logged afterwards.
				session.close();
				
				if(DebugHelper.debugging()) {
					DebugHelper.debug(String.format("CCX509ActiveMediaIO.close: PKCS#11 session %#x has been closed.", session_handle));
				}
			} catch(Exception e) {
				DebugHelper.error("CCX509ActiveMediaIO.close: PKCS#11 session closing failed.");
				DebugHelper.println(e);
			}
			
			// Вызываем виртуальный метод.
			super.close();
			
			// The session is cleared after super.close(), which presumably sets closed, so a
			// second close() does nothing.
			this.session = null;
		}
	}
}
