package fr.garbelia.logger;

/**
 * Named logger handing on to java.util.logging: debug is FINE, info INFO, warn WARNING and error
 * SEVERE.
 */
public class Logger {

    private final java.util.logging.Logger log;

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

    public void debug(Object _message) {
        log.log(java.util.logging.Level.FINE, String.valueOf(_message));
    }

    public void debug(Object _message, Throwable _throwable) {
        log.log(java.util.logging.Level.FINE, String.valueOf(_message), _throwable);
    }

    public void info(Object _message) {
        log.log(java.util.logging.Level.INFO, String.valueOf(_message));
    }

    public void info(Object _message, Throwable _throwable) {
        log.log(java.util.logging.Level.INFO, String.valueOf(_message), _throwable);
    }

    public void warn(Object _message) {
        log.log(java.util.logging.Level.WARNING, String.valueOf(_message));
    }

    public void warn(Object _message, Throwable _throwable) {
        log.log(java.util.logging.Level.WARNING, String.valueOf(_message), _throwable);
    }

    public void error(Object _message) {
        log.log(java.util.logging.Level.SEVERE, String.valueOf(_message));
    }

    public void error(Object _message, Throwable _throwable) {
        log.log(java.util.logging.Level.SEVERE, String.valueOf(_message), _throwable);
    }
}
