/*
 * Wraps one open PKCS#11 session on a token slot. It handles user login, logout and PIN change,
 * and stores key-container data objects and X.509 certificate objects on the token. Every token
 * call goes through the shared p11 wrapper with session_handle, and each object lookup runs the
 * find-init, find, find-final sequence on that handle. The flags isLoggedIn and sessionClosed,
 * with the cached copy of the last PIN, are kept in step by login, logout, change_pin and close.
 * Once close() succeeds, most operations throw ScmException and logout becomes a silent no-op.
 */
package ua.lorrivel.scm;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_SESSION_INFO;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

public class ScmPKCS11Session implements ScmSession
{
	/**
	 * Raw handle the provider obtained when it opened the session; close() resets it to 0 after
	 * the token has closed the session.
	 */
	protected long session_handle;
	protected PKCS11 p11;
	protected ScmPKCS11Provider provider;
	protected final ScmSlotId slotId;
	
	/**
	 * True only after C_Login succeeded or reported that a user is already logged in; cleared by
	 * logout() and close().
	 */
	private boolean isLoggedIn;
	private boolean sessionClosed;
	/**
	 * Copy of the PIN from the last successful login() or change_pin(), owned by this object and
	 * zeroed by close() and logout().
	 */
	private char[] lastUsedPinCode;
	
	
	/**
	 * Java view of the PKCS#11 CK_STATE codes returned in CK_SESSION_INFO.
	 */
	public static enum ScmSessionState {
		/** Пользователь является открытым сеансом только для чтения. */
		RO_PUBLIC,
		/** Пользователь аутентифицируется в сеансе только для чтения. */
		RO_USER,
		/** Пользователь является открытым(public) сеансом для чтения / записи. */
		RW_PUBLIC,
		/** Пользователь аутентифицируется в сеансе чтения / записи. */
		RW_USER,
		/** Сотрудник безопасности аутентифицируется в сеансе чтения / записи. */
		RW_SO;
		
		/**
		 * Convert PKCS#11 session state code to {@link ScmSessionState}.
		 * @param state - state code, defined in CK_STATE type.
		 * @return {@link ScmSessionState}
		 */
		public static ScmSessionState valueOf(long state) {
			// Overload of the built-in valueOf(String). For example, code 3 maps to RW_USER. Any
			// code above 4 throws IllegalArgumentException, which getSessionState() does not wrap
			// in ScmException.
			if ( state == 0x00000000 ) // 0   CKS_RO_PUBLIC_SESSION
				return RO_PUBLIC;
			else if ( state == 0x00000001 ) // 1   CKS_RO_USER_FUNCTIONS
				return RO_USER;
			else if ( state == 0x00000002 ) // 2   CKS_RW_PUBLIC_SESSION
				return RW_PUBLIC;
			else if ( state == 0x00000003 ) // 3   CKS_RW_USER_FUNCTIONS
				return RW_USER;
			else if ( state == 0x00000004 ) // 4   CKS_RW_SO_FUNCTIONS
				return RW_SO;
			else 
				throw new IllegalArgumentException("Непідтримуваний стан сесії: " + state);
		}
		
		/**
		 * Authentication state of session
		 * @return true if user authenticated into session, else false
		 */
		public boolean isLoggedIn() {
			// Every state other than the two public ones counts as logged in, so RW_SO also
			// returns true.
			if ( this == RO_PUBLIC || this == RW_PUBLIC )
				return false;
			return true;
		}
		
		/**
		 * Only the two RO_ states are read-only; RW_SO and the other RW_ states return false.
		 */
		public boolean isReadOnly() {
			if ( this == RO_PUBLIC || this == RO_USER )
				return true;
			return false;
		}
	}

	public PKCS11 get_p11() { return p11; }
	
	public ScmProvider get_provider() { return provider; }
	
	public long get_session_handle() { return session_handle; }

	/**
	 * Package-private, so sessions come from the provider. The provider must be non-null because
	 * p11 is read from it first, and a new session starts open and not logged in.
	 */
	ScmPKCS11Session(ScmPKCS11Provider provider, long session_handle, ScmSlotId slotId)
	{
		this.p11 = provider.get_p11();
		this.session_handle = session_handle;
		this.provider = provider;
		this.slotId = slotId;
		
		this.isLoggedIn = false;
		this.sessionClosed = false;
	}
	
