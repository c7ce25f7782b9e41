package info.it.dgo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import backend.BackendServer;
import info.it.dgo.utils.Consts;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo p : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(android.content.ContentProvider.class))
                    .create(p);
        }
        shadowOf(app).grantPermissions(App.PERMISSIONS_REQUIRED);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("device-" + System.nanoTime());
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
