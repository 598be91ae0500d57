package com.garbelia.license.logger;

import fr.garbelia.logger.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class allows to instance log from a pool of Logger.
 */
public class PeriodicLoggerFactory {
  /**
   * Lazily created without synchronization; concurrent first calls can each build an instance,
   * each with its own map.
   */
  private static PeriodicLoggerFactory instance;
  /**
   * A concurrent map, since isLogNeeded mutates it from every logging thread.
   */
  private Map<String, Long> loggedMessages = new ConcurrentHashMap<String, Long>();

  protected PeriodicLoggerFactory() {}

  protected static PeriodicLoggerFactory getInstance() {
    if (instance == null) {
      instance = new PeriodicLoggerFactory();
    }

    return instance;
  }

  /**
   * Return a PeriodicLogger wrapping the Logger named "name".
   *
   * @param _name the name of the logger.
   * @return PeriodicLogger a periodic logger
   */
  @SuppressWarnings("rawtypes")
  public static PeriodicLogger getLogger(final String _name) {
    final Logger log = Logger.getLogger(_name);
    // A new wrapper is created on every call, but all share the single factory and its message
    // map.
    final PeriodicLogger wrappedLogger = new PeriodicLogger(log, getInstance());

    return wrappedLogger;
  }

  /**
   * Return a PeriodicLogger wrapping the Logger named "class.getName()".
   *
   * @param _c a class
   * @return PeriodicLogger a periodic logger
   */
  @SuppressWarnings({
      "rawtypes", "unchecked"
  })
  public static PeriodicLogger getLogger(final Class _c) {
    return getLogger(_c.getName());
  }

  public Map<String, Long> getLoggedMessages() {
    return this.loggedMessages;
  }
}
