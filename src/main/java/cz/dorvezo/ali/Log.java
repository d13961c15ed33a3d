/*
 * Writes error messages to the Android log, tagged with the owner class's simple name.
 */
package cz.dorvezo.ali;

public class Log {
    private final String tag;

    public Log(Class<?> owner) {
        tag = owner.getSimpleName();
    }

    public void error(String message) {
        android.util.Log.e(tag, message);
    }
}