	public ScmSlotId getSlotId() {
		return slotId;
	}

	@Override
	public ScmMediaType get_media_type() { return provider.get_media_type(); }

	@Override
	public void close()
		throws ScmException
	{
		// Makes close() idempotent: a second call does nothing and does not touch the token.
		if ( sessionClosed )
			return; 
		try { 
			// If C_CloseSession throws, none of the fields below change, so the session still
			// counts as open and close() can be retried.
			this.p11.C_CloseSession(this.session_handle);
			session_handle = 0;
			sessionClosed = true;
			isLoggedIn = false;
			// The cached PIN is zeroed before its reference is dropped, so the characters do not
			// linger in the array.
			if ( null != lastUsedPinCode )
				Arrays.fill(lastUsedPinCode, (char)0);
			lastUsedPinCode = null;
		}
		catch ( PKCS11Exception e )
		{
			throw new ScmException("Помилка закриття сеансу роботи з носієм.", e);
		}
	}
	
	@Override
	public void login(String pin)
			throws ScmException
	{
		// A null String fails here with NullPointerException from toCharArray, before the explicit
		// null check in the char[] overload runs.
		this.login(pin.toCharArray());
	}

	@Override
	public void login(char[] pin) 
		throws ScmException
	{
		if ( sessionClosed )
			throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		if ( null == pin )
			throw new NullPointerException("PIN-код не може мати значення null.");
		// Если уже есть аутентификация по PIN-коду, полученному при предыдущем вызове,
		// и PIN-код не поменялся, то выходим.
		if ( this.isLoggedIn && Arrays.equals(pin, this.lastUsedPinCode) )
			return;

		char[] pinChars = pin;
		// Передавать ли PIN-код в кодировке UTF8.
		boolean passwordInUTF8 = true;
		// Cleared before the attempt, so a failed C_Login leaves the session marked as not logged
		// in even if it was logged in before.
		this.isLoggedIn = false;
		// В Windows для авторского носителя PIN-код передаётся побайтно в кодировке CP1251
		if (ScmPKCS11Provider.OSVersion.isWindows() && get_media_type() == ScmMediaType.MEDIA_AUTHOR) {
			passwordInUTF8 = false;
			try {
				String pinStr = new String(pin);
				byte[] pinBytes = pinStr.getBytes("CP1251");
				pinChars = new char[pinBytes.length];
				for (int i = 0; i < pinBytes.length; i++)
					pinChars[i] = (char)(((int)pinBytes[i]) & 0xFF);
			} catch (UnsupportedEncodingException e) {
				throw new ScmPinCheckException("Помилка перекодування рядка з ПІН в CP1251: " + e.getMessage(), e);
			}
		}
		try
		{
			// User type 1 is passed. The final flag selects UTF-8 encoding for the ordinary case
			// and raw byte values for the CP1251 case prepared above.
			this.p11.C_Login(this.session_handle, 1/*CKU_USER*/, pinChars, passwordInUTF8);
		}
		catch ( PKCS11Exception e )
		{
			// An "already logged in" reply counts as success. In that branch the cached PIN is not
			// updated, so it still holds whatever the earlier login stored, or nothing.
			if ( ((e.getErrorCode() == 0x00000104/*CKR_USER_ANOTHER_ALREADY_LOGGED_IN*/) || 
				  (e.getErrorCode() == 0x00000100/*CKR_USER_ALREADY_LOGGED_IN*/)) )
			{	// Если это ошибка, возникающая при повторной аутентификации
				this.isLoggedIn = true;
				return;
			}
			throw new ScmPinCheckException("Помилка перевірки ПІН-коду.", e);
		}
		// A copy is stored so the caller can wipe its own array without affecting the skip check
		// at the top of login().
		lastUsedPinCode = Arrays.copyOf(pin, pin.length);
		this.isLoggedIn = true;
	}
	
