/*
 * Tests JarPromote, which gets objects of another installed app's classes through the caller's own
 * interfaces. Setup gives the caller and the other app the same signature and registers the other
 * app with a sourceDir that points at a folder of compiled classes. ShadowOtherAppContextImpl then
 * gives that package's context a class loader over that folder. The tests cover the builder,
 * creation by no-arg constructor, by annotated constructor and by static method, copying a
 * Parcelable argument back to the caller, and each failure case.
 */
package com.ralvalor.zxl.jarpromote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowOtherAppContextImpl.class)
public class JarPromoteTest {

    private static final String OTHER_APP = "com.ralvalor.zxl.otherapp";

    /**
     * No class with this name exists in the other app's folder, so create is expected to throw
     * ClassNotFoundException.
     */
    interface NotInOtherApp {
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void installOtherApp() {
        // The caller gets signature "cafe" to match the other app's, so the signature check passes
        // until errorPaths reinstalls the other app with "beef".
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature("cafe")};
        installOtherApp("cafe");
    }

    private void installOtherApp(String signature) {
        PackageInfo info = new PackageInfo();
        info.signatures = new Signature[]{new Signature(signature)};
        info.packageName = OTHER_APP;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = OTHER_APP;
        // The relative path is resolved against the test's working directory.
        info.applicationInfo.sourceDir = "target/other-app-classes";
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private JarPromote jarPromote(String pkgName) {
        return new JarPromote.Builder().setContext(context).setPkgName(pkgName).build();
    }

    @Test
    public void builderNeedsContextAndPackageName() {
        assertNotNull(jarPromote(OTHER_APP));
        // Each setter is expected to reject these arguments, and build is expected to fail unless
        // both the context and the package name are set.
        assertThrows(NullPointerException.class, () -> new JarPromote.Builder().setPkgName(""));
        assertThrows(NullPointerException.class, () -> new JarPromote.Builder().setContext(null));
        assertThrows(NullPointerException.class, () -> new JarPromote.Builder().setContext(context).build());
        assertThrows(NullPointerException.class, () -> new JarPromote.Builder().setPkgName(OTHER_APP).build());
    }

    @Test
    public void createRunsTheOtherAppsClass() throws Exception {
        Calculator calculator = jarPromote(OTHER_APP).create(Calculator.class);
        assertEquals(7, calculator.add(3, 4));
        // toString is expected to report the caller's interface name, not the other app's class.
        assertTrue(calculator.toString().startsWith(Calculator.class.getName() + "@"));
    }

    @Test
    public void createByConstructorPassesTheArguments() throws Exception {
        // 10 goes to the int constructor named by ForCreateByConstructor, and add(5) returns 5 +
        // 10 = 15.
        assertEquals(15, jarPromote(OTHER_APP).createByConstructor(OffsetCalculator.class, new Object[]{10}).add(5));
    }

    @Test
    public void createByStaticMethodPassesTheArguments() throws Exception {
        // "10" goes to fromText, which parses it to the same offset, so add(5) again gives 15.
        assertEquals(15, jarPromote(OTHER_APP).createByStaticMethod(OffsetCalculator.class, new Object[]{"10"}).add(5));
    }

    @Test
    public void parcelableArgumentIsCopiedBack() throws Exception {
        Box box = new Box();
        box.value = 21;
        jarPromote(OTHER_APP).create(Calculator.class).doubleValue(box);
        // The other app doubles 21 to 42 on its own Box, and the test expects that value written
        // back into the caller's box.
        assertEquals(42, box.value);
        UnreadableBox unreadable = new UnreadableBox();
        // UnreadableBox has no readFromParcel(Parcel), so copying it back is expected to fail with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> jarPromote(OTHER_APP).create(Calculator.class).doubleValue(unreadable));
    }

    @Test
    public void errorPaths() throws Exception {
        JarPromote jarPromote = jarPromote(OTHER_APP);
        // Box is a class, not an interface, and create is expected to refuse it with
        // NullPointerException.
        assertThrows(NullPointerException.class, () -> jarPromote.create(Box.class));
        assertThrows(PackageManager.NameNotFoundException.class,
                () -> jarPromote("com.ralvalor.zxl.absent").create(Calculator.class));
        assertThrows(ClassNotFoundException.class, () -> jarPromote.create(NotInOtherApp.class));
        // Calculator has neither annotation
        assertNull(jarPromote.createByConstructor(Calculator.class, new Object[]{10}));
        assertNull(jarPromote.createByStaticMethod(Calculator.class, new Object[]{"10"}));
        // Division by zero inside the other app's divide is expected to reach the caller as
        // ArithmeticException.
        assertThrows(ArithmeticException.class, () -> jarPromote.create(Calculator.class).divide(1, 0));
        installOtherApp("beef");
        // After the other app is reinstalled with "beef", its signature no longer matches the
        // caller's, so create must throw SecurityException.
        assertThrows(SecurityException.class, () -> jarPromote.create(Calculator.class));
    }
}
