/*
 * Checks that MainApplication, as Robolectric creates it, builds the module applications named in
 * the manifest and passes the lifecycle callbacks on to them. Each RecordingModule adds itself to
 * the static modules list when it is constructed, and it logs "ClassName.method" into calls. The
 * tests read those two static lists because the modules are built by the application, not by the
 * test. Before each test, reflection resets CallModuleApplication's stored list and both lists are
 * emptied, and only then is the lazily created application fetched.
 */
package com.ralvalor.zxl.fun.moduleapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Robolectric creates MainApplication from src/test/AndroidManifest.xml, whose meta-data name
 * FirstModule and SecondModule as applications, a class that does not exist, and IgnoredModule as a library.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainApplicationTest {

    /**
     * The lists are static so they survive from the modules' construction inside the application
     * until the test reads them.
     */
    static final List<Application> modules = new ArrayList<>();
    static final List<String> calls = new ArrayList<>();

    /**
     * The subclasses inherit this recording, so getSimpleName makes each log entry name the
     * subclass whose callback ran.
     */
    public static class RecordingModule extends Application {
        public RecordingModule() {
            modules.add(this);
        }

        @Override
        public void onCreate() {
            calls.add(getClass().getSimpleName() + ".onCreate");
        }

        @Override
        public void onTerminate() {
            calls.add(getClass().getSimpleName() + ".onTerminate");
        }

        @Override
        public void onLowMemory() {
            calls.add(getClass().getSimpleName() + ".onLowMemory");
        }
    }

    public static class FirstModule extends RecordingModule {
    }

    public static class SecondModule extends RecordingModule {
    }

    public static class IgnoredModule extends RecordingModule {
    }

    private Application app;

    @Before
    public void startHostApp() throws Exception {
        // Android starts each app in a new process; the sandbox keeps CallModuleApplication's list
        Field instance = CallModuleApplication.class.getDeclaredField("instance");
        // Tests in one sandbox share CallModuleApplication's singleton, so a list left over from
        // an earlier test would add old modules to this run.
        Field list = CallModuleApplication.class.getDeclaredField("applicationList");
        instance.setAccessible(true);
        list.setAccessible(true);
        // instance.get(null) reads the static singleton, and its applicationList is then set to
        // null.
        list.set(instance.get(null), null);
        modules.clear();
        calls.clear();
        // This call must come last: with LazyApplication ON, the application and its modules are
        // created here, after the lists were cleared.
        app = RuntimeEnvironment.getApplication();
    }

    private void assertHandedOn(String method) {
        // Sorting makes the check ignore call order, so a log of Second then First still matches
        // [FirstModule.m, SecondModule.m].
        Collections.sort(calls);
        assertEquals(Arrays.asList("FirstModule." + method, "SecondModule." + method), calls);
    }

    @Test
    public void modulesAreCreatedAndAttachedToTheHostApp() {
        assertEquals(MainApplication.class, app.getClass());
        // Only two modules are expected: the library entry and the class that does not exist
        // produce none.
        assertEquals(2, modules.size());
        for (Application module : modules) {
            assertSame(app, module.getBaseContext());
        }
    }

    @Test
    public void onCreateIsHandedOn() {
        assertHandedOn("onCreate");
    }

    @Test
    public void onTerminateIsHandedOn() {
        // Clearing drops the onCreate entries logged when the application was created, so only the
        // onTerminate entries remain to be checked.
        calls.clear();
        app.onTerminate();
        assertHandedOn("onTerminate");
    }

    @Test
    public void onLowMemoryIsHandedOn() {
        calls.clear();
        app.onLowMemory();
        assertHandedOn("onLowMemory");
    }

    @Test
    public void missingClassIsSkippedAndNullRefused() {
        Set<Class<?>> loaded = new HashSet<>();
        for (Application module : modules) {
            loaded.add(module.getClass());
        }
        assertEquals(new HashSet<>(Arrays.asList(FirstModule.class, SecondModule.class)), loaded);
        // A null application is expected to fail with this exact message.
        NullPointerException e = assertThrows(NullPointerException.class, () -> CallModuleApplication.callOnCreate(null));
        assertEquals("Param app is null!", e.getMessage());
    }
}
