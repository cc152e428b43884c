package com.lorrivel.ccx509.core.crypto.ciphers;

import com.ixrodor.security.G28147Sblock;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;

/**
 * Класс параметров алгоритма шифрования ГОСТ 28147-89 (SEQUENCE).
 * 
 */
public class Gost28147AlgorithmParameters extends ASN1Encodable {
	/**
	 * Параметры шифрования
	 */
	protected Gost28147AlgorithmParameterSpecOld spec;
	/**
	 * Флаг указывающий на то, что основные узлы замены в параметрах шифрования
	 * не указаны
	 */
	protected boolean sboxNotSpecified = false;

	/**
	 * Метод выполняет создание объекта класса по объекту общего типа.
	 * 
	 * @param obj
	 *            Объект общего вида.
	 * @return объект
	 * @throws IllegalArgumentException
	 *             возникает при недопустимом формате параметров шифрования или
	 *             неподдерживаемом типе объекта
	 */
	public static Gost28147AlgorithmParameters getInstance(Object obj)
			throws IllegalArgumentException {
		/*
		 * Пропускается, если уже подходящего типа
		 */
		if (null != obj && !(obj instanceof Gost28147AlgorithmParameters)) {
			/*
			 * Разбор по типу исходного объекта
			 */
			if (obj instanceof ASN1Sequence) {
				// A SEQUENCE with no elements is rejected by the constructor with
				// IllegalArgumentException, not here.
				return new Gost28147AlgorithmParameters((ASN1Sequence) obj);
			}
			if (obj instanceof byte[]) {
				ByteArrayInputStream is = new ByteArrayInputStream((byte[]) obj);
				// Raw bytes are treated as a DER stream and decoded by the InputStream branch
				// below.
				return getInstance(is);
			}
			if (obj instanceof Gost28147AlgorithmParameterSpecOld) {
				return new Gost28147AlgorithmParameters(
						(Gost28147AlgorithmParameterSpecOld) obj);
			}
			// Only the first ASN.1 object in the stream is read; any bytes after it are ignored.
			if (obj instanceof InputStream) {
				ASN1InputStream dis = null;
				try {
					dis = new ASN1InputStream((InputStream) obj);
					DERObject o = dis.readObject();
					/*
					 * Закрывается поток
					 */
					dis.close();
					/*
					 * Проверяется объект на соответствие типу данных
					 */
					if (null == o) {
						throw new IllegalArgumentException(
								"Неприпустимий формат параметрів шифрування.");
					}
					// A non-SEQUENCE object fails this cast, and the ClassCastException is
					// rewrapped below as a format error.
					return new Gost28147AlgorithmParameters((ASN1Sequence) o);
				} catch (ClassCastException e) {
					throw new IllegalArgumentException(
							"Неприпустимий формат параметрів шифрування: " + e, e);
				} catch (IOException e) {
					throw new IllegalArgumentException(
							"Неприпустимий формат параметрів шифрування: " + e, e);
				} catch (IllegalArgumentException e) {
					// Errors from the sequence constructor are wrapped a second time, so the
					// caller sees the format message with the original as its cause.
					throw new IllegalArgumentException(
							"Неприпустимий формат параметрів шифрування: " + e, e);
				}
			}
			// Null never reaches this point; the outer check lets it fall through and be returned
			// as null.
			throw new IllegalArgumentException(
					"Непідтримуваний об'єкт у фабриці: "
							+ obj.getClass().getName());
		}
		/*
		 * Возвращаемый объект
		 */
		return (Gost28147AlgorithmParameters) obj;
	}

	/**
	 * Конструктор класс из спецификации параметров шифрования.
	 * 
	 * @param spec
	 *            спецификация параметров шифрования
	 */
	public Gost28147AlgorithmParameters(Gost28147AlgorithmParameterSpecOld spec) {
		this.spec = spec;
	}