	@Override
	public void logout() 
			throws ScmException 
	{
		// Unlike login(), logout on a closed session returns silently instead of throwing.
		if ( sessionClosed )
			return;
		
		try { 
			this.p11.C_Logout(this.session_handle);
			this.isLoggedIn = false;
			if ( null != lastUsedPinCode ) {
				Arrays.fill(lastUsedPinCode, (char)0);
				lastUsedPinCode = null;
			}
		}
		catch ( PKCS11Exception e )
		{
			// "Not logged in" is taken as success, so logout() can be called more than once. In
			// that case isLoggedIn is cleared and the stored PIN is left untouched.
			if ( e.getErrorCode() != 0x00000101/*CKR_USER_NOT_LOGGED_IN*/ )
				throw new ScmException("Помилка скасування авторизації користувача на носії.", e);
			this.isLoggedIn = false;
		}
	}

	@Override
	public void change_pin(char[] oldPin, char[] newPin) 
			throws ScmException
	{
		// Both overloads of change_pin funnel into this method, so this closed-session check
		// covers the String variant too.
		if ( sessionClosed )
			throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		
		// Null PINs are rejected with NullPointerException before any conversion or token call.
		Objects.requireNonNull(oldPin);
		Objects.requireNonNull(newPin);
		
		try {
			// On Windows with author media both PINs are passed byte by byte in CP1251, as in
			// login(); otherwise they are passed in UTF-8.
			char[] oldPinChars = oldPin;
			char[] newPinChars = newPin;
			boolean pinInUTF8 = true;
			if (ScmPKCS11Provider.OSVersion.isWindows() && get_media_type() == ScmMediaType.MEDIA_AUTHOR) {
				pinInUTF8 = false;
				oldPinChars = toCp1251Chars(oldPin);
				newPinChars = toCp1251Chars(newPin);
			}
			// On success the cached PIN becomes a copy of newPin, so a later login() with the new
			// PIN is skipped while isLoggedIn stays true; isLoggedIn itself is not changed here.
			this.p11.C_SetPIN(this.session_handle, oldPinChars, newPinChars, pinInUTF8);
			lastUsedPinCode = Arrays.copyOf(newPin, newPin.length);
		}
		catch ( PKCS11Exception e ) 
		{
			long errorCode = e.getErrorCode();
			// Incorrect or invalid PINs map to ScmPinCheckException so callers can tell a bad PIN
			// from other token failures. A ScmPinCheckException thrown by toCp1251Chars passes
			// this catch unchanged.
			if ( errorCode == 0x000000A0/*CKR_PIN_INCORRECT*/ || 
				 errorCode == 0x000000A1/*CKR_PIN_INVALID*/ )
				throw new ScmPinCheckException("Помилка перевірки ПІН-коду.", e);
			else
				throw new ScmException("Помилка при зміні ПІН-коду.", e);
		}
	}

	/**
	 * Same byte-per-char conversion as in login(): the result has one char per CP1251 byte, each
	 * in the range 0 to 255.
	 */
	private static char[] toCp1251Chars(char[] pin) throws ScmException {
		try {
			byte[] pinBytes = new String(pin).getBytes("CP1251");
			char[] pinChars = new char[pinBytes.length];
			for (int i = 0; i < pinBytes.length; i++)
				pinChars[i] = (char)(((int)pinBytes[i]) & 0xFF);
			return pinChars;
		} catch (UnsupportedEncodingException e) {
			throw new ScmPinCheckException("Помилка перекодування рядка з ПІН в CP1251: " + e.getMessage(), e);
		}
	}

	@Override
	public void change_pin(String old_pin, String new_pin) 
			throws ScmException 
	{
		this.change_pin(old_pin.toCharArray(), new_pin.toCharArray());	
	}

	
	/**
	 * Получение хендла объекта контейнера с ключами ЕЦП
	 * @return хендл объекта контейнера или -1, если контейнер не найден
	 * @throws PKCS11Exception 
	 */
	protected long get_container_object() 
		throws PKCS11Exception
	{
		// The default label and application are the same ones write_container(boolean, byte[])
		// uses, so the default read, write, size and delete calls all address one object.
		return this.get_container_object("key_container", "ccx509");
	}
	

