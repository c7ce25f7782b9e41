/*
 * Exercises the start screen WelcomeActivity through its outcomes: signing in to the main screen,
 * going offline, a refused permission, a refused sign-in and an app update. Each test first
 * changes a Robolectric shadow (network, package info, device id) and only then builds the
 * activity, so the change is already in place when onCreate runs. Results are read back from the
 * shadows: toasts, started intents and whether the screen is finishing.
 */
package info.it.dgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.FileProvider;

import info.it.dgo.ui.activity.Main2Activity;
import info.it.dgo.ui.activity.WelcomeActivity;
import info.it.dgo.utils.UpdateManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

public class StartTest extends HostTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherSignsInAndOpensMainScreen() throws Exception {
        openMainScreen();
        // A cached user after reaching the main screen shows that the sign-in was stored.
        assertNotNull(App.ap.cachedUser());
    }

    /** Offline: a toast and the main screen at once. Only onCreate runs, as on a device after finish(). */
    @Test
    public void offlineOpensMainScreenAtOnce() {
        // No active network is how the screen sees being offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).create().get();
        assertEquals("暂无网络，请连接网络", ShadowToast.getTextOfLatestToast());
        assertEquals(Main2Activity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void refusedPermissionClosesTheScreen() {
        // Robolectric's PackageManager grants whatever the package requests: request nothing instead.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = null;
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(welcome).getLastRequestedPermission();
        // The code is fed back as it was asked, so the result reaches the screen's own handler.
        assertEquals(1, asked.requestCode);
        // Robolectric does not answer permission requests itself, so the callback is called
        // directly with a denial.
        welcome.onRequestPermissionsResult(1, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(welcome.isFinishing());
    }

    /** Without a device id the server refuses user/rol; after three tries a toast and the screen closes. */
    @Test
    public void signInRefusedThreeTimesClosesTheScreen() {
        // With no device id, the server's user/rol returns error code 1 on every try.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(null);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitFor(welcome::isFinishing);
        assertEquals("服务器连接出错！清除缓存重试。", ShadowToast.getTextOfLatestToast());
        // Having failed, the screen closes without opening another.
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    /**
     * An older installed version (23; the server's is 24), signed in on an earlier start: skip shows the
     * prompt; accepting downloads the APK, asks for installs from unknown apps and installs on return.
     * FileProvider caches its roots statically, from an earlier test's directories: the test clears it.
     */
    @Test
    public void olderVersionIsUpdated() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 23;
        // Signing in before the screen opens makes this count as an earlier start.
        assertTrue(App.getInst().newNetClient().rol());
        ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity welcome = c.get();
        // The update manager is a private field, read through reflection to wait until its check
        // is done.
        Field f = WelcomeActivity.class.getDeclaredField("updateManager");
        f.setAccessible(true);
        waitFor(((UpdateManager) f.get(welcome))::isReady);
        // Skip is tapped only after the update info is in, so the prompt can appear.
        welcome.findViewById(R.id.btn_go).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        // Installs from unknown apps are not allowed yet, so the screen sends the user to that
        // setting.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(welcome).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming the activity stands for returning from the settings screen, now
        // that installs are allowed.
        c.pause().resume();
        // The install intent is read from the application's shadow.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}
