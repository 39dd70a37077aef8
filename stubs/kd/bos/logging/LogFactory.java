/* Stand-in for the host platform's log factory: warnings and errors go to standard error, the rest is dropped. */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return new Log() {
            public void info(String message, Object... args) {
            }

            public void warn(String message, Object... args) {
                System.err.println("WARN " + clazz.getSimpleName() + ": " + message);
            }

            public void error(String message, Object... args) {
                System.err.println("ERROR " + clazz.getSimpleName() + ": " + message);
            }

            public void error(String message, Throwable t) {
                System.err.println("ERROR " + clazz.getSimpleName() + ": " + message + " " + t);
            }
        };
    }
}
