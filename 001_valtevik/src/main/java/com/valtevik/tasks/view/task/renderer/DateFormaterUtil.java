package com.valtevik.tasks.view.task.renderer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility methods for date formatting.
 * 
 *
 */
public class DateFormaterUtil {

  /**
   * The date format for another day of the current month: e.g. Fri 14 4:12
   */
  private static final String DAY_HOUR_MIN_DATE_FORMAT = "EEE dd H:mm";
  
  /**
   * Only month and day. E.g. Feb 14.
   */
  private static final String MIN_DAY_DATE_FORMAT = "MMM dd";
  
  /**
   * The date format when only the hour should be displayed (the same day). 
   */
  private static final String HOUR_MIN_DATE_FORMAT = "H:mm";

  /**
   * The date format when a whole date is displayed.
   */
  private static final String EXTENDED_DATE_FORMAT = "MMM dd yyyy";
  
  /**
   * Cache of date formatters, one for every pattern needed. 
   */
  private static final Map<String, DateFormat> dateFormatters = new HashMap<String, DateFormat>();
  
  /**
   * Get the date string representation.
   * 
   * @param timestamp The date timestamp.
   * @param extendedFormat <code>true</code> do not show relative dates.
   * 
   * @return The date string representation.
   */
  public static String formatDateInCurrentContext(Long timestamp, boolean extendedFormat) {  
    // A null timestamp fails here on unboxing, before any formatting is done.
    Date date = new Date(timestamp);
    
    // We will add the date pattern (the date format in fact) to the cache.
    String dateFormat=EXTENDED_DATE_FORMAT;

    // Both calendars use the default time zone and locale, so "today" is judged against the local
    // wall clock at call time.
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.setTime(date);
    GregorianCalendar currentCalendar = new GregorianCalendar();

    // Only dates in the current calendar year get a relative format; any other year, past or
    // future, falls through to the full "MMM dd yyyy" form.
    if(!extendedFormat && calendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)) {
      if(calendar.get(Calendar.MONTH) == currentCalendar.get(Calendar.MONTH)) {
        // Same day shows only the time, e.g. "4:12"; another day of this month shows "Fri 14
        // 4:12"; another month of this year shows "Feb 14".
        if(calendar.get(Calendar.DAY_OF_MONTH) == currentCalendar.get(Calendar.DAY_OF_MONTH)){
          dateFormat = HOUR_MIN_DATE_FORMAT;
        } else {
          dateFormat =DAY_HOUR_MIN_DATE_FORMAT; 
        }
      } else {
        dateFormat = MIN_DAY_DATE_FORMAT;
      }
    }
    
    // Now reuse the formatter.
    DateFormat df = dateFormatters.get(dateFormat);
    // The cache is a plain HashMap shared by all callers, and a SimpleDateFormat holds mutable
    // state, so this lookup and the format call assume use from a single thread. Formatters are
    // created with the default locale the first time each pattern is used.
    if(df == null) {
      df = new SimpleDateFormat(dateFormat);
      dateFormatters.put(dateFormat, df);
    }
    
    return df.format(date);
  }
}
