/*
 * Base class for the app's Robolectric tests. It starts the StandInServer once per class and
 * installs MujiApplication's cookie manager as the JVM default before each test. After each test
 * it empties that cookie store and deletes the app's files and download directories. Its helpers
 * launch the manifest's launcher, log in, broadcast connectivity, build the next started screen of
 * a given class, and pump the main looper until a condition holds. Every network-bound step relies
 * on that looper pumping.
 */
package cn.torraria.jialian.medicalathomeheart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.net.CookieHandler;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import cn.torraria.jialian.medicalathomeheart.base.BaseApplication;
import cn.velnebex.core.application.MujiApplication;
import stub.server.StandInServer;

/**
 * What the app's tests share: the server stand-in, the launcher taken from the manifest, waiting on
 * the main looper, and a clean data directory after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

    /**
     * The app's data directory in Robolectric's file system; the clean-up paths and the records
     * file path are built from it.
     */
    protected static final String DATA_DIR = "/data/data/cn.torraria.jialian.medicalathomeheart";

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    /** Volley uses the JVM-wide cookie handler, which MujiApplication sets only once per sandbox (per @Config). */
    @Before
    public void ownCookies() {
        CookieHandler.setDefault(MujiApplication.getCookieManager());
    }

    @After
    public void clearData() {
        // As in a new process: the java.net cookie store that Volley's connections fill is a static
        // of MujiApplication and would carry one test's session into the next.
        MujiApplication.getCookieManager().getCookieStore().removeAll();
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
        // setup() takes the activity through create, start and resume; idle then runs the tasks
        // those steps posted.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        idle();
        return activity;
    }

    /** Logs in on the login screen (agreement ticked) and waits until the app leaves it. */
    protected static Activity loginAs(String account, String password) throws ClassNotFoundException {
        // Assumes the launcher is the login screen, since its fields are looked up by id.
        Activity login = launch();
        ((EditText) login.findViewById(R.id.edit_login_username)).setText(account);
        ((EditText) login.findViewById(R.id.edit_login_pwd)).setText(password);
        ((CheckBox) login.findViewById(R.id.rb_privacy_agreement)).setChecked(true);
        login.findViewById(R.id.btn_login).performClick();
        idleUntil(login::isFinishing);
        return login;
    }

    /** The connectivity broadcast: the app probes the network and becomes online. */
    protected static void goOnline() {
        // The app's receiver probes the network, and the probe's answer arrives on the main
        // looper.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> BaseApplication.isConnect);
    }

    /** goOnline, then waits for this tab of the main screen too: each tab probes the network itself. */
    protected static void goOnline(Fragment tab) {
        goOnline();
        // Reads the fragment's private isConnect field by reflection. Renaming that field breaks
        // this helper only at run time.
        idleUntil(() -> ReflectionHelpers.<Boolean>getField(tab, "isConnect"));
    }

    /** Builds the screen of this class that the app last asked for, as the system would (other intents skipped). */
    protected static <T extends Activity> T startNext(Class<T> screen) {
        // Each intent popped while searching is consumed, including intents for other screens,
        // which are then lost.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                T activity = Robolectric.buildActivity(screen, intent).setup().get();
                idle();
                return activity;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " was not started");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (network answers arrive on it). */
    protected static void idleUntil(BooleanSupplier condition) {
        // Counted in real sleeps: the clock may be Robolectric's, which stands still here.
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            // 2000 tries with 10 ms sleeps come to about 20 seconds, plus the time spent idling.
            if (tries > 2000) {
                throw new AssertionError("timed out waiting");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // An interrupt ends the wait without failing, even if the condition is still
                // false.
                return;
            }
        }
        // One more pass runs the tasks posted by the step that made the condition true.
        idle();
    }

    private static void delete(File file) {
        // listFiles gives null for a plain or missing file, so the recursion stops there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Children are removed first because a non-empty directory cannot be deleted.
        file.delete();
    }
}
