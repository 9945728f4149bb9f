package com.evsara.snsutils;

public class SNSStringUtil {
    /**
     * English plural of word for count items: "gem" becomes "gems", "berry" "berries", and a word
     * that already ends in "s" stays as it is.
     */
    public static String getPluralWord(String word, int count) {
        if (count == 1 || word.endsWith("s")) {
            return word;
        }
        if (word.endsWith("y")) {
            return word.substring(0, word.length() - 1) + "ies";
        }
        return word + "s";
    }
}
