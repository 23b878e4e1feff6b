/*
 * Plain JUnit tests, without Robolectric, for StrUtils' text normalising, right trim and column
 * naming.
 */
package com.torratix.xlssearcher.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StrUtilsTest {
    @Test
    public void normalisingLowersJoinsHyphenatedLinesAndDropsPunctuation() {
        // A hyphen at a line end joins the two halves, the comma and outer spaces go, and case is
        // lowered.
        assertEquals("foobar x", StrUtils.normalizeSource(" Foo-\nbar, X "));
        assertEquals("foo bar", StrUtils.normalizeSource("foo-\r\nbar"));
        assertEquals("a b", StrUtils.normalizeSource("A\nB"));
        // In a query a lone hyphen is dropped and runs of spaces become one.
        assertEquals("a b c", StrUtils.normalizeQuery(" A - b,  c "));
        assertEquals("ab", StrUtils.rtrim("ab \t "));
        assertEquals("", StrUtils.rtrim("  "));
    }

    @Test
    public void columnNamesCountFromAWithoutAZeroDigit() {
        String[] names = {"", "A", "Z", "AA", "AZ", "BA", "ZZ", "AAA"};
        // Names count in bijective base 26: 26 is Z, 27 is AA, 52 is AZ, 53 is BA, 702 is ZZ and
        // 703 is AAA, while 0 gives an empty name.
        int[] numbers = {0, 1, 26, 27, 52, 53, 702, 703};
        for (int i = 0; i < names.length; i++) assertEquals(names[i], StrUtils.intToColumnName(numbers[i]));
    }
}
