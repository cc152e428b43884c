package com.lorrivel.DSTU4145Core;

import com.lorrivel.DSTU4145Core.math.ec.ECFieldElement;
import com.lorrivel.DSTU4145Core.math.ec.ECPoint;
import com.ixrodor.util.PLYUtils;

import java.math.BigInteger;

/**
 * Класс, представляющий точку на эллиптической кривой
 *
 */
public class DSTUPoint {
    protected BigInteger m_bnX;
    protected BigInteger m_bnY;

    /**
     * Конструктор нулевой точки
     */
    public DSTUPoint() {
        // The point (0, 0) is what isInfinite treats as the point at infinity.
        m_bnX = BigInteger.valueOf(0);
        m_bnY = BigInteger.valueOf(0);
    }

    /**
     * Конструктор копии точки
     *
     * @param pt Исходная точка
     */
    public DSTUPoint(DSTUPoint pt) {
        m_bnX = pt.m_bnX;
        m_bnY = pt.m_bnY;
    }

    /**
     * Конструктор точки
     *
     * @param bnX Координата X
     * @param bnY Координата Y
     */
    public DSTUPoint(BigInteger bnX, BigInteger bnY) {
        m_bnX = bnX;
        m_bnY = bnY;
    }

    /**
     * Конструктор точки
     *
     * @param bnX Координата X
     */
    public DSTUPoint(BigInteger bnX) {
        m_bnX = bnX;
        // Y = 0 marks X-only data, such as a compressed point.
        m_bnY = BigInteger.ZERO;
    }

    /**
     * Конструктор точки
     */
    public DSTUPoint(ECPoint pt) {
        m_bnX = pt.getX().toBigInteger();
        m_bnY = pt.getY().toBigInteger();
    }

    /**
     * Конструктор точки
     *
     * @param byX Координата X в байтовом представлении
     * @param byY Координата Y в байтовом представлении
     */
    public DSTUPoint(byte[] byX, byte[] byY) {
        // Bytes are read as unsigned big-endian, so a leading 0x80 does not give a negative
        // coordinate.
        this(new BigInteger(1, byX), new BigInteger(1, byY));
    }

    /**
     * Конструктор точки
     * сжатое представление точки
     *
     * @param byX Координата X в байтовом представлении
     */
    public DSTUPoint(byte[] byX) {
        this(new BigInteger(1, byX), BigInteger.ZERO);
    }

    /**
     * Получение координаты X в виде BigInteger
     *
     * @return Значение координаты
     */
    public BigInteger getX() {
        return m_bnX;
    }

    /**
     * Получение координаты Y в виде BigInteger
     *
     * @return Значение координаты
     */
    public BigInteger getY() {
        return m_bnY;
    }

    /**
     * Получение координаты X в байтовом представлении с заполнением нулями
     * до длины байтового представления системного параметра m
     *
     * @param m Системный параметр m
     * @return Байтовое представление координаты X
     */
    public byte[] getXAsBytes(int m) {
        byte byX[] = PLYUtils.BigIntegerToBigBytes(m_bnX);

        // Byte length of an m-bit value rounded up: m = 163 gives 21.
        int m_length = ((m + 8 - 1) & ~7) / 8;

        // A value already at or above the target length is returned unpadded, so output can exceed
        // ceil(m/8) bytes.
        if (m_length <= byX.length) {
            return byX;
        }

        byte x[] = new byte[m_length];

        for (int i = 0; i < m_length - byX.length; i++) {
            x[i] = 0;
        }
        System.arraycopy(byX, 0, x, m_length - byX.length, byX.length);

        return x;
    }

    /**
     * Получение координаты Y в байтовом представлении с заполнением нулями
     * до длины байтового представления системного параметра m
     *
     * @param m Системный параметр m
     * @return Байтовое представление координаты Y
     */
    public byte[] getYAsBytes(int m) {
        // Same padding rule as getXAsBytes, applied to Y.
        byte byX[] = PLYUtils.BigIntegerToBigBytes(m_bnY);

        int m_length = ((m + 8 - 1) & ~7) / 8;

        if (m_length <= byX.length) {
            return byX;
        }

        byte x[] = new byte[m_length];

        for (int i = 0; i < m_length - byX.length; i++) {
            x[i] = 0;
        }
        System.arraycopy(byX, 0, x, m_length - byX.length, byX.length);

        return x;
    }

    /**
     * Функция совпадения точки с нулевой точкой бесконечности
     *
     * @return <code>true</code> - если точка нулевая
     * <code>false</code> - иначе
     */
    public boolean isInfinite() {
        // Infinity is recognised only by both coordinates being zero, not by any curve check.
        if (m_bnX.equals(BigInteger.ZERO) && m_bnY.equals(BigInteger.ZERO)) {
            return true;
        }

        return false;
    }

    /**
     * Преобразование в точку ECPoint.
     *
     * @param params Параметры ДСТУ
     * @return Точка ECPoint
     */
    public ECPoint toECPoint(DSTUDomainParams params) {
        // The coordinates are used as given; the last argument false is passed to the ECPoint.F2m
        // constructor.
        return new ECPoint.F2m(params.getCurve(), new ECFieldElement.F2m(params.getField(), m_bnX), new ECFieldElement.F2m(params.getField(), m_bnY), false);
    }

    /**
     * Функция тождественности точек
     *
     * @param o - объект, с которым производим проверку
     * @return true - если точки равны
     * false - иначе
     */
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof DSTUPoint)) return false;

        DSTUPoint p = (DSTUPoint) o;

        return m_bnX.equals(p.m_bnX) && m_bnY.equals(p.m_bnY);
    }

    /**
     * Функция-преобразователь объекта к строке
     *
     * @return Представление координат целиком
     */
    public String toString() {
        // Coordinates are printed in hexadecimal without leading zeros.
        String s = "x=" + m_bnX.toString(16) + "\ny=" + m_bnY.toString(16);

        return s;
    }
}
