// Stand-in for what Android does when another app's package context is created with CONTEXT_INCLUDE_CODE:
// Robolectric gives every package context the test's own class loader, Android a loader over that app's code.
package com.ralvalor.zxl.jarpromote;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowOtherAppContextImpl extends ShadowContextImpl {

    @RealObject
    private Context realContext;

    /**
     * Another installed app's context loads that app's classes from its ApplicationInfo.sourceDir
     * (here a folder of compiled classes) and the framework's, never the caller's, as Android's PathClassLoader does.
     */
    @Implementation
    @Override
    protected ClassLoader getClassLoader() {
        ClassLoader sandbox = super.getClassLoader();
        ApplicationInfo info = realContext.getApplicationInfo();
        if (info.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return sandbox;
        }
        ClassLoader framework = new ClassLoader(sandbox) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("java") || name.startsWith("android.")) {
                    return super.loadClass(name, resolve);
                }
                throw new ClassNotFoundException(name);
            }
        };
        try {
            return new URLClassLoader(new URL[]{new File(info.sourceDir).toURI().toURL()}, framework);
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }
}
