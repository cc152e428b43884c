package com.lorrivel.ccx509.pades;

/**
 * Contains basic PDF page information, such as width and height.
 */
public interface PDFPageInfo {
    /**
     * Возвращает пользовательскую единицу страницы.
	 *
	 * @return Пользовательская единица страницы.
     */
    float getUserUnit();

    /**
     * Возвращает ширину страницы.
	 *
	 * @return Ширина страницы.
     */
    float getWidth();

    /**
     * Возвращает высоту страницы.
	 *
	 * @return Высота страницы.
     */
    float getHeight();

    /**
     * Возвращает x-координату нижнего левого угла страницы.
	 *
	 * @return X-координата нижнего левого угла.
     */
    float getLowerLeftX();

    /**
     * Возвращает y-координату нижнего левого угла страницы.
	 *
	 * @return Y-координата нижнего левого угла.
     */
    float getLowerLeftY();

    /**
     * Возвращает x-координату верхнего правого угла страницы.
	 *
	 * @return X-координата верхнего правого угла.
     */
    float getUpperRightX();

    /**
     * Возвращает y-координату верхнего правого угла страницы.
	 *
	 * @return Y-координата верхнего правого угла.
     */
    float getUpperRightY();

    /**
     * Возвращает угол поворота страницы.
	 *
	 * @return Угол поворота страницы.
     */
    int getRotation();
}
