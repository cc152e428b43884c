package com.lorrivel.x509.rest.common.impl.ctrl;

import com.lorrivel.x509.rest.common.core.IStandardDetails;
import com.lorrivel.x509.rest.common.impl.StandardDetails;
import com.lorrivel.x509.rest.common.impl.exception.DetailedException;

import java.util.Base64;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * Обеспечивает расширенную функциональность для всех контроллеров.
 */
public class EquippedCtrl {
    
    /**
     * Проверяет обязательные параметры в заданнов json.
     * @param aJson json для проверки
     * @param aParamsId идентификаторы обзательных параметров
     * @throws DetailedException если в ходе проверки не все проверки были успешными
     */
    public void checkParametersPresenceInJson(Map<String, ?> aJson, Collection<? extends String> aParamsId) {
        Objects.requireNonNull(aJson);
        Objects.requireNonNull(aParamsId);
        // Fails on the first missing key, so only that one name is reported in the tech message; a
        // key present with a null value counts as present.
        aParamsId.forEach((p) -> {
            if(!aJson.containsKey(p)) {
                IStandardDetails sd = StandardDetails.builder(
                        "В запиті вказані не всі параметри, які необхідні для його виконання")
                        .techMessage(p)
                        .build();
                throw new DetailedException(sd);
            }
        });
    }
    
    /**
     * Позволяет применить к заданному строковому значению заданную функцию трансформации.
     * @param aFieldName наименование поля обрабатываемого значения
     * @param aFieldValue обрабатываемое строковое значение
     * @param aChecker функция трансформации строкового значения в нужный тип
     * @return результат применения функции трансформации к обрабатываемому значению
     * @throws DetailedException если в ходе применения функции трансформации возникло исключение
     */
    public <R> R transformFieldValue(
            String aFieldName, 
            String aFieldValue,
            Function<String, R> aChecker) 
    {
        // Any exception thrown by the function, including runtime ones, becomes a
        // DetailedException that carries the field name and raw value.
        Objects.requireNonNull(aChecker);
        try {
            return aChecker.apply(aFieldValue);
        } catch( Exception e) {
            IStandardDetails sd = StandardDetails.builder(
                    "Параметр містить непідтримуване значення")
                    .specificData(aFieldName, aFieldValue)
                    .build();
            throw new DetailedException(sd, e);                                                                
        }
    }
    
    /**
     * Обрабатывает строку, закодированную методом в base64, преобразуя ее в массив байт.
     * @param aBase64Data строка, закодированная методом в base64
     * @return массив байт в разкодированых данных
     * @throws DetailedException в ходе разкодирования возникли проблемы
     */
    public byte [] extractBase64Data(String aBase64Data) {
        byte [] result;
        Base64.Decoder d = Base64.getDecoder();
        try {
            // Uses the basic decoder, so line breaks or URL-safe characters such as '-' and '_'
            // are rejected as invalid.
            result = d.decode(aBase64Data);
            return result;
        } catch(IllegalArgumentException e) {
            IStandardDetails sd = StandardDetails.builder(
                    "Дані в кодуванні base64 мають невірну схему кодуання або містять недопустимі символи")
                    .techMessage(e)
                    .build();
            throw new DetailedException(sd, e);                                                        
        }        
    }    

}
