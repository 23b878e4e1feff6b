/*
 * Text normalization for search on both sides, source text and user query, plus conversion of a
 * column number to spreadsheet letters.
 */
package com.torratix.xlssearcher.utils;

public class StrUtils {
    /**
     * Trims and lowercases, then copies characters into a buffer of the same length. Each
     * character above '/', digits included, is kept along with spaces. A '-' directly before CR or
     * LF is dropped with that break, joining the word. Other CR or LF become spaces, and all other
     * characters up to '/' are dropped, so "Foo-\nbar, baz." becomes "foobar baz".
     */
    public static String normalizeSource(String source) {
        source = source.trim().toLowerCase();
        int len = source.length();
        char[] buffer = new char[len];
        int i = 0, j = 0;
        char c;
        while (i < len) {
            c = source.charAt(i);
            if (c == '-' && i < len - 1) { //процессинг склейки переносов
                char c2 = source.charAt(i + 1);
                // For "-\r\n" only the '-' and '\r' are skipped, so the '\n' still turns into one
                // space.
                if (c2 == '\r' || c2 == '\n') {
                    i += 2;
                    continue;
                }
            }
            if (c > '/' || c == ' ') {
                buffer[j++] = c;
            } else {
                if (c == '\r' || c == '\n') {
                    buffer[j++] = ' ';
                }
            }
            i++;
        }
        return String.valueOf(buffer, 0, j);
    }

    /**
     * Keeps characters above '/' and lets one space through only after a kept character. Runs of
     * spaces and punctuation therefore collapse, so "a  , b" becomes "a b".
     */
    public static String normalizeQuery(String source) {
        source = source.trim().toLowerCase();
        int len = source.length();
        char[] buffer = new char[len];
        int i = 0, j = 0;
        char c;
        boolean spaceAllowed = false;
        while (i < len) {
            c = source.charAt(i);
            if (c > '/') {
                buffer[j++] = c;
                spaceAllowed = true;
            } else if (c == ' ' && spaceAllowed) {
                buffer[j++] = c;
                spaceAllowed = false;
            }
            i++;
        }
        return String.valueOf(buffer, 0, j);
    }

    /**
     * Bijective base 26 with no zero digit: 1 gives "A", 26 gives "Z", 28 gives mod 2 'B' then num
     * 1 'A', making "AB". For 52, mod 0 is treated as 26 'Z' and num becomes 1, giving "AZ"; 0
     * gives an empty string.
     */
    public static String intToColumnName(int num){
        StringBuilder sb = new StringBuilder();
        //index 0 is a placeholder, so 1 maps to 'A'
        final int abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".length();
        int mod;
        while(num > abc){

            mod = num % abc;
            if (mod == 0) mod = abc;
            num = (num - mod) / abc;
            sb.insert(0, "0ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(mod));
        }
        if (num != 0){
            sb.insert(0, "0ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(num));
        }
        return sb.toString();
    }

    //Remove spaces from end of string
    public static String rtrim(String s) {
        // An all-whitespace or empty string leaves i at -1 and returns "".
        int i = s.length()-1;
        while (i >= 0 && Character.isWhitespace(s.charAt(i))) {
            i--;
        }
        return s.substring(0,i+1);
    }
}
