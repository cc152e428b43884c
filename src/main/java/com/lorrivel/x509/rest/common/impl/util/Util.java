/*
 * Static helpers for null-or-empty checks, hex and ISO 8601 formatting, exception text, a quick
 * Base64 guess and reading a stream fully into memory.
 */
package com.lorrivel.x509.rest.common.impl.util;

import com.lorrivel.DSTU4145Core.DSTUUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class Util {

    public static boolean isEmptyOrNull(String aValue){
        return aValue == null || aValue.isEmpty();
    }

    public static String ByteArrayToHexString(byte[] aData) {
        final StringBuffer sb = new StringBuffer();

        for (int index = 0; index < aData.length; index++) {
            sb.append(DSTUUtils.toHex(aData[index]).toUpperCase());
        }

        return sb.toString();
    }


    /**
     * The zone is forced to UTC, so the XXX pattern prints the offset as "Z"; a new
     * SimpleDateFormat is built per call because that class is not thread-safe.
     */
    public static String getIso8601Date(Date aDate) {

        if (aDate == null) {
            return "";
        } else {

            TimeZone tz = TimeZone.getTimeZone("UTC");
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
            df.setTimeZone(tz);
            String result = df.format(aDate);
            return result;
        }
    }

    public static String getExceptionMessage(Exception e) {
        return e.getMessage() == null ? "Unknown message : Невідома помилка" : e.getMessage();
    }

    public static String getExceptionStackTrace(Exception e) {
        StringWriter sw = new StringWriter(  );
        e.printStackTrace( new PrintWriter(sw ));
        sw.flush();
        return sw.toString();
    }

    /**
     * Only the first 77 bytes, or fewer if aDataSize is smaller, are checked: they must be Base64
     * letters, digits, "+", "/" or whitespace, ending in at most two "=". A sample cut mid-stream
     * still matches, and a size of zero fails because the pattern needs one character. Bytes are
     * decoded with the platform default charset.
     */
    public static boolean isBase64Data( byte[] aData, int aDataSize) {

        final int sampleLength = 77;

        int dataSizeToAnalyse = (aDataSize < sampleLength? aDataSize:sampleLength);

        byte[] dataToAnalyse = Arrays.copyOf(aData, dataSizeToAnalyse);

        try {
            String stringToAnalyse = new String(dataToAnalyse);
            return Pattern.matches("^[A-Za-z0-9+/\\s]+={0,2}$", stringToAnalyse);

        } catch (Exception e){
                return false;
        }
    }

    /**
     * aExpectedLength only sizes the first buffer; reading runs to end of stream in 1024-byte
     * chunks, so the result may be longer or shorter. The stream is left open.
     */
    public static  byte[] toByteArray(InputStream aInputStream, int aExpectedLength) throws IOException {

        ByteArrayOutputStream buffer;

        if(aExpectedLength <=0) {
            buffer = new ByteArrayOutputStream();
        }
        else {
            buffer = new ByteArrayOutputStream( aExpectedLength );
        }

        int bytesRead;
        byte[] data = new byte[1024];
        while ((bytesRead = aInputStream.read( data, 0, data.length)) != -1){
            buffer.write(data, 0, bytesRead);
        }
        buffer.flush();

        return buffer.toByteArray();
    }

}
