/*
 * Holds the settings and data of one signing session, identified by a UUID that is never null.
 * Most settings are volatile fields with simple getters and setters and defaults set in the
 * constructor. The payload store and the per-task intermediate stores are handed out by reference
 * for tasks to fill and read. Key store bytes and path are guarded by a read-write lock, and each
 * change to them installs a new thread-local crypto context cache. In exclusive mode the session's
 * tasks run on one single-thread executor, which cleanUp clears and shuts down.
 */
package com.lorrivel.x509.rest.common.impl;

import com.lorrivel.x509.rest.common.core.IAccessToken;
import com.lorrivel.x509.rest.common.core.ICryptoContextCacheEntry;
import com.lorrivel.x509.rest.common.core.IKeyStoreSpecification;
import com.lorrivel.x509.rest.common.core.task.EAsicContainerForm;
import com.lorrivel.x509.rest.common.core.task.ECAdEsType;
import com.lorrivel.x509.rest.common.core.task.EDataToSignQualifier;
import com.lorrivel.x509.rest.common.core.task.EEmbedCertificateType;
import com.lorrivel.x509.rest.common.core.task.EHashAlgorithm;
import com.lorrivel.x509.rest.common.core.task.EPAdEsType;
import com.lorrivel.x509.rest.common.core.task.ESignatureType;
import com.lorrivel.x509.rest.common.core.task.ETaskDataType;
import com.lorrivel.x509.rest.common.core.task.ETimestampVerifyOption;
import com.lorrivel.x509.rest.common.core.task.EXAdEsType;
import com.lorrivel.x509.rest.common.core.ticket.ITicketContext;
import com.lorrivel.x509.rest.common.impl.task.TaskWorkerFactory;
import com.lorrivel.x509.rest.common.impl.util.DataStorage;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.PayloadDataContainer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Реалізація контексту сесії підпису даних, асоційованого з унікальним ідентифікатором сесії.
 */
public class TicketContext implements ITicketContext
{

	/**
	 * Fixed for the lifetime of the object; the constructor replaces a null argument with a random
	 * UUID.
	 */
	private final UUID id;

	private final DataStorage<PayloadDataContainer> payloadData; // Вихідні данні, данні для підпису

	/**
	 * Entries are created lazily by getServiceDataForTask, one storage per task data type.
	 */
	private final Map<ETaskDataType, DataStorage<Object>> serviceTaskData; // Проміжні данні сесії (данні потрібні для
																			// виконання задачі)

	// параметри запиту сесії підпису

	private volatile EEmbedCertificateType embedCertificateType;

	private volatile ESignatureType signatureType;

	private volatile ETimestampVerifyOption signatureTsVerifyOption;

	private volatile ETimestampVerifyOption dataTsVerifyOption;

	private volatile boolean embedSignatureTs;

	private volatile boolean embedDataTs;

	/**
	 * Never null: both the constructor and the setter fall back to a token whose single method
	 * returns false.
	 */
	private volatile IAccessToken signAccessMarker;

	private volatile boolean duplicateSign;

	private volatile EDataToSignQualifier dataToSignQualifier;

	private volatile String caConfigId;

	private volatile ECAdEsType cadesType;

	private volatile EXAdEsType xadesType;

	private volatile EPAdEsType padesType;

	private volatile EAsicContainerForm asicForm;

	/**
	 * Boxed, so isSingleSignature returns null until setSingleSignature has been called once.
	 */
	private volatile Boolean singleSignature;

	private volatile IKeyStoreSpecification keyStoreSpecification;

	private volatile EHashAlgorithm hashAlgorithm;

	/**
	 * Written only under the write lock; readers get it through acquireKeyStoreData, which leaves
	 * the read lock held.
	 */
	private volatile byte[] keyStoreData;

	private volatile String keyStorePath;

	private volatile String keyStorePassword;

	private volatile String keyStoreUri;

	/**
	 * Replaced with a fresh instance whenever key store data or path change, so entries cached by
	 * threads for the old key store are no longer reachable through this field; volatile makes the
	 * new instance visible to other threads.
	 */
	private volatile ThreadLocal<ICryptoContextCacheEntry> cryptoContextCache;

	private volatile boolean nokkCompatible;

	private volatile boolean skipCertValidityCheck;

	private volatile boolean exclusiveTaskExecutor;

