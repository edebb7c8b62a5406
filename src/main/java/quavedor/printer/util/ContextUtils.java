package quavedor.printer.util;

import android.content.Context;

/**
 * Keeps the application context for helpers that have none of their own. UserApplication
 * initializes it.
 */
public class ContextUtils {
    private static Context appContext;

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    public static int dpToPixel(int dp) {
        return Math.round(dp * appContext.getResources().getDisplayMetrics().density);
    }
}
