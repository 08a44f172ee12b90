/*
 * Exercises the main screen reached by logging in. Each bottom tab must make exactly its own
 * fragment visible and load the expected page. Links in the measure tab's web view are routed by
 * its WebViewClient to native screens. The tests call shouldOverrideUrlLoading directly instead of
 * loading pages, then follow the intents the activities record, using startNext. Permission
 * prompts, denial, the offline state and an activity result from the blood screen are all driven
 * by hand through Robolectric shadows.
 */
package cn.torraria.jialian.medicalathomeheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.torraria.jialian.medicalathomeheart.activity.IndexActivity;
import cn.torraria.jialian.medicalathomeheart.activity.SearchDeviceBloodActivity;
import cn.torraria.jialian.medicalathomeheart.activity.SearchDeviceECGActivity;
import cn.torraria.jialian.medicalathomeheart.activity.WebActivity;
import cn.torraria.jialian.medicalathomeheart.fragment.AccountFragment;
import cn.torraria.jialian.medicalathomeheart.fragment.HealthFragment;
import cn.torraria.jialian.medicalathomeheart.fragment.HisRecord2Fragment;
import cn.torraria.jialian.medicalathomeheart.fragment.IndexFragment;
import stub.server.StandInServer;

/** J5: the main screen's tabs; J6: the links of the measure tab's home page. */
public class MainScreenTest extends AppRun {

    /**
     * The home page address without its tick parameter; that parameter changes per load, so the
     * tests compare by prefix.
     */
    private static final String HOME = "https://health-portal.example/sysex/index.php?m=app&c=home&a=index";
    /**
     * The blood link as the home page sends it; the record page opened at the end is the same
     * address without type=app.
     */
    private static final String BLOOD_LINK = "https://health-portal.example/sysex/index.php?m=app&c=blood&a=index&type=app";