	private ReadWriteLock lockForKeyStoreData = new ReentrantReadWriteLock();

	/**
	 * Empty until getExclusiveTaskExecutor is first called; cleanUp does nothing while it is
	 * empty.
	 */
	private volatile AtomicReference<ExecutorService> exclusiveEsAtomicRef;

	/**
	 * Generates a random session id.
	 */
	public TicketContext()
	{
		this(UUID.randomUUID());
	}

	public TicketContext(UUID aUuid)
	{

		// A null id is logged and replaced rather than rejected, so construction never fails on
		// it.
		if (aUuid == null)
		{
			LoggerHelper.getLogger()
					.warn("Ідентифікатор контексту сесії (TicketContext) не може бути null. Згенерования новий ідентифікатор.");
			aUuid = UUID.randomUUID();
			LoggerHelper.getLogger().info("Згенерования новий ідентифікатор сесії: %s.", aUuid.toString());
		}
		id = aUuid;
		// Defaults: detached signature, no embedded certificate, timestamps verified only if
		// present and not embedded, CAdES X-Long as the only active format.
		embedCertificateType = EEmbedCertificateType.NOTHING;
		signatureType = ESignatureType.DETACHED;
		signatureTsVerifyOption = ETimestampVerifyOption.VERIFY_IF_PRESENT;
		dataTsVerifyOption = ETimestampVerifyOption.VERIFY_IF_PRESENT;
		embedSignatureTs = false;
		embedDataTs = false;
		payloadData = new DataStorage<>();
		serviceTaskData = new ConcurrentHashMap<>();
		signAccessMarker = () -> false;
		duplicateSign = false;
		dataToSignQualifier = EDataToSignQualifier.NOT_SIGNED_BEFORE;
		// Empty strings rather than null; keyStorePath, keyStoreUri, keyStoreData, hashAlgorithm
		// and singleSignature stay null.
		caConfigId = "";
		keyStorePassword = "";
		cadesType = ECAdEsType.CADES_X_LONG;
		xadesType = EXAdEsType.NONE;
		padesType = EPAdEsType.NONE;
		asicForm = EAsicContainerForm.NONE;
		cryptoContextCache = new ThreadLocal<>();
		nokkCompatible = false;
		skipCertValidityCheck = false;
		exclusiveTaskExecutor = false;
		exclusiveEsAtomicRef = new AtomicReference<>();
		// A key store specification is present by default, so getKeyStoreSpecification returns
		// non-null until the setter is given null.
		keyStoreSpecification = new ConventionalKeyStoreSpecification();
	}

	@Override
	public UUID getId()
	{
		return id;
	}

	@Override
	public ESignatureType getSignatureType()
	{
		return signatureType;
	}

	@Override
	public void setSignatureType(ESignatureType aType)
	{
		signatureType = aType;
	}

	@Override
	public EEmbedCertificateType getEmbedCertificateType()
	{
		return embedCertificateType;
	}

	@Override
	public void setEmbedCertificateType(EEmbedCertificateType aType)
	{
		embedCertificateType = aType;
	}

	@Override
	public boolean isEmbedSignatureTs()
	{
		return embedSignatureTs;
	}

	@Override
	public void setEmbedSignatureTs(boolean aEmbedTs)
	{
		embedSignatureTs = aEmbedTs;
	}

	@Override
	public IAccessToken getSignAccessMarker()
	{
		return signAccessMarker;
	}

	@Override
	public void setSignAccessMarker(IAccessToken aMarker)
	{
		if (aMarker == null)
		{
			aMarker = () -> false; // маркер за змовчуванням (якщо замість коректного токену
									// нам було передано null)
		}

		signAccessMarker = aMarker;
	}

	@Override
	public boolean isEmbedDataTs()
	{
		return embedDataTs;
	}

	@Override
	public void setEmbedDataTs(boolean aEmbed)
	{
		embedDataTs = aEmbed;
	}

	@Override
	public DataStorage<PayloadDataContainer> getPayloadData()
	{
		return payloadData;
	}

	@Override
	public DataStorage<Object> getServiceDataForTask(ETaskDataType aTaskDataType)
	{
		// Creates the storage on first request for a type; later calls for the same type return
		// that same object.
		if (!serviceTaskData.containsKey(aTaskDataType))
		{
			serviceTaskData.put(aTaskDataType, new DataStorage<>());
		}
		return serviceTaskData.get(aTaskDataType);
	}

