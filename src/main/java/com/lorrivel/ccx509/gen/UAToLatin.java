/*
 * Transliterates Ukrainian Cyrillic text to Latin letters. Two tables drive the result: word-start
 * forms for Є, Ї, Й, Ю and Я, and general forms for all the other letters. transliterateToLatin
 * scans characters left to right and tracks whether the current one starts a word. Whitespace
 * starts a new word, and the pair зг is turned into zgh. In abbreviation mode every letter is
 * treated as a word start. Characters found in neither table are copied unchanged.
 */
package com.lorrivel.ccx509.gen;

import java.util.LinkedHashMap;
import java.util.Map;

public class UAToLatin {

    /**
     * Holds only the word-start forms. translateChar falls back to otherLettersMap when a letter
     * is not found here.
     */
    private static final Map<Character, String> firstLettersMap = new LinkedHashMap<>();
    private static final Map<Character, String> otherLettersMap = new LinkedHashMap<>();

    static {

        firstLettersMap.put('Є', "Ye");
        firstLettersMap.put('є', "ye");

        firstLettersMap.put('Ї', "Yi");
        firstLettersMap.put('ї', "yi");

        firstLettersMap.put('Й', "Y");
        firstLettersMap.put('й', "y");

        firstLettersMap.put('Ю', "Yu");
        firstLettersMap.put('ю', "yu");

        firstLettersMap.put('Я', "Ya");
        firstLettersMap.put('я', "ya");


        otherLettersMap.put('А', "A");
        otherLettersMap.put('а', "a");

        otherLettersMap.put('Б', "B");
        otherLettersMap.put('б', "b");

        otherLettersMap.put('В', "V");
        otherLettersMap.put('в', "v");

        otherLettersMap.put('Г', "H");
        otherLettersMap.put('г', "h");

        otherLettersMap.put('Ґ', "G");
        otherLettersMap.put('ґ', "g");


        otherLettersMap.put('Д', "D");
        otherLettersMap.put('д', "d");

        otherLettersMap.put('Е', "E");
        otherLettersMap.put('е', "e");

        // The same letter maps to Ye at a word start but Ie elsewhere. Ю, Я, Ї and Й differ in the
        // same way.
        otherLettersMap.put('Є', "Ie");
        otherLettersMap.put('є', "ie");

        otherLettersMap.put('Ж', "Zh");
        otherLettersMap.put('ж', "zh");

        otherLettersMap.put('З', "Z");
        otherLettersMap.put('з', "z");


        otherLettersMap.put('И', "Y");
        otherLettersMap.put('и', "y");

        otherLettersMap.put('І', "I");
        otherLettersMap.put('і', "i");

        otherLettersMap.put('Ї', "I");
        otherLettersMap.put('ї', "i");

        otherLettersMap.put('Й', "I");
        otherLettersMap.put('й', "i");


        otherLettersMap.put('К', "K");
        otherLettersMap.put('к', "k");

        otherLettersMap.put('Л', "L");
        otherLettersMap.put('л', "l");

        otherLettersMap.put('М', "M");
        otherLettersMap.put('м', "m");

        otherLettersMap.put('Н', "N");
        otherLettersMap.put('н', "n");

        otherLettersMap.put('О', "O");
        otherLettersMap.put('о', "o");

        otherLettersMap.put('П', "P");
        otherLettersMap.put('п', "p");

        otherLettersMap.put('Р', "R");
        otherLettersMap.put('р', "r");

        otherLettersMap.put('С', "S");
        otherLettersMap.put('с', "s");

        otherLettersMap.put('Т', "T");
        otherLettersMap.put('т', "t");

        otherLettersMap.put('У', "U");
        otherLettersMap.put('у', "u");

        otherLettersMap.put('Ф', "F");
        otherLettersMap.put('ф', "f");

        otherLettersMap.put('Х', "Kh");
        otherLettersMap.put('х', "kh");

        otherLettersMap.put('Ц', "Ts");
        otherLettersMap.put('ц', "ts");

        otherLettersMap.put('Ч', "Ch");
        otherLettersMap.put('ч', "ch");

        otherLettersMap.put('Ш', "Sh");
        otherLettersMap.put('ш', "sh");

        otherLettersMap.put('Щ', "Shch");
        otherLettersMap.put('щ', "shch");

        otherLettersMap.put('Ю', "Iu");
        otherLettersMap.put('ю', "iu");

        otherLettersMap.put('Я', "Ia");
        otherLettersMap.put('я', "ia");

        // The soft sign and the apostrophe map to empty strings, so they are dropped from the
        // output.
        otherLettersMap.put('Ь', "");
        otherLettersMap.put('ь', "");

        otherLettersMap.put('\'', "");

    }

    /**
     * Example: 'я' with firstChar true gives "ya", and with firstChar false gives "ia". 'щ' gives
     * "shch" either way, and 'Q' is found in neither table, so it comes back as "Q".
     */
    private static String translateChar(final char c,
                                        final boolean firstChar){

        String result;

        if (firstChar) {

            result = firstLettersMap.get(c);
            if (null == result) {
                result = otherLettersMap.get(c);
            }

        } else {

            result = otherLettersMap.get(c);

        }

        if (result == null) {
            result = String.valueOf(c);
        }

        return result;

    }

    /**
     * A null src throws NullPointerException at toCharArray. Trace: "Юрій Яковенко" gives "Yurii
     * Yakovenko". Ю at the start gives Yu, й mid-word gives i, the space resets firstChar, and Я
     * gives Ya. With abbreviation true, "ЮЯ" gives "YuYa" instead of "YuIa".
     */
    public static final String transliterateToLatin(String src, boolean abbreviation) {

        boolean firstChar = true;

        StringBuilder sb = new StringBuilder();

        char [] in = src.toCharArray();

        for (int index = 0;  index < in.length; index++) {

            char c = in[index];

            if (Character.isWhitespace(c)) {

                // Whitespace is copied as is and marks the next letter as a word start.
                firstChar = true;
                sb.append(c);
                continue;

            } else if ((c == 'З' || c == 'з') && (index < in.length - 1) &&
                    (in[index + 1] == 'Г' || in[index+1] == 'г')) {

                if (Character.isUpperCase(c))   sb.append('Z');
                else                            sb.append('z');

                // Case is taken from each letter on its own. "ЗГ" gives "ZGH", and "Зг" gives
                // "Zgh".
                if (Character.isUpperCase(in[index + 1]))   sb.append("GH");
                else                                        sb.append("gh");

                firstChar = abbreviation;
                // Skips the г that was just written, so the loop does not translate it a second
                // time.
                index++;
                continue;

            }

            String s = translateChar(c, firstChar);
            sb.append(s);

            // With abbreviation false, only the first letter of each word uses the word-start
            // forms.
            firstChar = abbreviation;

        }

        return sb.toString();

    }

    public static final String transliterateToLatin(final String src) {
        return transliterateToLatin(src, false);
    }

    public static final String transliterateAbbreviationToLatin(final String src) {
        return transliterateToLatin(src, true);
    }

}
