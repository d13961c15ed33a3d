package cz.dorvezo.ali;

import android.content.Context;
import android.os.Handler;

import androidx.core.content.ContextCompat;

public final class AndroidUtil {
    /** The application context and a main-thread handler, both set when the application starts. */
    public static Context context;
    public static Handler handler;

    public static void init(Context applicationContext) {
        context = applicationContext;
        handler = new Handler(applicationContext.getMainLooper());
    }

    public static int color(int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}
