// Stand-in for the host platform's StringUtils, handing on to commons-lang3.
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return org.apache.commons.lang3.StringUtils.isEmpty(value);
    }
}
