/*
 * Finds module Application classes listed in the host package's meta-data, creates and attaches
 * them to the host once, and forwards the host's lifecycle callbacks to each of them. One static
 * instance holds the cached list, so whichever static call comes first builds it and later calls
 * reuse it. A failure in one module is printed and skipped so the others still run.
 */
package com.ralvalor.zxl.fun.moduleapplication;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

public class CallModuleApplication {

    private static CallModuleApplication instance = new CallModuleApplication();

    private CallModuleApplication() {
    }

    /**
     * Null until the first call to getApplicationList; after that it stays the same list for the
     * life of the process, even if it is empty.
     */
    private ArrayList<Application> applicationList = null;

    /**
     * Only builds and attaches the module list; no module callback is invoked here.
     */
    public static void callAttachBaseContext(Application application) {
        instance.getApplicationList(application);
    }

    /**
     * Modules get onCreate in list order; an exception from one is printed and the loop goes on.
     */
    public static void callOnCreate(Application application) {
        ArrayList<Application> applicationArrayList = instance.getApplicationList(application);
        for (Application ap : applicationArrayList) {
            try {
                ap.onCreate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void callOnTerminate(Application application) {
        ArrayList<Application> applicationArrayList = instance.getApplicationList(application);
        for (Application ap : applicationArrayList) {
            try {
                ap.onTerminate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void callOnLowMemory(Application application) {
        ArrayList<Application> applicationArrayList = instance.getApplicationList(application);
        for (Application ap : applicationArrayList) {
            try {
                ap.onLowMemory();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Throws NullPointerException for a null host, then returns the cached list or builds it from
     * meta-data.
     */
    private ArrayList<Application> getApplicationList(Application application) {
        if (application == null) {
            throw new NullPointerException("Param app is null!");
        }
        if (!(application instanceof Application)) {
            throw new IllegalArgumentException("Param app is not Application!");
        }
        if (applicationList != null) {
            return applicationList;
        }

        // Assigned before discovery, so a NameNotFoundException still leaves an empty cached list
        // and discovery is never retried.
        applicationList = new ArrayList<>();
        PackageManager pManager = application.getPackageManager();
        try {
            PackageInfo packageInfo = pManager.getPackageInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            Bundle metaData = appInfo.metaData;
            if (metaData != null) {
                Set<String> keySet = metaData.keySet();
                // Meta-data entries whose value is "application" name module Application classes
                for (String key : keySet) {
                    // getString returns null for values that are not strings, so those entries
                    // fail the equals check and are ignored.
                    String type = metaData.getString(key);
                    if ("application".equals(type)) {
                        try {
                            // The key must be a fully qualified class name this class's loader can
                            // reach; for example, key com.example.FeatureApp with value
                            // application adds one entry.
                            Class<?> cls = getClass().getClassLoader().loadClass(key);
                            // Needs a no-arg constructor; a class that is not an Application fails
                            // the cast and is skipped.
                            Application ap = (Application) cls.newInstance();
                            applicationList.add(ap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Bind each module Application to the host context via the hidden Application.attach(Context)
        for (Application ap : applicationList) {
            try {
                Method attach = Application.class.getDeclaredMethod("attach", Context.class);
                attach.setAccessible(true);
                // The host Application itself is the context passed; if attach fails, the module
                // stays in the list anyway.
                attach.invoke(ap, application);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return applicationList;
    }
}
