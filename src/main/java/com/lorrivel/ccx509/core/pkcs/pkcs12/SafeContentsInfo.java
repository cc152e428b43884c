package com.lorrivel.ccx509.core.pkcs.pkcs12;

/**
 * Дані SafeContents та ознака можливості шифрування.
 *
 */
public class SafeContentsInfo implements Cloneable {

	// Дані.
	protected SafeContents safeContents;

	// Признак дозволу шифрування.
	protected boolean encrypted;

	@Override
	public Object clone() throws CloneNotSupportedException {
		SafeContentsInfo sci = (SafeContentsInfo)super.clone();
		// The clone gets its own SafeContents list, while the encryption flag is copied as a
		// primitive.
		sci.safeContents = (SafeContents)safeContents.clone();
		return sci;
	}

	/**
	 * Конструктор.
	 * @param safeContents SafeContents.
	 * @param shouldBeEncrypted ознака допуску шифрування.
	 */
	public SafeContentsInfo(SafeContents safeContents, boolean shouldBeEncrypted) {
		this.safeContents = safeContents;
		this.encrypted = shouldBeEncrypted;
	}

	/**
	 * Список об'єктів SafeBag, закодованих у форматі ASN.1.
	 * @return закодовані об'єкти SafeBag.
	 */
	public SafeContents getSafeContents() {
		return safeContents;
	}

	/**
	 * Повернути признак можливості шифрування даних.
	 * @return <code>true</code>, якщо дані допускають шифрування.
	 */
	public boolean shouldBeEncrypted() {
		return encrypted;
	}
}
