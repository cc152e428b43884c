/*
 * Loads a native PKCS#11 library chosen by media type and operating system, keeps one shared
 * connection per library, and offers slot listing, token info, sessions, and slot and PIN
 * administration through the ScmProvider interface. A static table built at class load maps each
 * supported media type to a library name for the current OS. A second, lazily filled cache keyed
 * by media type plus path serves callers that give their own library. Both routes hand out a
 * ProviderConfig, whose getPKCS11 connects and calls C_Initialize at most once and counts its
 * users, so all providers for the same key share one PKCS11 object. Slot creation for the HSM type
 * runs either as one call or as a Part1/Part2 pair that passes the temporary and final slot
 * numbers between the steps.
 */
package ua.lorrivel.scm;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import iaik.pkcs.pkcs11.wrapper.CK_INFO;
import iaik.pkcs.pkcs11.wrapper.CK_SLOT_INFO;
import iaik.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Connector;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * Класс, используемый как для подключения собственно PKCS11-драйверов,
 * так и унификации (удобства) работы со всеми ключевыми носителями.
 */
class ScmPKCS11Provider implements ScmProvider {
	/**
	 * Classifies the host OS by substring tests on the lower-cased os.name, read once when the
	 * class loads.
	 */
	public static class OSVersion {
		private static final String osName = System.getProperty("os.name").toLowerCase();
		private static final String archName = System.getProperty("os.arch").toLowerCase();

		public static String getOS() {
			return osName;
		}

		public static boolean isWindows() {
			// Checked before isMac and isUnix in the config table, so any os.name containing "win"
			// selects the Windows library names.
			return (osName.contains("win"));
		}

		public static boolean isMac() {
			return (osName.contains("mac"));
		}

		public static boolean isUnix() {
			// "nix", "nux" and "aix" are matched as substrings, so for example "linux" selects the
			// Linux branch of the config table.
			return (osName.contains("nix") || osName.contains("nux") || osName.contains("aix"));
		}
	}

	/**
	 * Immutable key for providerConfigCache. Two keys are equal only when both the media type and
	 * the library path string match.
	 */
	static class ScmMediaTypeAndLibPath {
		private final ScmMediaType mediaType;
		private final String libPath;
		/**
		 * Precomputed in the constructor because both fields are final and non-null, so the hash
		 * can never change while the key sits in the HashMap.
		 */
		private final int hashValue;

		public ScmMediaTypeAndLibPath(ScmMediaType mediaType, String libPath) {
			if (null == mediaType)
				throw new NullPointerException("mediaType");
			if (null == libPath)
				throw new NullPointerException("libPath");
			this.mediaType = mediaType;
			this.libPath = libPath;
			// The usual 31-multiplier combination: equal type and path give an equal hash, which
			// keeps it consistent with equals.
			hashValue = mediaType.hashCode() * 31 + libPath.hashCode();
		}

		public ScmMediaType getMediaType() {
			return this.mediaType;
		}

		public String getLibPath() {
			return this.libPath;
		}

