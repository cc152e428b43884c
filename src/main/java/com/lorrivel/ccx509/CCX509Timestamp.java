package com.lorrivel.ccx509;

import java.security.Timestamp;
import java.util.Comparator;
import java.util.Date;

public interface CCX509Timestamp extends Comparable<CCX509Timestamp> {

	
	public static final Comparator<CCX509Timestamp> ascendingTimeComparator = 
		new Comparator<CCX509Timestamp>() {
			@Override
			public int compare(CCX509Timestamp lt, CCX509Timestamp rt) {
				// The subtraction of two millisecond values does not overflow for realistic dates;
				// signum then reduces the difference to -1, 0 or 1.
				long delta = lt.getTime().getTime() - rt.getTime().getTime();						
				return Long.signum(delta);
			}
		};
	
	
	/**
	 * Reverses the ascending order by negating the sign, so equal times still compare as 0.
	 */
	public static final Comparator<CCX509Timestamp> descendingTimeComparator = 
		new Comparator<CCX509Timestamp>() {
			@Override
			public int compare(CCX509Timestamp lt, CCX509Timestamp rt) {
				long delta = lt.getTime().getTime() - rt.getTime().getTime();						
				return -Long.signum(delta);
			}
		};

	/**
	 * Надає час формування позначки часу.
	 * @return дата та час формування позначки часу.
	 */
	public Date getTime();
	
	/**
	 * Отримує інформацію про підписувача позначки часу.
	 * @return інформація про підписувача позначки часу.
	 */
	public CCX509SignerInfo getSignerInfo();

	/**
	 * Перевіряє підпис позначки часу.
	 * 
	 * @return true if and only if signature is valid.
	 * 
	 * @throws CCX509InvalidTimeStampFormatException позначка часу сформована неправильно
	 * @throws CCX509CertificateNotFoundException сертифікат підписувача не знайдено
	 * @throws CCX509CertificateLoadException сертифікати підписувача не вдалося завантажити
	 * @throws CCX509CertificateNotValidException сертифікат підписувача недійсний
	 * @throws CCX509Exception інша помилка бібліотеки
	 */
	
	public boolean verifySignature() throws CCX509InvalidTimeStampFormatException, CCX509CertificateNotFoundException, 
												CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509Exception;
	
	/**
	 * Надає представлення позначки часу у вигляді стандартного класу.
	 * @return позначка часу
	 * 
	 * @throws CCX509InvalidTimeStampFormatException позначка часу сформована неправильно
	 * @throws CCX509CertificateNotFoundException сертифікат підписувача не знайдено
	 * @throws CCX509CertificateLoadException сертифікати підписувача не вдалося завантажити
	 */
	
	public Timestamp getTimestamp() throws CCX509InvalidTimeStampFormatException, CCX509CertificateNotFoundException, CCX509CertificateLoadException;
		
	/**
	 * Перетворює позначку часу на послідовність байтів.
	 * @return закодована позначка часу.
	 */
	public byte[] toBytes();

	/**
	 * The natural ordering is ascending by time, which matches ascendingTimeComparator and ignores
	 * the signer, so distinct timestamps with the same time compare as equal.
	 */
	@Override
	default int compareTo(CCX509Timestamp o) {
		return ascendingTimeComparator.compare(this, o);
	}
}
