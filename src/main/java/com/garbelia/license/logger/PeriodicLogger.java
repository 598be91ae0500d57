/*
 * Wraps a Logger so that warn and info messages are written at most once per hour or per day for
 * each logger name and message text. Error and debug messages are always written. Before each warn
 * or info call, isLogNeeded reads and updates the factory's map from key to last period value.
 * PeriodicLoggerFactory.getLogger always passes its one shared factory, so all of its wrappers
 * share that map.
 */
package com.garbelia.license.logger;

import fr.garbelia.logger.Logger;

import java.util.Calendar;

public class PeriodicLogger {

  private Logger log;
  private PeriodicLoggerFactory loggerFactory;
  private boolean isLogForced = false;
  private int periodUnit = Calendar.HOUR_OF_DAY;

  public PeriodicLogger(final Logger _log, final PeriodicLoggerFactory _loggerFactory) {
    this.log = _log;
    this.loggerFactory = _loggerFactory;
    this.byHour();
  }

  public PeriodicLogger byHour() {
    this.periodUnit = Calendar.HOUR_OF_DAY;
    return this;
  }

  public PeriodicLogger byDay() {
    this.periodUnit = Calendar.DAY_OF_MONTH;
    return this;
  }

  // A message is logged once per value of the period unit, unless logging is forced for one call
  protected boolean isLogNeeded(final Object message) {
    boolean isLogNeeded = true;
    if (!this.isLogForced) {
      final Calendar calendar = Calendar.getInstance();
      // This is the current value of the chosen calendar field, for example 14 at 14:05 with
      // byHour, or 5 on the 5th with byDay.
      final Long currentPeriodUnit = new Long(calendar.get(this.periodUnit));

      final String loggedMessageKey = this.log.log().getName() + message.toString();
      final Long periodUnitOfMessage = this.loggerFactory.getLoggedMessages().get(loggedMessageKey);
      if (periodUnitOfMessage != null && currentPeriodUnit.equals(periodUnitOfMessage)) {
        isLogNeeded = false;
      }
      else {
        // Records the current period for this key. For example, a message logged at 14:05 stores
        // 14, a repeat at 14:50 is dropped, and a repeat at 15:01 is logged and stores 15.
        this.loggerFactory.getLoggedMessages().put(loggedMessageKey, currentPeriodUnit);
      }
    }
    else {
      // A forced call logs without reading or updating the map, and the flag is cleared here, so
      // only that one call is exempt.
      this.isLogForced = false;
    }
    return isLogNeeded;
  }

  public PeriodicLogger force() {
    this.isLogForced = true;
    return this;
  }

  public void warn(final Object message) {
    if (this.isLogNeeded(message)) {
      this.log.warn(message);
    }
  }

  public void warn(final Object message, final Throwable t) {
    if (this.isLogNeeded(message)) {
      this.log.warn(message, t);
    }
  }

  public void info(final Object message) {
    if (this.isLogNeeded(message)) {
      this.log.info(message);
    }
  }

  public void info(final Object message, final Throwable t) {
    if (this.isLogNeeded(message)) {
      this.log.info(message, t);
    }
  }

  /**
   * Error and debug calls never go through isLogNeeded.
   */
  public void error(final Object message) {
    this.log.error(message);
  }

  public void error(final Object message, final Throwable t) {
    this.log.error(message, t);
  }

  public void debug(final Object message) {
    this.log.debug(message);
  }

  public void debug(final Object message, final Throwable t) {
    this.log.debug(message, t);
  }
}
