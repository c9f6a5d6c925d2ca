// Stand-in for the host platform's Log, handing on to slf4j ("{}" placeholders, a trailing throwable).
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String message, Object... args) {
        logger.info(message, args);
    }

    public void warn(String message, Object... args) {
        logger.warn(message, args);
    }

    public void error(String message, Object... args) {
        logger.error(message, args);
    }
}