	protected long get_container_object(String label, String application)
		throws PKCS11Exception
	{	
		// The search template matches a token-resident CKO_DATA object with this label. The
		// application attribute is added only when it is non-null, so a null application matches
		// objects with any application value.
		ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
		// Класс CKA_CLASS = CKO_DATA;
		temp.add(ScmHelper.getCK_ATTRIBUTE(0x00, 0x00));	// CKA_CLASS = 0	       CK_OBJECT_CLASS

		// 0х01 CKA_TOKEN = TRUE;
		temp.add(ScmHelper.getCK_ATTRIBUTE(0x01, true));	// CKA_TOKEN = TRUE		Boolean

		// 0х03 CKA_LABEL = label
		temp.add(ScmHelper.getCK_ATTRIBUTE(0x03, label.toCharArray()));	//CKA_LABEL = 3	RFC2279 string
		
		// Идентификатор приложения
		if ( null != application )
			temp.add(ScmHelper.getCK_ATTRIBUTE(0x10, application.toCharArray()));	// CKA_APPLICATION = 0x10 RFC2279 string;

		CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
		// At most 100 handles are fetched, and FindObjectsFinal closes the search so the session
		// can start another find later.
		this.p11.C_FindObjectsInit(this.session_handle, attrs, true);
		long[] objects = this.p11.C_FindObjects(this.session_handle, 100);
		this.p11.C_FindObjectsFinal(this.session_handle);

		// -1 is the not-found sentinel that every caller checks before using the handle.
		if ( objects.length == 0 )
			return -1;
		
		// When several objects match, only the first handle the token returns is used.
		return objects[0];
	}
	
	
	/**
	 * Reads the whole container value only to return its byte length; a missing container becomes
	 * a ScmException.
	 */
	public long get_container_size()
		throws ScmException
	{
		if ( sessionClosed )
			throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		
		try
		{
			// Получаем хендл контейнера
			long object = this.get_container_object();
			// FileNotFoundException serves only to route the missing-object case into the catch
			// below, which rethrows it as ScmException.
			if ( object == -1 )
				throw new FileNotFoundException("Ключовий контейнер відсутній на носії.");

			ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
			// Получение содержимого ключевого контейнера
			temp.add(ScmHelper.getCK_ATTRIBUTE(0x11)); // CKA_VALUE             
			
			CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
			this.p11.C_GetAttributeValue(this.session_handle, object, attrs, true);
				
			return ScmHelper.getAttrByteArray(attrs[0]).length;
		}
		catch ( PKCS11Exception e )
		{
			throw new ScmException("Помилка завантаження ключового контейнера.", e);
		}
		catch ( FileNotFoundException e )
		{
			throw new ScmException("Ключовий контейнер відсутній на носії.", e);
		}
	}
    
	
	@Override
	public byte[] read_container() 
		throws ScmException
	{
		if ( sessionClosed )
			throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		
		try
		{
			// Получаем хендл контейнера
			long object = this.get_container_object();
			if ( object == -1 )
				throw new FileNotFoundException("Ключовий контейнер відсутній на носії.");

			ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
			// Получение содержимого ключевого контейнера
			temp.add(ScmHelper.getCK_ATTRIBUTE(0x11)); // CKA_VALUE             
			
			CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
			this.p11.C_GetAttributeValue(this.session_handle, object, attrs, true);
				
			return ScmHelper.getAttrByteArray(attrs[0]);
		}
		catch ( PKCS11Exception e )
		{
			throw new ScmException("Помилка завантаження ключового контейнера.", e);
		}
		catch ( FileNotFoundException e )
		{
			throw new ScmException("Ключовий контейнер відсутній на носії.", e);
		}
	}

	
	@Override
	public byte[] read_container(String label, String application) 
		throws ScmException
	{
		if ( sessionClosed )
			throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		
		try
		{
			// Получаем хендл контейнера
			long object = this.get_container_object(label, application);
			if ( object == -1 )
				throw new FileNotFoundException("Ключовий контейнер відсутній на носії.");

			ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
			// Получение содержимого ключевого контейнера
			temp.add(ScmHelper.getCK_ATTRIBUTE(0x11)); // CKA_VALUE             
			
			CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
			this.p11.C_GetAttributeValue(this.session_handle, object, attrs, true);
				
			return ScmHelper.getAttrByteArray(attrs[0]);
		}
		catch ( PKCS11Exception e )
		{
			throw new ScmException("Помилка завантаження ключового контейнера.", e);
		}
		catch ( FileNotFoundException e )
		{
			throw new ScmException("Ключовий контейнер відсутній на носії.", e);
		}
	}
	
	
	@Override
	public byte[] read_container_part(int offset, int size)
		throws ScmException
	{
		if ( sessionClosed )
			throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		
		// Each call reads the entire container from the token and copies the requested slice out
		// of it.
		byte[] data = this.read_container();
		
		// For example, offset 10 and size 20 on a 25-byte container gives 30 > 25 and throws.
		// Negative values are not checked here and fail in the array allocation or arraycopy with
		// runtime exceptions.
		if ( size + offset > data.length )
			throw new ScmException("Запитувані дані виходять за разміри контейнера: "
									+ offset + " + " + size + " > " + data.length);
		
		byte[] part = new byte[size];
		System.arraycopy(data, offset, part, 0, size);
		
		return part;
	}
		
	
	@Override
	public void write_container(boolean private_space, byte[] data) 
			throws ScmException 
	{
		if ( sessionClosed )
			throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		
		// Delegates with the default label and application shared with get_container_object().
		this.write_container(private_space, 
							 "key_container", 
							 "ccx509", data);
	}
	
	
	@Override
	public void write_container(boolean private_space, String label, String application, byte[] data) 
			throws ScmException 
	{
		if ( sessionClosed )
			throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		
		try 
		{
			// An existing object is reused only if its CKA_PRIVATE matches the request; otherwise
			// it is destroyed and a new one is created with the requested privacy.
			long object_handle = this.get_container_object(label, application);
			
			// check if object exists
			if ( object_handle != -1 )
			{
				// теперь существует ли такой объект с тем же значением параметра CKA_PRIVATE?
				ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
				// получения CKA_PRIVATE
				temp.add(ScmHelper.getCK_ATTRIBUTE(0x02));
				CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
				this.p11.C_GetAttributeValue(this.session_handle, object_handle, attrs, true);

				
				// For example, if the stored object is private (true) and private_space is false,
				// the code destroys it and falls through to create a public object.
				if ( ScmHelper.getAttrBoolean(attrs[0]) == private_space )
				{	// новый ключ той же приватности - объект можно просто обновить
					temp.clear();
					// 17 is 0x11, the same CKA_VALUE attribute read by read_container().
					temp.add(ScmHelper.getCK_ATTRIBUTE(17, data));
					attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
					this.p11.C_SetAttributeValue(this.session_handle, object_handle, attrs, true);
					return;
				}
				else
				{	// новый ключ другой приватности
					// If the C_CreateObject below then fails, ScmException is thrown after the old
					// container has already been removed.
					this.p11.C_DestroyObject(this.session_handle, object_handle);
				}
			}
			
			// Creation template: a token CKO_DATA object with label, optional application, value
			// and privacy. The same label and application later let get_container_object find it.
			ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
			// класс объекта = CKO_DATA
			temp.add(ScmHelper.getCK_ATTRIBUTE(0x00, 0x00));
			// объект хранится на носителе (CKA_TOKEN)
			temp.add(ScmHelper.getCK_ATTRIBUTE(0x01, true));
			// имя
			temp.add(ScmHelper.getCK_ATTRIBUTE(0x03, label));
			// идентификатор приложения
			if ( null != application )
				temp.add(ScmHelper.getCK_ATTRIBUTE(0x10, application));
			// значение контейнера
			temp.add(ScmHelper.getCK_ATTRIBUTE(0x11, data));
			// приватность контейнера (CKA_PRIVATE)
			temp.add(ScmHelper.getCK_ATTRIBUTE(0x02, private_space));
			
			CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
			this.p11.C_CreateObject(this.session_handle, attrs, true);
		} 
		catch ( PKCS11Exception e ) 
		{
			throw new ScmException("Помилка збереження ключового контейнеру на носій.", e);
		}
	}
	
