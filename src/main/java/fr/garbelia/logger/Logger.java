package fr.garbelia.logger;

/**
 * Named logger handing on to java.util.logging: debug is FINE, info INFO, warn WARNING and error
 * SEVERE.
 */
public class Logger {

    private final java.util.logging.Logger log;

    /**
     * Loggers of the same name share one java.util.logging logger, so levels and handlers set on
     * it apply to every wrapper of that name.
     */
    protected Logger(String _name) {
        this.log = java.util.logging.Logger.getLogger(_name);
    }

    public static Logger getLogger(String _name) {
        return new Logger(_name);
    }

    @SuppressWarnings("rawtypes")
    public static Logger getLogger(Class _class) {
        return getLogger(_class.getName());
    }

    /**
     * @return the named logger this one hands on to
     */
    public java.util.logging.Logger log() {
        return log;
    }

    /**
     * FINE is below the default INFO level, so debug output is dropped unless the level is
     * lowered.
     */
    public void debug(Object _message) {
        write(java.util.logging.Level.FINE, _message, null);
    }

    public void debug(Object _message, Throwable _throwable) {
        write(java.util.logging.Level.FINE, _message, _throwable);
    }

    public void info(Object _message) {
        write(java.util.logging.Level.INFO, _message, null);
    }

    public void info(Object _message, Throwable _throwable) {
        write(java.util.logging.Level.INFO, _message, _throwable);
    }

    public void warn(Object _message) {
        write(java.util.logging.Level.WARNING, _message, null);
    }

    public void warn(Object _message, Throwable _throwable) {
        write(java.util.logging.Level.WARNING, _message, _throwable);
    }

    public void error(Object _message) {
        write(java.util.logging.Level.SEVERE, _message, null);
    }

    public void error(Object _message, Throwable _throwable) {
        write(java.util.logging.Level.SEVERE, _message, _throwable);
    }

    /**
     * Records the message under this logger's name, so the output names the class that logs.
     */
    private void write(java.util.logging.Level _level, Object _message, Throwable _throwable) {
        // The source method is left null; a null message is written as "null" and the throwable
        // may be null.
        log.logp(_level, log.getName(), null, String.valueOf(_message), _throwable);
    }
}
