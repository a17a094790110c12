/*
 * Replaces the eighteen Polish diacritic letters, lower and upper case, with plain ASCII letters
 * and copies every other character unchanged. For example, "Łódź" becomes "Lodz".
 */
package com.lanroto.qave.data;

import java.util.HashMap;
import java.util.Map;

public class NormalizeLetter {

    // maps Polish diacritic letters to their plain Latin counterparts
    private static Map<Character, Character> polishLettersMap = new HashMap<>();

    static {
        polishLettersMap.put('ą', 'a');
        polishLettersMap.put('ć', 'c');
        polishLettersMap.put('ę', 'e');
        polishLettersMap.put('ł', 'l');
        polishLettersMap.put('ń', 'n');
        polishLettersMap.put('ó', 'o');
        polishLettersMap.put('ś', 's');
        polishLettersMap.put('ż', 'z');
        polishLettersMap.put('ź', 'z');
        polishLettersMap.put('Ą', 'A');
        polishLettersMap.put('Ć', 'C');
        polishLettersMap.put('Ę', 'E');
        polishLettersMap.put('Ł', 'L');
        polishLettersMap.put('Ń', 'N');
        polishLettersMap.put('Ó', 'O');
        polishLettersMap.put('Ś', 'S');
        polishLettersMap.put('Ż', 'Z');
        polishLettersMap.put('Ź', 'Z');
    }


    public static String substitutePolishLettersWithNormal(String inputStr) {

        StringBuilder newString = new StringBuilder();

        for(char c : inputStr.toCharArray()) {

            // The map lookup alone decides the result; the letter checks only skip the lookup for
            // ASCII letters and non-letters. A null input throws.
            if (Character.isLetter(c) && !isNormalLetter(c) && polishLettersMap.containsKey(c)) {
                newString.append(polishLettersMap.get(c));
            }else {
                newString.append(c);
            }
        }

        return newString.toString();
    }


    private static boolean isNormalLetter(int symbol) {
        // The ranges are ASCII A–Z and a–z.
        return (symbol >= 65 && symbol <= 90) || (symbol >= 97 && symbol <= 122);
    }

}
