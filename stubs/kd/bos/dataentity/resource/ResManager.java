// Stand-in for the host platform's ResManager: gives the text as written, untranslated.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String projectName) {
        return text;
    }
}
