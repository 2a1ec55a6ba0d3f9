package com.dev.app.aghani.chadia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Context-free network and storage checks. init(Context) must be called before the network checks
 * can answer true.
 */
public final class NetworkUtils
{

    static volatile Context appContext;

    private NetworkUtils()
    {
    }

    public static void init(Context context)
    {
        Context application = context.getApplicationContext();
        appContext = application != null ? application : context;
    }

    // any network connection is up
    public static boolean isNetworkAvailable()
    {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // external storage is mounted read/write
    public static boolean isStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // connected over a network that is not metered
    public static boolean isDownloadAllowed()
    {
        ConnectivityManager manager = getConnectivityManager();
        if (manager == null)
            return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && !manager.isActiveNetworkMetered();
    }

    private static NetworkInfo getActiveNetworkInfo()
    {
        ConnectivityManager manager = getConnectivityManager();
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    private static ConnectivityManager getConnectivityManager()
    {
        Context context = appContext;
        if (context == null)
            return null;
        return (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
