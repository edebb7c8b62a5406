/*
 * The Application subclass sets up crash reporting, then passes the application context to
 * ContextUtils when the app process starts.
 */
package quavedor.printer.util;

import android.app.Application;

import com.tencent.bugly.crashreport.CrashReport;

public class UserApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        ContextUtils.initialize(getApplicationContext());
    }

}
