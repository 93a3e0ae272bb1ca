/*
 * Stand-in for the IDE's API class of this name, which can't be had here: only what the plug-in calls.
 */
package com.intellij.openapi.diagnostic;

import org.apache.log4j.Level;

/** Writes through a log4j logger of the same category, as the IDE does. */
public class Logger {
  private final org.apache.log4j.Logger _logger;

  private Logger(String category) {
    _logger = org.apache.log4j.Logger.getLogger(category);
  }

  public static Logger getInstance(Class<?> cl) {
    return new Logger("#" + cl.getName());
  }

  public static Logger getInstance(String category) {
    return new Logger(category);
  }

  public void setLevel(Level level) {
    _logger.setLevel(level);
  }

  public void debug(String message) {
    _logger.debug(message);
  }

  public void debug(String message, Throwable t) {
    _logger.debug(message, t);
  }

  public void info(String message) {
    _logger.info(message);
  }

  public void error(String message) {
    _logger.error(message);
  }

  public void error(Throwable t) {
    _logger.error(t.getMessage(), t);
  }

  public void error(String message, Throwable t) {
    _logger.error(message, t);
  }
}
