/*
 * Stand-in for ADF Share's logger (oracle.adf.share.logging.ADFLogger), which no public
 * registry serves. It logs through java.util.logging: the message (often a message key) with
 * its parameters appended, and a Throwable parameter as the record's exception.
 */
package oracle.adf.share.logging;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class ADFLogger
{
  /** Level of errors that the application can recover from. */
  public static final Level ERROR = new ErrorLevel();
  public static final Level WARNING = Level.WARNING;

  private ADFLogger(Logger logger)
  {
    mLogger = logger;
  }

  /**
   * @param name the logger name, usually the class name
   */
  public static ADFLogger createADFLogger(String name)
  {
    return new ADFLogger(Logger.getLogger(name));
  }

  public boolean isLoggable(Level level) { return mLogger.isLoggable(level); }
  public boolean isConfig() { return isLoggable(Level.CONFIG); }
  public boolean isFine() { return isLoggable(Level.FINE); }
  public boolean isFiner() { return isLoggable(Level.FINER); }
  public boolean isFinest() { return isLoggable(Level.FINEST); }
  public boolean isInfo() { return isLoggable(Level.INFO); }
  public boolean isWarning() { return isLoggable(Level.WARNING); }

  public void log(Level level, String msg) { doLog(level, msg, null); }
  public void log(Level level, String msg, Object param) { doLog(level, msg, new Object[] { param }); }
  public void log(Level level, String msg, Object[] params) { doLog(level, msg, params); }

  public void log(Level level, String msg, Object[] params, Throwable t)
  {
    if (isLoggable(level))
      publish(level, msg, params, t);
  }

  public void finest(String msg) { doLog(Level.FINEST, msg, null); }
  public void finest(Object o) { doLog(Level.FINEST, null, new Object[] { o }); }
  public void finer(String msg) { doLog(Level.FINER, msg, null); }
  public void fine(String msg) { doLog(Level.FINE, msg, null); }
  public void fine(String msg, Object param) { doLog(Level.FINE, msg, toArray(param)); }
  public void fine(String msg, Object[] params) { doLog(Level.FINE, msg, params); }
  public void info(String msg) { doLog(Level.INFO, msg, null); }
  public void info(String msg, Object param) { doLog(Level.INFO, msg, toArray(param)); }
  public void warning(String msg) { doLog(Level.WARNING, msg, null); }
  public void warning(String msg, Object param) { doLog(Level.WARNING, msg, toArray(param)); }
  public void warning(String msg, Object[] params) { doLog(Level.WARNING, msg, params); }
  public void warning(Object o) { doLog(Level.WARNING, null, new Object[] { o }); }
  public void severe(String msg) { doLog(Level.SEVERE, msg, null); }
  public void severe(String msg, Object param) { doLog(Level.SEVERE, msg, toArray(param)); }
  public void severe(String msg, Object param1, Object param2) { doLog(Level.SEVERE, msg, new Object[] { param1, param2 }); }
  public void severe(String msg, Object[] params) { doLog(Level.SEVERE, msg, params); }
  public void severe(Object o) { doLog(Level.SEVERE, null, new Object[] { o }); }

  private static Object[] toArray(Object param)
  {
    return (param instanceof Object[]) ? (Object[])param : new Object[] { param };
  }

  private void doLog(Level level, String msg, Object[] params)
  {
    if (!isLoggable(level))
      return;

    Throwable thrown = null;
    if (params != null && params.length > 0 && params[params.length - 1] instanceof Throwable)
    {
      thrown = (Throwable)params[params.length - 1];
      params = Arrays.copyOf(params, params.length - 1);
      if (msg == null)
        msg = thrown.toString();
    }
    publish(level, msg, params, thrown);
  }

  private void publish(Level level, String msg, Object[] params, Throwable thrown)
  {
    if (params != null && params.length > 0)
      msg = (msg == null) ? Arrays.deepToString(params) : msg + " " + Arrays.deepToString(params);
    LogRecord record = new LogRecord(level, String.valueOf(msg));
    record.setThrown(thrown);
    record.setLoggerName(mLogger.getName());
    mLogger.log(record);
  }

  private static class ErrorLevel extends Level
  {
    ErrorLevel()
    {
      super("ERROR", 950);
    }
    private static final long serialVersionUID = 1L;
  }

  private final Logger mLogger;
}
