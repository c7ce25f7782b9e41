package info.it.dgo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import backend.BackendServer;
import info.it.dgo.ui.activity.Main2Activity;
import info.it.dgo.ui.view.DuckNewAssistView;
import info.it.dgo.utils.Consts;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The host's part in a run: the stand-in server on 127.0.0.1 with the app pointed at it, the content
 * providers of the manifest, the permissions the app asks for and the device's id.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    protected static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = BackendServer.start(0);
        }
        Consts.RES_HOST = server.base();
        Consts.IMG_HOST = server.base();
    }

    @Before
    public void host() throws Exception {
        server.down = false;
        server.held = false;
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo p : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(android.content.ContentProvider.class))
                    .create(p);
        }
        shadowOf(app).grantPermissions(App.PERMISSIONS_REQUIRED);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("device-" + System.nanoTime());
    }

    /** The app from its launcher: the splash signs in, skip is tapped, and the main screen it starts opens. */
    protected static Main2Activity openMainScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("info.it.dgo");
        Activity welcome = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        welcome.findViewById(R.id.btn_go).performClick();
        waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(Main2Activity.class, next).setup().get();
    }

    /** The user's part before a room opens: the overlay permission, and an app that opens the live links. */
    protected static void roomAppInstalled() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        ComponentName player = new ComponentName("com.example.platform", "com.example.platform.Room");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        links.addDataScheme("snssdk1128");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, links);
    }

    protected static ShadowWindowManagerImpl windowManager() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class));
    }

    /** The floating assistant that AppService put in the window manager. */
    protected static DuckNewAssistView assistView() {
        for (View v : windowManager().getViews()) {
            if (v instanceof DuckNewAssistView) return (DuckNewAssistView) v;
        }
        throw new AssertionError("no assistant in the window manager");
    }

    /** The first TextView under root whose text is s (or contains it, with part). */
    protected static TextView find(View root, String s, boolean part) {
        if (root instanceof TextView) {
            String t = ((TextView) root).getText().toString();
            if (part ? t.contains(s) : t.equals(s)) {
                return (TextView) root;
            }
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView v = find(((ViewGroup) root).getChildAt(i), s, part);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** Whether a thread runs code of cls (one of its workers). */
    protected static boolean workersRun(Class<?> cls) {
        return Thread.getAllStackTraces().values().stream().anyMatch(s -> Arrays.stream(s)
                .anyMatch(e -> e.getClassName().startsWith(cls.getName())));
    }

    /** Runs the main looper until no worker of cls runs, so what they posted has been handled. */
    protected static void waitForWorkers(Class<?> cls) {
        waitFor(() -> !workersRun(cls));
    }

    /** How many requests of the signed-in user to path the stand-in has answered, failed ones too. */
    protected static int answered(String path) {
        return server.answered(App.ap.cachedUser().optString("uid"), path);
    }

    /**
     * Runs the main looper until the stand-in has answered more than {@code asked} requests to path
     * (so the worker that sent the last one has started and had its reply), then until no worker of
     * cls, the class whose thread sends it, runs: what that worker posted has then been handled.
     */
    protected static void waitForReply(String path, int asked, Class<?> cls) {
        waitFor(() -> answered(path) > asked);
        waitForWorkers(cls);
    }

    /** A finger put on v at the first height, moved through the others and lifted at the last: a pull. */
    protected static void drag(View v, int... ys) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100, ys[i], 0));
        }
    }

    /** Runs the main looper until cond holds; fails after ten seconds. */
    protected static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