    @Before
    public void realServices() {
        // The device screens bind their Bluetooth services: let Robolectric create the real ones.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @After
    public void noRealServices() {
        // System properties are JVM-wide, so clearing this one keeps it from reaching test classes
        // that run afterwards in the same JVM.
        System.clearProperty("robolectric.bindRealServices");
    }

    /** Logs a new account in through the login screen and opens the main screen it leads to. */
    private static IndexActivity mainScreen(String account, String name) throws Exception {
        // Each account gets the password "pw" plus its number, so callers pass only the account
        // and the display name.
        StandInServer.addAccount(account, "pw" + account, name);
        loginAs(account, "pw" + account);
        return startNext(IndexActivity.class);
    }

    /**
     * Returns the first fragment of the given type held by the activity's fragment manager, and
     * fails with the type's simple name when there is none.
     */
    private static <T extends Fragment> T fragment(IndexActivity index, Class<T> type) {
        for (Fragment f : index.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName());
    }

    /**
     * Asserts that the given tab's fragment is the only visible one: every fragment's visibility
     * must equal whether it is of that type. It then returns the last URL loaded by that
     * fragment's web view, or null when the fragment has no web view.
     */
    private static String shownPage(IndexActivity index, Class<? extends Fragment> type) {
        for (Fragment f : index.getSupportFragmentManager().getFragments()) {
            assertEquals(f.getClass().getSimpleName(), type.isInstance(f), f.isVisible());
        }
        WebView web = fragment(index, type).getView().findViewById(R.id.web_view);
        return web == null ? null : shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void eachTabShowsItsPage() throws Exception {
        IndexActivity index = mainScreen("13900000501", "Zhao Lei");
        goOnline(fragment(index, IndexFragment.class));

        // The measure tab's first load is the home address followed by &tick= and a value, so only
        // the prefix is fixed.
        assertTrue(shownPage(index, IndexFragment.class).startsWith(HOME + "&tick="));
        index.findViewById(R.id.tab_his_record).performClick();
        idle();
        // The history page carries the sid that the server record holds for this account, so the
        // expected address is built from that record.
        assertEquals("https://app-server.example/sysex/index.php?m=app&c=history&a=user&usersid="
                + StandInServer.user("13900000501").get("sid"), shownPage(index, HisRecord2Fragment.class));
        index.findViewById(R.id.tab_health).performClick();
        idle();
        assertTrue(shownPage(index, HealthFragment.class).contains("m=app&c=article&a=index"));
        index.findViewById(R.id.tab_account).performClick();
        idle();
        // The account tab has no web view; the call is made only for its visibility check, and its
        // null result is ignored.
        shownPage(index, AccountFragment.class);
        assertEquals("Zhao Lei", ((TextView) index.findViewById(R.id.tv_account_name)).getText().toString());
        index.findViewById(R.id.tab_measure).performClick();
        idle();
        assertTrue(shownPage(index, IndexFragment.class).startsWith(HOME));
    }

    @Test
    public void deniedPermissionsAndOfflineRefuseTheSwitch() throws Exception {
        IndexActivity index = mainScreen("13900000502", "Qian Li");
        goOnline(fragment(index, IndexFragment.class));
        WebView web = fragment(index, IndexFragment.class).getView().findViewById(R.id.web_view);
        WebViewClient links = shadowOf(web).getWebViewClient();

        // The permissions explained but declined: a hint how to allow them, no ECG search.
        assertTrue(links.shouldOverrideUrlLoading(web, "app://startSurvey"));
        // The negative button declines the permission explanation; a hint dialog must follow
        // instead of a permission request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Null here means that declining never led to requestPermissions.
        assertNull(shadowOf(index).getLastRequestedPermission());

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network set and the connectivity change broadcast, the app's receiver
        // sees the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // Clearing the earlier started activities lets the final null check show that the offline
        // link opened nothing new.
        shadowOf(app()).clearNextStartedActivities();

        index.findViewById(R.id.tab_account).performClick();
        idle();
        // Offline, the tab switch is refused with a toast, and the measure tab stays the only
        // visible page.
        assertEquals("当前无网络，请连接网络后重试。", ShadowToast.getTextOfLatestToast());
        shownPage(index, IndexFragment.class);

        // The link is still claimed (true), so the web view does not load it either; this toast
        // differs from the tab's one only in its final punctuation.
        assertTrue(links.shouldOverrideUrlLoading(web, "https://health-portal.example/sysex/news.html"));
        assertEquals("当前无网络，请连接网络后重试！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void homeLinksOpenTheirScreens() throws Exception {
        IndexActivity index = mainScreen("13900000503", "Sun Mei");
        goOnline(fragment(index, IndexFragment.class));
        WebView web = fragment(index, IndexFragment.class).getView().findViewById(R.id.web_view);
        WebViewClient links = shadowOf(web).getWebViewClient();

        // Any other link: a web page of its own.
        String news = "https://health-portal.example/sysex/index.php?m=app&c=news&a=show&id=7";
        // Returning true means the app handled the link itself, here by starting WebActivity with
        // the same address.
        assertTrue(links.shouldOverrideUrlLoading(web, news));
        WebActivity page = startNext(WebActivity.class);
        assertEquals(news, shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());

        // The survey: the permissions are explained, asked for and granted, then the ECG search opens.
        assertTrue(links.shouldOverrideUrlLoading(web, "app://startSurvey"));
        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the explanation leads to a permission request, which the shadow records
        // instead of showing.
        explain.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(index).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.BLUETOOTH_SCAN));
        // The shadow only records the request, so both sides are set by hand: grantPermissions
        // makes later permission checks pass, and onRequestPermissionsResult delivers the answer
        // the activity waits for.
        shadowOf(app()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        index.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        idle();
        assertFalse(startNext(SearchDeviceECGActivity.class).isFinishing());

        // The blood link (permissions held now) opens the blood screen; its history button leads
        // back to the blood record page.
        assertTrue(links.shouldOverrideUrlLoading(web, BLOOD_LINK));
        SearchDeviceBloodActivity blood = startNext(SearchDeviceBloodActivity.class);
        blood.findViewById(R.id.blood_his).performClick();
        // The history button finishes the blood screen with a result; receiveResult hands that
        // result to the main screen, which reacts by opening the record page.
        assertTrue(blood.isFinishing());
        shadowOf(index).receiveResult(blood.getIntent(), shadowOf(blood).getResultCode(),
                shadowOf(blood).getResultIntent());
        idle();
        WebActivity record = startNext(WebActivity.class);
        // Example: the record page is the blood link with &type=app dropped.
        assertEquals("https://health-portal.example/sysex/index.php?m=app&c=blood&a=index",
                shadowOf((WebView) record.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
