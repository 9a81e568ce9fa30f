/*
 * Checks DoubleUtils formatting, parsing and rounded arithmetic under the German locale, where a
 * dot groups thousands and a comma marks decimals.
 */
package net.ixvavel.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.ParseException;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

public class DoubleUtilsTest {

  /**
   * DoubleUtils takes its symbols from the default locale when it is loaded
   */
  @BeforeClass
  public static void fixLocale() {
    Locale.setDefault(Locale.GERMANY);
  }

  @Test
  public void formatsAmountsAndPercentages() {
    // Amounts get two decimals and grouping; percentages drop trailing zeros, so 20.0 reads 20;
    // null gives the supplied default.
    assertEquals("1.234,50", DoubleUtils.defaultIfNull(1234.5, "-"));
    assertEquals("-", DoubleUtils.defaultIfNull((Double) null, "-"));
    assertEquals("12,5", DoubleUtils.percentDefaultIfNull(12.5, "-"));
    assertEquals("20", DoubleUtils.percentDefaultIfNull(20.0, "-"));
    assertEquals("-", DoubleUtils.percentDefaultIfNull(null, "-"));
  }

  @Test
  public void parsesAmounts() throws ParseException {
    // Parsing takes grouped text with one or two decimals; blank text gives the default, here
    // null.
    assertEquals(1234.5, DoubleUtils.defaultIfNull("1.234,50", null), 0);
    assertEquals(1234.5, DoubleUtils.parse("1.234,5", null), 0);
    assertNull(DoubleUtils.defaultIfNull(" ", (Double) null));
    assertEquals(1.5, DoubleUtils.defaultIfNull2("1,5", null), 0);
    assertEquals(2.0, DoubleUtils.defaultIfNull2("", 2.0), 0);
  }

  @Test(expected = ParseException.class)
  public void textThatIsNoAmountIsRefused() throws ParseException {
    DoubleUtils.parse("abc", null);
  }

  @Test
  public void roundsTheArithmetic() {
    assertEquals(1.23, DoubleUtils.round(1.234, 100), 0);
    // The last argument is the rounding factor, 100 meaning two decimals; plain double addition of
    // 0.1 and 0.2 is not exactly 0.3, so the zero delta shows that the result is rounded.
    assertEquals(0.3, DoubleUtils.add(0.1, 0.2, 100), 0);
    assertEquals(0.1, DoubleUtils.substract(0.3, 0.2, 100), 0);
    // Null operands count as 0: null minus null is 0, and null divided by 3 is 0.
    assertEquals(0.0, DoubleUtils.substract(null, null, 100), 0);
    assertEquals(2.47, DoubleUtils.multiply(1.234, 2.0, 100), 0);
    assertEquals(0.33, DoubleUtils.divide(1.0, 3.0, 100), 0);
    assertEquals(0.0, DoubleUtils.divide(null, 3.0, 100), 0);
  }
}
