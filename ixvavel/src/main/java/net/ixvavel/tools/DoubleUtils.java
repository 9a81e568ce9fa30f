/*
 * Static helpers that format Doubles as strings, parse strings back to Doubles, and do arithmetic
 * that treats null as zero and rounds to a given scale. The DecimalFormat instances are shared
 * statics and use the default locale's separators.
 */
package net.ixvavel.tools;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Formatter;

/**
 * Aufbereitung von doubles
 * 
 */
public class DoubleUtils {

  /**
   * Gives grouping and exactly two decimals. It is used both for formatting and for parsing.
   */
  private  static DecimalFormat df = new DecimalFormat("#,##0.00");
  private static DecimalFormat dfPercent = new DecimalFormat("0.##");
  private static Formatter sf = new Formatter();

  public static String defaultIfNull(Double value, String defaultValue){
    if(value != null){
      return df.format(value);
    }
    return defaultValue;
  }

  public static String percentDefaultIfNull(Double value, String defaultValue){
    if(value != null){
      String dValue = dfPercent.format(value);

      //nachkommastellen reduzieren
      while (dValue.indexOf(",") > -1 && (dValue.endsWith("0") || dValue.endsWith(","))) {
        dValue = dValue.substring(0, dValue.length() -1);
      }
      return dValue;
    }
    return defaultValue;
  }


  /**
   * Commas become dots before parsing, so "1,5" gives 1.5. Text that Double cannot parse throws
   * NumberFormatException.
   */
  public  static Double defaultIfNull2(String value, Double defaultValue){
    if(value != null && !value.trim().isEmpty() ){
      if(value.contains(",")){
        value = value.replace(",", ".");
      }
      return new Double(value);
    }
    return defaultValue;
  }

  public static Double defaultIfNull(String value, Double defaultValue) throws ParseException {
    if(value != null && !value.trim().isEmpty() ){

      // DecimalFormat reads the leading number in locale form and throws ParseException if there
      // is none.
      return df.parse(value).doubleValue();
    }
    return defaultValue;
  }
  public static Double parse(String value, Double defaultValue) throws ParseException {
    if(value != null && !value.trim().isEmpty()){
       return df.parse(value).doubleValue();
    }
    return defaultValue;
  }

  private static double nonull(Double d) {
    return d == null ? 0 : d.doubleValue();
  }

  /**
   * Precision is a multiplier, not a digit count: round(2.345, 100) scales to about 234.5, rounds
   * to the nearest long, then divides back.
   */
  public  static double round (Double a, long precision){
    return (double)Math.round(nonull(a)*precision)/precision;
  }

  public static Double add(Double t, Double d, long precision) {
    return round(nonull(t) + nonull(d), precision);
  }
  public static Double substract(Double t, Double d, long precision) {
    return round(nonull(t) - nonull(d), precision);
  }
  public static Double multiply(Double a, Double b, long precision){
    return round(nonull(a) * nonull(b), precision);
  }
  public  static double divide (Double a, Double b, long precision){
    // Only the dividend is mapped from null to zero. A null divisor throws NullPointerException
    // when unboxed.
    return round(nonull(a) / b, precision);
  }
}