	@Override
	public void delete_container()
			throws ScmException 
	{
		if ( sessionClosed )
			throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		
		try
		{
			// Deleting a container that does not exist is a silent no-op.
			long object_handle = this.get_container_object();
			if ( object_handle == -1 )
				return;
			
			this.p11.C_DestroyObject(this.session_handle, object_handle);
		}
		catch ( PKCS11Exception e )
		{
			throw new ScmException("Помилка видалення ключового контейнера з носія.", e);
		}
	}
	
	@Override
	public void delete_container(String label, String application)
			throws ScmException 
	{
		if ( sessionClosed )
			throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		
		try
		{
			long object_handle = this.get_container_object(label, application);
			if ( object_handle == -1 )
				return;
			
			this.p11.C_DestroyObject(this.session_handle, object_handle);
		}
		catch ( PKCS11Exception e )
		{
			throw new ScmException("Помилка видалення ключового контейнера з носія.", e);
		}
	}


	/**
	 * Finds certificate objects matching each non-null criterion; 0x102 carries the SKID. With all
	 * three criteria null, every certificate object is returned, up to 100 handles.
	 */
	protected long[] get_certificate(byte[] skid, byte[] issuer, byte[] serial)
		throws PKCS11Exception
	{
		// поиск сертификата по заданным SKID, имени издателя и серийному номеру
		ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
		// 0x00 - класс объекта = CKO_CERTIFICATE (1)
		temp.add(ScmHelper.getCK_ATTRIBUTE(0x00, 1));
		
		if ( null != skid )	// если задан SKID
			temp.add(ScmHelper.getCK_ATTRIBUTE(0x102, skid));
		if ( null != issuer )	// имя издателя
			temp.add(ScmHelper.getCK_ATTRIBUTE(0x81, issuer));
		if ( null != serial )	// серийный номер
			temp.add(ScmHelper.getCK_ATTRIBUTE(0x82, serial));
		
		CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
		this.p11.C_FindObjectsInit(this.session_handle, attrs, true);
		
		long[] objects = this.p11.C_FindObjects(this.session_handle, 100); // 100 - max number of objects to read
		this.p11.C_FindObjectsFinal(this.session_handle);
		
		return objects;
	}

	
	/**
	 * Возвращает список сертификатов, записанных в носитель
	 * @return Список закодированных сертификатов
	 * @throws ScmException 
	 */
	@Override
	public Vector<byte[]> read_certificate_list()
			throws ScmException 
	{
		if ( sessionClosed )
			throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		
		try
		{
			Vector<byte[]> list = new Vector<byte[]>();
			// Объекты будут хранится в списке без дубликатов
			Map<Integer, byte[]> certBytesList = new LinkedHashMap<>();
			
			ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
			// 0x00 - класс объекта = CKO_CERTIFICATE (1)
			temp.add(ScmHelper.getCK_ATTRIBUTE((long)0x00, (long)1));
			CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
			this.p11.C_FindObjectsInit(this.session_handle, attrs, true);

			long[] objects = this.p11.C_FindObjects(this.session_handle, 100);
			this.p11.C_FindObjectsFinal(this.session_handle);

			// One single-attribute template is reused for every object in the loop below.
			attrs = new CK_ATTRIBUTE[1];
			// CKA_VALUE
			attrs[0] = ScmHelper.getCK_ATTRIBUTE(0x11);

			for ( int i = 0; i < objects.length; i++ )
			{
				this.p11.C_GetAttributeValue(this.session_handle, objects[i], attrs, true);
				byte[] certBytes = ScmHelper.getAttrByteArray(attrs[0]);
				int hashCode = Arrays.hashCode(certBytes); 
				certBytesList.putIfAbsent(hashCode, certBytes);
			}
			
			list.addAll(certBytesList.values());
			
			return list;
		}
		catch ( PKCS11Exception e )
		{
			// Wrapped without a message, unlike the other methods.
			throw new ScmException (e);
		}
	}


