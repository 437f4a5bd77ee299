package kd.bos.dataentity.resource;

/** Stand-in for the host platform's resource texts: there is one language, so the text handed in is the text. */
public class ResManager {
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }
}