	@Override
	public ETimestampVerifyOption getSignatureTsVerifyOption()
	{
		return signatureTsVerifyOption;
	}

	@Override
	public void setSignatureTsVerifyOption(ETimestampVerifyOption aOption)
	{
		signatureTsVerifyOption = aOption;
	}

	@Override
	public ETimestampVerifyOption getDataTsVerifyOption()
	{
		return dataTsVerifyOption;
	}

	@Override
	public void setDataTsVerifyOption(ETimestampVerifyOption aOption)
	{
		dataTsVerifyOption = aOption;
	}

	@Override
	public EDataToSignQualifier getDataToSignQualifier()
	{
		return dataToSignQualifier;
	}

	@Override
	public void setDataToSignQualifier(EDataToSignQualifier aDataToSignQualifier)
	{
		dataToSignQualifier = aDataToSignQualifier;
	}

	@Override
	public boolean isDuplicateSign()
	{
		return duplicateSign;
	}

	@Override
	public void setDuplicateSign(boolean aDuplicateSign)
	{
		duplicateSign = aDuplicateSign;
	}

	@Override
	public byte[] acquireKeyStoreData()
	{
		// блокування на читання знімається у releaseKeyStoreData()
		lockForKeyStoreData.readLock().lock();
		// The read lock stays held after returning, so setKeyStoreData and setKeyStorePath block
		// while the caller uses the array; each call must be matched by releaseKeyStoreData on the
		// same thread.
		return keyStoreData;
	}

	@Override
	public void releaseKeyStoreData()
	{
		// Releases the hold taken in acquireKeyStoreData; ReentrantReadWriteLock throws
		// IllegalMonitorStateException if this thread holds no read lock.
		lockForKeyStoreData.readLock().unlock();
	}

	@Override
	public void setKeyStoreData(byte[] aKeyStoreData)
	{
		try
		{
			// Waits until every reader holding the array has called releaseKeyStoreData.
			lockForKeyStoreData.writeLock().lock();

			// New cache before the new key store, so no thread reuses a crypto context built from
			// the previous key store data.
			cryptoContextCache = new ThreadLocal<>();

			keyStoreData = aKeyStoreData;
		}
		finally
		{
			lockForKeyStoreData.writeLock().unlock();
		}
	}

	@Override
	public ThreadLocal<ICryptoContextCacheEntry> getCryptoContextCache()
	{
		return cryptoContextCache;
	}

	@Override
	public String getCaConfigId()
	{
		return caConfigId;
	}

	@Override
	public void setCaConfigId(String aCaConfigId)
	{
		// Null becomes an empty string, so getCaConfigId never returns null.
		if (aCaConfigId == null)
			aCaConfigId = "";

		caConfigId = aCaConfigId;
	}

	@Override
	public String getKeyStorePassword()
	{
		return keyStorePassword;
	}

	@Override
	public void setKeyStorePassword(String aPassword)
	{
		keyStorePassword = aPassword;
	}

	@Override
	public String getKeyStorePath()
	{
		return keyStorePath;
	}

	@Override
	public void setKeyStorePath(String aKeyStorePath)
	{
		try
		{
			lockForKeyStoreData.writeLock().lock();

			// Same cache reset as setKeyStoreData, since a new path means a different key store.
			cryptoContextCache = new ThreadLocal<>();

			keyStorePath = aKeyStorePath;
		}
		finally
		{
			lockForKeyStoreData.writeLock().unlock();
		}
	}

	@Override
	public String getKeyStoreUri()
	{
		return keyStoreUri;
	}

	@Override
	public void setKeyStoreUri(String aKeyStoreUri)
	{
		keyStoreUri = aKeyStoreUri;
	}

	@Override
	public IKeyStoreSpecification getKeyStoreSpecification()
	{
		return keyStoreSpecification;
	}

	@Override
	public void setKeyStoreSpecification(IKeyStoreSpecification aKeyStoreSpecification)
	{
		keyStoreSpecification = aKeyStoreSpecification;
	}

	@Override
	public ECAdEsType getCAdESType()
	{
		return cadesType;
	}

