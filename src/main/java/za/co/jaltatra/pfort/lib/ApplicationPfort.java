/*
 * Holds the application context in the static appContext for code without a Context of its own. On
 * termination it asks a running EphemeralCacheService to clear its cache with the EPH.WIPE action.
 */
package za.co.jaltatra.pfort.lib;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import java.util.concurrent.Executors;

import za.co.jaltatra.pfort.services.EphemeralCacheService;

public class ApplicationPfort extends Application
{
    static
    {
        Executors.newFixedThreadPool(10);
    }
    public static Context appContext;
    public static boolean ready;
    @Override
    public void onTerminate()
    {
        if (EphemeralCacheService.instance != null)
        {
            Intent svcIntent = new Intent(ApplicationPfort.appContext, EphemeralCacheService.class);
            svcIntent.setAction("EPH.WIPE");
            ContextCompat.startForegroundService(appContext, svcIntent);
        }
        super.onTerminate();
    }
    @Override
    public void onCreate()
    {
        // Set before super.onCreate, so appContext is filled as soon as the application is
        // created.
        appContext = getApplicationContext();
        super.onCreate();
    }
}
