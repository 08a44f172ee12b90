package cn.torraria.jialian.medicalathomeheart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.torraria.jialian.medicalathomeheart.base.BaseApplication;
import stub.server.StandInServer;

/**
 * What the app's tests share: the server stand-in, the launcher taken from the manifest, waiting on
 * the main looper, and a clean data directory after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

    protected static final String DATA_DIR = "/data/data/cn.torraria.jialian.medicalathomeheart";

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @After
    public void clearData() {
        delete(new File(DATA_DIR, "files"));
        delete(new File(DATA_DIR, "download"));
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the MAIN/LAUNCHER activity of the manifest, as the home screen does. */
    protected static Activity launch() throws ClassNotFoundException {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        idle();
        return activity;
    }

    /** The connectivity broadcast: the app probes the network and becomes online. */
    protected static void goOnline() {
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> BaseApplication.isConnect);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (network answers arrive on it). */
    protected static void idleUntil(BooleanSupplier condition) {
        // Counted in real sleeps: the clock may be Robolectric's, which stands still here.
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            if (tries > 2000) {
                throw new AssertionError("timed out waiting");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        idle();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
