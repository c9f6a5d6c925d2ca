// Stand-in for the host platform's LogFactory, handing on to slf4j.
package kd.bos.logging;

import org.slf4j.LoggerFactory;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(LoggerFactory.getLogger(type));
    }
}