	/**
	 * Возвращает запрошенный сертификат или null, если он не найден
	 */ 
	@Override
	public byte[] read_certificate(byte[] skid, byte[] issuer, byte[] serial)
			throws ScmException 
	{
		if ( sessionClosed )
			throw new ScmException("Сеанс роботи з носієм вже було завершено.");

		try
		{
			// No match returns null; with several matches only the first handle's value is read.
			long[] objects = this.get_certificate(skid, issuer, serial);
			if ( objects.length == 0)
				return null;
			
			ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
			temp.add(ScmHelper.getCK_ATTRIBUTE(0x11)); // CKA_VALUE

			CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
			
			this.p11.C_GetAttributeValue(this.session_handle, objects[0], attrs, true);
			
			return ScmHelper.getAttrByteArray(attrs[0]);
		}
		catch ( PKCS11Exception e )
		{
			throw new ScmException("Помилка пошуку сертифікату.", e);
		}
	}


	@Override
	public void write_certificate(byte[] cert_bytes, byte[] skid, byte[] subject, byte[] issuer, byte[] serial)
			throws ScmException 
	{
		if ( sessionClosed )
			throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		
		try 
		{
			// Проверка наличия такого сертификата на носителе
			long[] objects = this.get_certificate(skid, issuer, serial);
			// An existing match is first updated in place; if the token rejects that update, the
			// old object is destroyed and a new one is created below.
			if ( objects.length > 0 )
			{	
				try
				{	
					// если такой сертификат уже есть на носителе - обновляем его
					ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
					temp.add(ScmHelper.getCK_ATTRIBUTE( 0x11, cert_bytes ));
					CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
					this.p11.C_SetAttributeValue(this.session_handle, objects[0], attrs, true);
					return;
				}
				catch ( PKCS11Exception e )
				{	
					// удаляем старый сертификат, новый создаётся ниже
					this.p11.C_DestroyObject(this.session_handle, objects[0]);
				}
			}
			
			ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
			// The certificate type is 0 and the object lives on the token. Subject is added
			// unconditionally; SKID, issuer and serial are added only when non-null, matching the
			// criteria get_certificate() searches on.
			temp.add(ScmHelper.getCK_ATTRIBUTE(0x00, 1));	// CKA_CLASS = 0x0       класс объекта = CKO_CERTIFICATE(1)
			temp.add(ScmHelper.getCK_ATTRIBUTE(0x80, 0));	// CKA_CERTIFICATE_TYPE = 0x80       тип сертификата = CKC_X_509 (0)
			temp.add(ScmHelper.getCK_ATTRIBUTE(0x01, true));	// CKA_TOKEN = 1 - объект хранится в носителе
			if ( null != skid )
				temp.add(ScmHelper.getCK_ATTRIBUTE(0x102, skid));
			temp.add(ScmHelper.getCK_ATTRIBUTE(0x11, cert_bytes));	// CKA_VALUE       самое тело сертификата
			temp.add(ScmHelper.getCK_ATTRIBUTE(0x101, subject));	// subject
			if ( null != issuer )
				temp.add(ScmHelper.getCK_ATTRIBUTE(0x81, issuer));	// issuer
			if ( null != serial )
				temp.add(ScmHelper.getCK_ATTRIBUTE(0x82, serial));	// serial
			
			CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
			
			this.p11.C_CreateObject(this.session_handle, attrs, true);
		} 
		catch ( PKCS11Exception e ) 
		{
			throw new ScmException("Помилка збереження сертифікату на носії.", e);
		}
	}
	
	/**
	 * Asks the token on every call instead of using isLoggedIn, so the result reflects the token's
	 * view, including logins done outside this object; it does not check sessionClosed.
	 */
	public ScmSessionState getSessionState() throws ScmException {
		try {
			CK_SESSION_INFO sessionInfo =  p11.C_GetSessionInfo(session_handle);
			return ScmSessionState.valueOf(sessionInfo.state);
		}
		catch (PKCS11Exception e) {
			throw new ScmException("Помилка отримання стану сесії: " + e.getLocalizedMessage(), e);
		}
	}
}