	@Override
	public void setCAdESType(ECAdEsType aCadesType)
	{

		// Null is ignored and keeps the current type.
		if (aCadesType == null)
			return;

		// The three format setters keep at most one of CAdES, XAdES and PAdES active: a non-NONE
		// value resets the other two. Example: after the defaults, setXAdESType with a non-NONE
		// value leaves CAdES and PAdES at NONE; setting NONE changes only its own field.
		if (aCadesType != ECAdEsType.NONE)
		{
			// Set XAdES & PAdES =NONE
			xadesType = EXAdEsType.NONE;
			padesType = EPAdEsType.NONE;
		}

		cadesType = aCadesType;
	}

	@Override
	public EXAdEsType getXAdESType()
	{
		return xadesType;
	}

	@Override
	public void setXAdESType(EXAdEsType aXadesType)
	{
		if (aXadesType == null)
			return;

		if (aXadesType != EXAdEsType.NONE)
		{
			// set CAdES & PAdES =NONE
			cadesType = ECAdEsType.NONE;
			padesType = EPAdEsType.NONE;
		}

		xadesType = aXadesType;
	}

	@Override
	public EPAdEsType getPAdESType()
	{
		return padesType;
	}

	@Override
	public void setPAdESType(EPAdEsType aPadesType)
	{
		if (aPadesType == null)
			return;

		if (aPadesType != EPAdEsType.NONE)
		{
			cadesType = ECAdEsType.NONE;
			xadesType = EXAdEsType.NONE;
		}

		padesType = aPadesType;
	}

	@Override
	public EAsicContainerForm getAsicForm()
	{
		return asicForm;
	}

	@Override
	public void setAsicForm(EAsicContainerForm aAsicForm)
	{
		// Null is ignored, so the form is never null.
		if (aAsicForm == null)
			return;

		asicForm = aAsicForm;
	}

	@Override
	public Boolean isSingleSignature()
	{
		return singleSignature;
	}

	@Override
	public void setSingleSignature(boolean singleSignature)
	{
		this.singleSignature = singleSignature;
	}

	@Override
	public boolean isNokkCompatible()
	{
		return this.nokkCompatible;
	}

	@Override
	public void setNokkCompatible(boolean aNokkCompatible)
	{
		nokkCompatible = aNokkCompatible;
	}

	@Override
	public boolean isSkipCertValidityCheck()
	{
		return this.skipCertValidityCheck;
	}

	@Override
	public void setSkipCertValidityCheck(boolean aSkipValidityCheck)
	{
		this.skipCertValidityCheck = aSkipValidityCheck;
	}

	@Override
	public void setExclusiveTaskExecutor(boolean aExclusiveTaskExecutor)
	{
		this.exclusiveTaskExecutor = aExclusiveTaskExecutor;
	}

	@Override
	public boolean isExclusiveTaskExecutor()
	{
		return this.exclusiveTaskExecutor;
	}

	@Override
	public ExecutorService getExclusiveTaskExecutor()
	{

		// Only the first executor stored is kept; later calls return that same instance, so all
		// exclusive tasks of the session share one thread whose factory is built from the model's
		// crypto context factory.
		exclusiveEsAtomicRef.compareAndSet(null, Executors.newSingleThreadExecutor(
				new TaskWorkerFactory(ServiceManager.getModel().getCryptoContextFactory())));

		return exclusiveEsAtomicRef.get();
	}

	@Override
	public void cleanUp()
	{
		// очищуємо кеш CryptoContext
		if (this.exclusiveTaskExecutor && exclusiveEsAtomicRef.get() != null)
		{
			// видалення робимо в потоці executora, оскільки ThreadLocal (cryptoContextCache) відноситься до потоку
			// executora, а не до потоку, котрий викликає даний метод
			exclusiveEsAtomicRef.get().submit(() ->
				{
					// Runs on the executor's thread, so it removes that thread's entry from
					// whichever cache instance the field holds when the task runs.
					cryptoContextCache.remove();
				});
			// Shutdown still runs the removal already submitted, but the executor accepts no new
			// tasks afterwards.
			exclusiveEsAtomicRef.get().shutdown();
		}

	}

	@Override
	public EHashAlgorithm getHashAlgorithm()
	{
		return hashAlgorithm;
	}

	@Override
	public void setHashAlgorithm(EHashAlgorithm aHashAlgorithm)
	{
		// No default is set, so the value is null until assigned.
		this.hashAlgorithm = aHashAlgorithm;
	}

}