	/**
	 * Конструктор класса из прочитаной структуры SEQUENCE.
	 * 
	 * @param seq
	 *            последовательность бинарных объектов параметров
	 * @throws IllegalArgumentException
	 *             возникает, если размер последовательности равен 0 или если ее
	 *             элементы не имеют требуемых типов
	 */
	public Gost28147AlgorithmParameters(ASN1Sequence seq)
			throws IllegalArgumentException {
		/*
		 * Проверяется валидность структуры - должен быть хотя бы один элемент
		 */
		if (seq.size() < 1) {
			throw new IllegalArgumentException(
					"Неприпустимий формат параметрів ГОСТ 28147-89: довжина SEQUENCE="
							+ seq.size());
		}
		/*
		 * Параметр IV
		 */
		byte[] iv = null;
		/*
		 * Параметры ДКЕ
		 */
		byte[] sbox_bytes = null;
		/*
		 * Читаем параметр IV
		 */
		DEREncodable obj = seq.getObjectAt(0);
		// NULL in the IV slot leaves the IV unset; toASN1Object later writes eight zero bytes in
		// its place.
		if (obj instanceof DERNull) {
			iv = null;
		} else if (obj instanceof ASN1OctetString) {
			iv = ((ASN1OctetString) obj).getOctets();
		} else {
			throw new IllegalArgumentException(
					"Неприпустимий формат параметрів ГОСТ 28147-89: "
							+ "неприпустимий тип даних IV: "
							+ obj.getClass().getName());
		}
		/*
		 * Проверяется наличие DKE
		 */
		if (seq.size() >= 2) {
			// The second element, when present, is the substitution table; NULL there gives a spec
			// with null table bytes.
			obj = seq.getObjectAt(1);
			if (obj instanceof DERNull) {
				sbox_bytes = null;
			} else if (obj instanceof ASN1OctetString) {
				sbox_bytes = ((ASN1OctetString) obj).getOctets();
			} else {
				throw new IllegalArgumentException(
						"Неприпустимий формат параметрів ГОСТ 28147-89: "
								+ "невірний тип даних ДКЕ: "
								+ obj.getClass().getName());
			}
			this.spec = new Gost28147AlgorithmParameterSpecOld(sbox_bytes, iv);
			// The flag records that the table was present in the input, so toASN1Object writes it
			// back out.
			this.sboxNotSpecified = false;
		} else {
			/*
			 * Таблицы замен можно не задавать
			 */
			G28147Sblock sbox = new G28147Sblock();
			this.spec = new Gost28147AlgorithmParameterSpecOld(sbox, iv);
			// With a one-element sequence a default table is used, and the flag keeps it out of
			// the re-encoding so the output stays one element long.
			this.sboxNotSpecified = true;
		}
	}

	/**
	 * Метод возвращает DERSequence (для Объектов стандарта ГОСТ 28147-89).
	 * Структура последовательности:
	 * 
	 * <ol>
	 * <li>Параметр синхропосылки.</li>
	 * <li>Параметр ДКЕ (не обязательно).</li>
	 * </ol>
	 * 
	 */
	@Override
	public DERObject toASN1Object() {
		/*
		 * Вектор по которому формируется последовательность. Первый байтовый
		 * элемент данного вектора - параметр синхропосылки, а второй - СБлок.
		 */
		ASN1EncodableVector v = new ASN1EncodableVector();
		/*
		 * IV-параметр
		 */
		byte[] iv = this.spec.get_IV();
		// A missing IV is written as eight zero bytes, so the SEQUENCE always starts with an OCTET
		// STRING.
		if (iv == null) {
			v.add(new DEROctetString(new byte[8]));
		} else {
			v.add(new DEROctetString(iv));
		}
		// The table is written only when the parsed input had one or the object was built from a
		// spec.
		if (!this.sboxNotSpecified) {
			/*
			 * Записывается таблица замен: по умолчанию или из спецификации
			 */
			if (this.spec.is_default_sbox()) {
				// Both branches write the compressed form of the table, not the raw bytes.
				v.add(new DEROctetString(G28147Sblock
						.compress(G28147Sblock.get_default_sbox())));
			} else {
				v.add(new DEROctetString(G28147Sblock.compress(this.spec
						.get_sbox_bytes())));
			}
		}
		return new DERSequence(v);
	}

	/**
	 * Метод возвращает параметры шифрования ГОСТ 28147-89.
	 * 
	 * @return Параметры шифрования ГОСТ 28147-89
	 */
	public Gost28147AlgorithmParameterSpecOld get_spec() {
		return this.spec;
	}
}