		@Override
		public int hashCode() {
			return hashValue;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof ScmMediaTypeAndLibPath))
				return false;
			ScmMediaTypeAndLibPath right = (ScmMediaTypeAndLibPath) obj;
			// Media types are compared by reference, not by equals.
			if (mediaType != right.mediaType)
				return false;
			if (!libPath.equals(right.libPath))
				return false;
			return true;
		}
	}

	/**
	 * Per-library state shared by every provider that resolves to the same entry: the library
	 * names, the lazily connected PKCS11 object and a count of outstanding getPKCS11 calls.
	 */
	static class ProviderConfig {
		private final String dllName;
		private final String dllNameX64;
		private final ScmMediaType mediaType;
		/**
		 * Incremented by each getPKCS11 call and decremented by finalizePKCS11, never below zero;
		 * nothing in this class reads it otherwise.
		 */
		private int initCount;
		private PKCS11 pkcs11;
		@SuppressWarnings("unused")
		private Module iaikModule;
		/**
		 * Starts true and is cleared after the first successful C_Initialize, so a library is
		 * initialized once per ProviderConfig.
		 */
		private boolean mustBeInitialized;

		/**
		 * Shared by all configs and fixed at class load, so a single JVM always picks the same one
		 * of the two library names.
		 */
		private static boolean x64Arch;

		static {
			String arch = System.getProperty("os.arch");
			// Substring test on the raw os.arch value: "amd64" or "aarch64" count as 64-bit, "x86"
			// does not.
			if (arch.contains("64"))
				x64Arch = true;
			else
				x64Arch = false;
		}

		public ProviderConfig(ScmMediaType mediaType, String dllName) {
			// Uses the same name for both architectures, so getDllName returns it regardless of
			// x64Arch.
			this(mediaType, dllName, dllName);
		}

		public ProviderConfig(ScmMediaType mediaType, String dllName, String dllNameX64) {
			if (null == mediaType || null == dllName || null == dllNameX64)
				throw new NullPointerException();
			this.mediaType = mediaType;
			this.dllName = dllName;
			this.dllNameX64 = dllNameX64;
			this.initCount = 0;
			this.pkcs11 = null;
			this.mustBeInitialized = true;
		}

		public String getDllName() {
			// Only entries built with the three-argument constructor and two different names are
			// affected by the architecture.
			if (x64Arch)
				return dllNameX64;
			else
				return dllName;
		}

		public ScmMediaType getMediaType() {
			return this.mediaType;
		}

		/**
		 * Connects on the first call and returns the cached object afterwards. Each call, first or
		 * later, counts as one use. If connecting fails with an exception, pkcs11 stays null and
		 * the next call tries again.
		 */
		public synchronized PKCS11 getPKCS11() throws IOException, PKCS11Exception {
			if (null == pkcs11) {
				String dll = getDllName();
				CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();
				initArgs.flags = PKCS11Constants.CKF_OS_LOCKING_OK;
				// CKF_OS_LOCKING_OK lets the library use native OS locking, so the shared PKCS11
				// object can be called from several threads.
				boolean omitInitialization = !mustBeInitialized;
				PKCS11 rawpkcs11 = PKCS11Connector.connectToPKCS11Module(dll);
				// For the HSM media type the raw module is wrapped in PKCS11Restartable; every
				// other type uses the raw connection directly.
				if (this.mediaType == ScmMediaType.CIPHER_HSM)
					pkcs11 = new PKCS11Restartable(rawpkcs11, true);
				else
					pkcs11 = rawpkcs11;
				// C_Initialize runs on the (possibly wrapped) object only while mustBeInitialized
				// is true; later calls skip it.
				if (false == omitInitialization) {
					pkcs11.C_Initialize(initArgs, true);
					mustBeInitialized = false;
				}
			}
			// Counted after a successful connect; when the connect throws, the count is left
			// unchanged.
			++initCount;
			return pkcs11;
		}

		/**
		 * Releases one use. It only lowers the counter; the cached PKCS11 object remains connected
		 * and is returned by later getPKCS11 calls.
		 */
		public synchronized void finalizePKCS11() throws PKCS11Exception {
			if (initCount > 0) {
				--initCount;
			}
		}
	}

	/**
	 * Guarded by this instance's monitor in isClosed and close.
	 */
	private boolean closed = false;

	protected PKCS11 p11;
	protected ScmMediaType media_type;
	/**
	 * Kept so close can release exactly the config whose getPKCS11 was called in the constructor.
	 */
	private ProviderConfig providerConfig; // кеш-объект используемого
											// провайдера

	private static HashMap<ScmMediaTypeAndLibPath, ProviderConfig> providerConfigCache;
	static {
		// Filled on demand by getProviderConfig and accessed only while holding its own monitor.
		providerConfigCache = new HashMap<ScmMediaTypeAndLibPath, ProviderConfig>();
	}

	/**
	 * Built once per class load for the detected OS; media types with no entry for that OS are
	 * rejected by the media-type constructor.
	 */
	private final static HashMap<ScmMediaType, ProviderConfig> config;
	static {
		HashMap<ScmMediaType, ProviderConfig> map = new HashMap<ScmMediaType, ProviderConfig>();
		// The branches are exclusive and tested in order Windows, Mac, Unix, so each media type
		// gets exactly one library name for the running OS.
		if (OSVersion.isWindows()) { // для windows
			map.put(ScmMediaType.ALADDIN_JACARTA_UA, new ProviderConfig(ScmMediaType.ALADDIN_JACARTA_UA, "jcPKCS11ua"));
			map.put(ScmMediaType.ATHENA_SMARTCARD_SYSTEM,
					new ProviderConfig(ScmMediaType.ATHENA_SMARTCARD_SYSTEM, "asepkcs"));
			map.put(ScmMediaType.EFIT_KEY, new ProviderConfig(ScmMediaType.EFIT_KEY, "efitkeynxt"));
			map.put(ScmMediaType.IIT_ALMAZ1K, new ProviderConfig(ScmMediaType.IIT_ALMAZ1K,
					"PKCS11.Virtual.EKeyAlmaz1C.dll"));
			map.put(ScmMediaType.IIT_CRYSTAL1, new ProviderConfig(ScmMediaType.IIT_CRYSTAL1,
					"PKCS11.Virtual.EKeyCrystal1.dll"));
			map.put(ScmMediaType.MEDIA_ALLADIN_ETOKEN,
					new ProviderConfig(ScmMediaType.MEDIA_ALLADIN_ETOKEN, "etpkcs11"));
			map.put(ScmMediaType.MEDIA_AUTHOR, new ProviderConfig(ScmMediaType.MEDIA_AUTHOR, "Av337CryptokiD"));
			map.put(ScmMediaType.MEDIA_AVEST_KEY_UA,
					new ProviderConfig(ScmMediaType.MEDIA_AVEST_KEY_UA, "avcryptokinxt"));
			map.put(ScmMediaType.MEDIA_GEMALTO_DOT_NET,
					new ProviderConfig(ScmMediaType.MEDIA_GEMALTO_DOT_NET, "gtop11dotnet", "gtop11dotnet64"));
			map.put(ScmMediaType.MEDIA_SAFESIGN_TOKEN,
					new ProviderConfig(ScmMediaType.MEDIA_SAFESIGN_TOKEN, "aetpkss1"));
			map.put(ScmMediaType.MEDIA_UATOKEN, new ProviderConfig(ScmMediaType.MEDIA_UATOKEN, "utpkcs11"));
			map.put(ScmMediaType.MEDIA_ARMORINO, new ProviderConfig(ScmMediaType.MEDIA_ARMORINO, "ArmorinoPkcs11"));
			map.put(ScmMediaType.BIFIT_ITOKEN, new ProviderConfig(ScmMediaType.BIFIT_ITOKEN, "itoken-pkcs11"));
			map.put(ScmMediaType.CIPHER_HSM, new ProviderConfig(ScmMediaType.CIPHER_HSM, "cihsm", "cihsm"));
			map.put(ScmMediaType.PLASTICCARD, new ProviderConfig(ScmMediaType.PLASTICCARD, "cardtoki", "cardtoki"));
			map.put(ScmMediaType.SIS_DIAMOND, new ProviderConfig(ScmMediaType.SIS_DIAMOND, "sisp11", "sisp11"));
		}

		else if (OSVersion.isMac()) { // для mac
			map.put(ScmMediaType.MEDIA_AUTHOR, new ProviderConfig(ScmMediaType.MEDIA_AUTHOR, "libav337p11d.dylib"));
			map.put(ScmMediaType.MEDIA_AVEST_KEY_UA,
					new ProviderConfig(ScmMediaType.MEDIA_AVEST_KEY_UA, "libavcryptokinxt.dylib"));
			map.put(ScmMediaType.IIT_ALMAZ1K, new ProviderConfig(ScmMediaType.IIT_ALMAZ1K, "pkcs11.eka1c.dylib"));
			map.put(ScmMediaType.IIT_CRYSTAL1, new ProviderConfig(ScmMediaType.IIT_CRYSTAL1, "pkcs11.ekc1.dylib"));
			map.put(ScmMediaType.SIS_DIAMOND, new ProviderConfig(ScmMediaType.SIS_DIAMOND, "libsisp11.dylib"));
			map.put(ScmMediaType.PLASTICCARD, new ProviderConfig(ScmMediaType.PLASTICCARD, "libcardtoki.dylib"));
		}

		else if (OSVersion.isUnix()) { // для linux
			map.put(ScmMediaType.IIT_ALMAZ1K, new ProviderConfig(ScmMediaType.IIT_ALMAZ1K, "pkcs11.v.eka1c.so"));
			map.put(ScmMediaType.IIT_CRYSTAL1, new ProviderConfig(ScmMediaType.IIT_CRYSTAL1, "pkcs11.v.ekc1.so"));
			map.put(ScmMediaType.MEDIA_ALLADIN_ETOKEN,
					new ProviderConfig(ScmMediaType.MEDIA_ALLADIN_ETOKEN, "libeTPkcs11.so"));
			map.put(ScmMediaType.MEDIA_AUTHOR, new ProviderConfig(ScmMediaType.MEDIA_AUTHOR, "libav337p11d.so"));
			map.put(ScmMediaType.MEDIA_AVEST_KEY_UA,
					new ProviderConfig(ScmMediaType.MEDIA_AVEST_KEY_UA, "libavcryptokinxt.so"));
			map.put(ScmMediaType.CIPHER_HSM, new ProviderConfig(ScmMediaType.CIPHER_HSM, "libcihsm.so", "libcihsm.so"));
			map.put(ScmMediaType.PLASTICCARD,
					new ProviderConfig(ScmMediaType.PLASTICCARD, "libcardtoki.so", "libcardtoki.so"));
			map.put(ScmMediaType.SIS_DIAMOND,
					new ProviderConfig(ScmMediaType.SIS_DIAMOND, "libsisp11_linux_x86_64.so"));
		} else { // другие ОС не поддерживаются
			// Thrown from a static initializer, this surfaces as an ExceptionInInitializerError,
			// and the class cannot be used at all on that OS.
			throw new IllegalStateException("Непідтримувана версія операційної системи: " + OSVersion.getOS());
		}
		config = map;
	}

	/**
	 * Strips trailing blanks and NUL characters from a fixed-width PKCS#11 field: {'A','B',' ',0}
	 * gives "AB". An empty or all-padding array gives "", and inner spaces are kept.
	 */
	public static String unpad(char c[]) {
		// Scans from the end for the last meaningful character; i+1 is the resulting length.
		for (int i = c.length - 1; i >= 0; i--)
			if (c[i] != ' ' && c[i] != 0) {
				String s = new String(c, 0, i + 1);
				return s;
			}
		return "";
	}

	/**
	 * Returns one ProviderConfig per (media type, path) pair, creating it on first request. A null
	 * type or path throws NullPointerException from the key constructor.
	 */
	private final static ProviderConfig getProviderConfig(ScmMediaType mediaType, String libPath) {

		synchronized (ScmPKCS11Provider.providerConfigCache) {
			// Holding the cache monitor makes the get-then-put atomic, so two threads asking for
			// the same pair get the same config and thus one shared PKCS11 object.
			ScmMediaTypeAndLibPath scmAndPath = new ScmMediaTypeAndLibPath(mediaType, libPath);
			ProviderConfig config = ScmPKCS11Provider.providerConfigCache.get(scmAndPath);
			if (null == config) {
				// Uses the two-argument constructor, so the given path is loaded as-is on both
				// 32-bit and 64-bit JVMs.
				config = new ProviderConfig(mediaType, libPath);
				ScmPKCS11Provider.providerConfigCache.put(scmAndPath, config);
			}
			return config;
		}
	}

	/**
	 * Инициализация указанного провайдера из библиотеки, заданной для
	 * данного типа носителя
	 * 
	 * @param media_type
	 *            ScmMediaType
	 * @throws ScmException
	 */
	public ScmPKCS11Provider(ScmMediaType media_type) throws ScmException {
		this.media_type = media_type;
		String provider_dll_name = null;
		// A null media type or one without an entry for this OS yields a null config and the
		// unsupported-media error below.
		this.providerConfig = config.get(media_type);
		if (null == this.providerConfig)
			throw new ScmException("Непідтримуваний тип носія: " + media_type);
		provider_dll_name = providerConfig.getDllName();
		try {
			// Both checked failures from connecting or C_Initialize are rethrown as ScmException
			// naming the library, so callers see one exception type.
			p11 = providerConfig.getPKCS11(); // кеширую IAIK модули
												// (настройки),
												// если
												// аргументы не менялись
		} catch (java.io.IOException err) {
			throw new ScmException("Помилка ініціалізації DLL провайдера PKCS11 " + provider_dll_name + ": "
					+ err.getLocalizedMessage(), err);
		} catch (PKCS11Exception err) {
			throw new ScmException("Помилка ініціалізації DLL провайдера PKCS11 " + provider_dll_name + ": "
					+ err.getLocalizedMessage(), err);
		}
	}

	/**
	 * Инициализация указанного провайдера из указанной библиотеки
	 */
	public ScmPKCS11Provider(ScmMediaType media_type, String path_to_pkcs11_dll) throws ScmException {
		this.media_type = media_type;
		String provider_dll_name = path_to_pkcs11_dll;
		CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();
		initArgs.flags = PKCS11Constants.CKF_OS_LOCKING_OK;
		// Goes through the keyed cache instead of the static table, so any media type is accepted
		// as long as the path can be loaded.
		this.providerConfig = getProviderConfig(media_type, path_to_pkcs11_dll);
		try {
			p11 = providerConfig.getPKCS11(); // кеширую IAIK модули
												// (настройки),
												// если
												// аргументы не менялись
		} catch (java.io.IOException err) {
			throw new ScmException("Помилка ініціалізації DLL провайдера PKCS11 " + provider_dll_name + ": "
					+ err.getLocalizedMessage(), err);
		} catch (PKCS11Exception err) {
			throw new ScmException("Помилка ініціалізації DLL провайдера PKCS11 " + provider_dll_name + ": "
					+ err.getLocalizedMessage(), err);
		}
	}

	/**
	 * Получение списка идентификаторов всех подключенных в данный момент
	 * носителей.
	 */
	@Override
	public ScmSlotId[] get_media_list() throws ScmException {
		// Every public read or session operation begins this way, so a closed provider fails with
		// IllegalStateException before touching the library.
		assertClosed();
		// The HSM type never reports slots here; its slots come from createNewSlot or
		// createNewSlotPart2.
		if (this.get_media_type() == ScmMediaType.CIPHER_HSM)
			return new ScmSlotId[]{};

		ArrayList<ScmSlotId> slot_list = new ArrayList<ScmSlotId>();
		try {
			// The true argument asks the library for slots with a token present; the flag test
			// below filters again using each slot's own info.
			long[] slot_ids = p11.C_GetSlotList(true);
			for (int i = 0; i < slot_ids.length; i++) {
				CK_SLOT_INFO slot_info = p11.C_GetSlotInfo(slot_ids[i]);
				// Only slots with CKF_TOKEN_PRESENT set become ScmSlotId entries, labelled with
				// the unpadded slot description.
				if ((slot_info.flags & PKCS11Constants.CKF_TOKEN_PRESENT) != 0) {
					ScmSlotId id = new ScmSlotId(media_type, slot_ids[i], unpad(slot_info.slotDescription));
					slot_list.add(id);
				}
			}
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка отримання списку слотів із носіями.", e);
		}
		ScmSlotId[] slots = new ScmSlotId[slot_list.size()];
		slot_list.toArray(slots);
		return slots;
	}

	/**
	 * Получение информации о носителе в указанном слоте.
	 */
	@Override
	public ScmMediaInfo get_media_info(ScmSlotId slot_id) throws ScmException {
		// The fixed-width text fields of CK_TOKEN_INFO are unpadded before use; the numeric
		// memory, PIN-length and flag fields are passed through unchanged.
		assertClosed();
		try {
			CK_TOKEN_INFO token_info = p11.C_GetTokenInfo(slot_id.get_id());
			ScmMediaInfo info = new ScmMediaInfo(token_info.ulFreePrivateMemory, token_info.ulFreePublicMemory,
					unpad(token_info.manufacturerID), unpad(token_info.model), unpad(token_info.label),
					unpad(token_info.serialNumber), token_info.flags, token_info.ulMinPinLen, token_info.ulMaxPinLen,
					slot_id.get_media_type());
			return info;
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка отримання інформації про носій.", e);
		}
	}

	@Override
	public ScmSession open_session(ScmSlotId slot_id, boolean read_only) throws ScmException {
		assertClosed();
		try {
			// PKCS#11 requires CKF_SERIAL_SESSION on every session; read-write is added only when
			// read_only is false.
			long flags = PKCS11Constants.CKF_SERIAL_SESSION;
			if (!read_only)
				flags |= PKCS11Constants.CKF_RW_SESSION;
			// Null application pointer and notify callback: the session receives no library
			// callbacks.
			long session_handle = p11.C_OpenSession(slot_id.get_id(), flags, null, null);
			return new ScmPKCS11Session(this, session_handle, slot_id);
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка створення сесії роботи з носієм.", e);
		}
	}

	/**
	 * Throws IllegalStateException when the provider has been closed; it never throws the declared
	 * ScmException.
	 */
	private void assertClosed() throws ScmException {
		if (isClosed())
			throw new IllegalStateException("Провайдер був закритий.");

	}

	public boolean isClosed() {
		synchronized (this) {
			return this.closed;
		}
	}

	/**
	 * Idempotent: only the first call releases a use of the shared config. Later calls do nothing.
	 */
	@Override
	public void close() {
		synchronized (this) {
			// Failures from finalizePKCS11 are swallowed, so closed is set to true even when
			// releasing the config throws.
			if (!closed) {
				try {
					providerConfig.finalizePKCS11();
				} catch (Exception ex) {
					// ignored
				}
				this.closed = true;
			}
		}
	}

	@Override
	public void closeAllSessions(ScmSlotId slot) throws ScmException {
		assertClosed();
		try {
			p11.C_CloseAllSessions(slot.get_id());
		} catch (PKCS11Exception ex) {
			throw new ScmException(String.format("Помилка закриття усіх сесій для слота %#x: %s",
					slot.get_id(), ex.getLocalizedMessage()), ex);
		}
	}

	/**
	 * Get the media_type of the provider.
	 */
	public ScmMediaType get_media_type() {
		return media_type;
	}

	/**
	 * Get the internal p11 pointer. This method exists for internal use only.
	 */
	@Override
	public PKCS11 get_p11() {
		// An IllegalStateException from assertClosed propagates unchanged; the catch converts only
		// the declared checked ScmException.
		try {
			assertClosed();
			return p11;
		} catch (ScmException e) {
			// conversion of checked exception to runtime
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the textual description of the provider, which is the
	 * textual form of its media type.
	 */
	@Override
	public String toString() {
		return media_type.toString();
	}

	/**
	 * Return the media type of the provider.
	 */
	@Override
	public ScmMediaType getMediaType() {
		return media_type;
	}

	/**
	 * Создание нового слота.
	 * 
	 * @param soPin
	 *            Пин-код администратора безопасности.
	 * @param userPin
	 *            Пин-код пользователя.
	 * @param label
	 *            Лейбл нового слота.
	 * @return Идентификатор нового слота.
	 */
	@Override
	public ScmSlotId createNewSlot(char[] soPin, char[] userPin, String label) throws ScmException {
		// Only the HSM media type supports slot creation; for others this is a programming error,
		// not an ScmException.
		if (this.getMediaType() != ScmMediaType.CIPHER_HSM)
			throw new IllegalStateException("Носій не підтримує створення нового слота.");
		// A null label becomes an empty char array before being passed to C_InitToken.
		char[] labelChars = (null == label) ? "".toCharArray() : label.toCharArray();

		try {
			CK_INFO info = p11.C_GetInfo();
			// Here libraryDescription is read as a decimal slot count. For "5 " the trimmed value
			// 5 gives slot index 4, the last slot, which is then initialized.
			String slotCountStr = String.copyValueOf(info.libraryDescription).trim();
			long tempSlotNo;
			try {
				tempSlotNo = Long.valueOf(slotCountStr) - 1; // индекс последнего слота
			} catch (NumberFormatException ex) {
				throw new ScmException(
						"Помилка у форматі поля 'libraryDescription' структури CK_INFO: " + ex.getLocalizedMessage(),
						ex);
			}
			// Initializes the token in the last slot with the SO PIN and label; the library then
			// reports the serial number of the created token.
			p11.C_InitToken(tempSlotNo, soPin, labelChars, true);
			CK_TOKEN_INFO tokenInfo = p11.C_GetTokenInfo(tempSlotNo);
			String serialNoStr = String.copyValueOf(tokenInfo.serialNumber).trim();
			long newSlotNo;
			try {
				String s;
				// Only the last 8 characters are parsed as hex, so the value fits in 32 bits.
				// Serial "00A19234ABCD" uses "9234ABCD", which the mask turns into 0x1234ABCD. An
				// empty or non-hex serial throws NumberFormatException, rethrown below.
				if (serialNoStr.length() > 8)
					s = serialNoStr.substring(serialNoStr.length() - 8);
				else
					s = serialNoStr;
				// 0x7FffFFff = 2^31-1
				newSlotNo = Long.valueOf(s, 16) & 0x7FffFFff;
			} catch (NumberFormatException ex) {
				throw new ScmException(String.format(
						"Помилка у форматі серійного номера створеного слота (%s): %s", serialNoStr, ex.getLocalizedMessage()),
						ex);
			}

			// инициализация слота (установка пин-кода для USER):
			// открытие сессии
			long flags = PKCS11Constants.CKF_RW_SESSION | PKCS11Constants.CKF_SERIAL_SESSION;
			// The session is opened on the temporary slot index, not on newSlotNo, because
			// newSlotNo is only the identifier returned to the caller.
			long sessionHandle = p11.C_OpenSession(tempSlotNo, flags, null, null);
			try {

			// выполняем вход под SO_PIN
			try {
				// User type 0 is CKU_SO in PKCS#11; C_InitPIN below is allowed only in a session
				// logged in as the security officer.
				p11.C_Login(sessionHandle, 0, soPin, true);
			} catch (PKCS11Exception ex) {
				throw new ScmException("Помилка перевірки ПІН-кода офіцера безпеки: " + ex.getLocalizedMessage(), ex);
			}

			// после входа по SO_PIN установим PIN пользователя
			try {
				// Sets the normal user's PIN; the finally block closes the session whether login
				// or PIN setup fails.
				p11.C_InitPIN(sessionHandle, userPin, true);
			} catch (PKCS11Exception ex) {
				throw new ScmException("Помилка встановлення нового ПІН-кода користувача: " + ex.getLocalizedMessage(),
						ex);
			}

			} finally {
			// закрытие сессии для слота
			p11.C_CloseSession(sessionHandle);
			}

			// The returned identifier carries the number derived from the serial, so later calls
			// address the slot by that number.
			ScmSlotId newSlotId = ScmSlotId.getInstance(this, newSlotNo);
			return newSlotId;
		} catch (PKCS11Exception ex) {
			throw new ScmException("Помилка створення нового слота: " + ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * First half of createNewSlot: it initializes the token and derives both numbers, but it sets
	 * no user PIN. Its result {tempSlotNo, newSlotNo} is the input expected by createNewSlotPart2.
	 */
	@Override
	public long[] createNewSlotPart1(char[] soPin, String label) throws ScmException {
		if (this.getMediaType() != ScmMediaType.CIPHER_HSM)
			throw new IllegalStateException("Носій не підтримує створення нового слота.");
		char[] labelChars = (null == label) ? "".toCharArray() : label.toCharArray();

		try {
			CK_INFO info = p11.C_GetInfo();
			String slotCountStr = String.copyValueOf(info.libraryDescription).trim();
			long tempSlotNo;
			try {
				tempSlotNo = Long.valueOf(slotCountStr) - 1; // индекс последнего слота
			} catch (NumberFormatException ex) {
				throw new ScmException(
						"Помилка у форматі поля 'libraryDescription' структури CK_INFO: " + ex.getLocalizedMessage(),
						ex);
			}
			p11.C_InitToken(tempSlotNo, soPin, labelChars, true);
			CK_TOKEN_INFO tokenInfo = p11.C_GetTokenInfo(tempSlotNo);
			String serialNoStr = String.copyValueOf(tokenInfo.serialNumber).trim();
			long newSlotNo;
			try {
				String s;
				if (serialNoStr.length() > 8)
					s = serialNoStr.substring(serialNoStr.length() - 8);
				else
					s = serialNoStr;
				// 0x7FffFFff = 2^31-1
				newSlotNo = Long.valueOf(s, 16) & 0x7FffFFff;
			} catch (NumberFormatException ex) {
				throw new ScmException(
						String.format("Помилка у форматі серійного номера створеного слота (%s): %s", serialNoStr, ex.getLocalizedMessage()),
						ex);
			}
			// return only long[]{tempSlotNo, newSlotNo}
			long[] retValue = new long[2];
			retValue[0] = tempSlotNo;
			retValue[1] = newSlotNo;
			return retValue;
		} catch (PKCS11Exception ex) {
			throw new ScmException("Помилка створення нового слота: " + ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * Second half of createNewSlot. It needs an array of at least two elements produced by
	 * createNewSlotPart1 on this library; index 0 is the slot to open and index 1 the identifier
	 * to return.
	 */
	@Override
	public ScmSlotId createNewSlotPart2(char[] soPin, char[] userPin, long[] slotNo) throws ScmException {
		if (this.getMediaType() != ScmMediaType.CIPHER_HSM)
			throw new IllegalStateException("Носій не підтримує створення нового слота.");

		// получение данных
		long tempSlotNo = slotNo[0];
		long newSlotNo = slotNo[1];

		// Same SO login and user PIN setup as createNewSlot, on the temporary slot from the first
		// step.
		try {
			// инициализация слота (установка пин-кода для USER):
			// открытие сессии
			long flags = PKCS11Constants.CKF_RW_SESSION | PKCS11Constants.CKF_SERIAL_SESSION;
			long sessionHandle = p11.C_OpenSession(tempSlotNo, flags, null, null);
			try {

			// выполняем вход под SO_PIN
			try {
				p11.C_Login(sessionHandle, 0, soPin, true);
			} catch (PKCS11Exception ex) {
				throw new ScmException("Помилка перевірки ПІН-кода офіцера безпеки: " + ex.getLocalizedMessage(), ex);
			}

			// после входа по SO_PIN установим PIN пользователя
			try {
				p11.C_InitPIN(sessionHandle, userPin, true);
			} catch (PKCS11Exception ex) {
				throw new ScmException("Помилка встановлення нового ПІН-кода користувача: " + ex.getLocalizedMessage(),
						ex);
			}

			} finally {
			// закрытие сессии для слота
			p11.C_CloseSession(sessionHandle);
			}

			ScmSlotId newSlotId = ScmSlotId.getInstance(this, newSlotNo);
			return newSlotId;
		} catch (PKCS11Exception ex) {
			throw new ScmException("Помилка створення нового слота: " + ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * Изменение ПИН-кода пользователя по ПИН-коду оффицера безопасности.
	 * 
	 * @param slotId
	 *            Идентификатор слота.
	 * @param soPin
	 *            Пин-код администратора безопасности.
	 * @param userPin
	 *            Новый пин-код пользователя.
	 */
	@Override
	public void resetPin(ScmSlotId slotId, char[] soPin, char[] userPin) throws ScmException {
		// Works on any media type. It opens a read-write session on the slot, logs in as SO and
		// sets a new user PIN, closing the session in every case.
		long slotIdNo = slotId.get_id();
		try {
			// открываем сесию
			long flags = PKCS11Constants.CKF_RW_SESSION | PKCS11Constants.CKF_SERIAL_SESSION;
			long sessionHandle = p11.C_OpenSession(slotIdNo, flags, null, null);
			// PKCS#11 login state is shared by all of an application's sessions on a token, so a
			// login left over from another session would make C_Login fail. Logging out first
			// clears it, and any error is ignored.
			try {
				p11.C_Logout(sessionHandle);
			} catch (Exception ex) {
				// ignoring any errors
			}
			try {
				// выполняем вход под SO_PIN
				try {
					p11.C_Login(sessionHandle, 0, soPin, true);
				} catch (PKCS11Exception ex) {
					throw new ScmException("Помилка перевірки ПІН-кода офіцера безпеки: " + ex.getLocalizedMessage(),
							ex);
				}
				// после входа по SO_PIN установим PIN пользователя
				try {
					p11.C_InitPIN(sessionHandle, userPin, true);
				} catch (PKCS11Exception ex) {
					throw new ScmException(
							"Помилка встановлення нового ПІН-кода користувача: " + ex.getLocalizedMessage(), ex);
				}
			} finally {
				// закрытие сессии
				p11.C_CloseSession(sessionHandle);
			}
		} catch (PKCS11Exception ex) {
			throw new ScmException("Помилка відкриття сесії з носієм: " + ex.getLocalizedMessage(), ex);
		}
	}

	@Override
	public void ioctl(ScmSlotId slotId, String command, String data) throws ScmException {
		// Null command or data fails fast with NullPointerException, before any library call.
		char[] aCommand = Objects.requireNonNull(command, "'command' cannot be null.").toCharArray();
		char[] aData = Objects.requireNonNull(data, "'data' cannot be null.").toCharArray();
		try {
			// Sends the command through C_InitToken, with the command in the PIN argument and the
			// data in the label argument; the last flag is false here, unlike the slot-creation
			// calls.
			p11.C_InitToken(slotId.get_id(), aCommand, aData, false);
		} catch (PKCS11Exception ex) {
			throw new ScmException("Помилка виконання команди: " + ex.getLocalizedMessage(), ex);
		}
	}
}
