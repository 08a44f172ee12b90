/*
 * Drives the app end to end under Robolectric against the StandInServer. Two accounts log in, the
 * home tab's web page opens the ECG search screen, and the test taps a saved account in that
 * screen's header. It then checks the header's texts and list, the current account in
 * BaseApplication and ConfigFile, the records store, and the memos saved in MemoDao. Another case
 * checks the alarms set for the fetched memos and the notifications they post. A third checks that
 * destroying the search screen leaves the UpdateObservable observer count unchanged.
 */
package cn.torraria.jialian.medicalathomeheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import cn.torraria.jialian.medicalathomeheart.activity.IndexActivity;
import cn.torraria.jialian.medicalathomeheart.activity.SearchDeviceECGActivity;
import cn.torraria.jialian.medicalathomeheart.base.BaseApplication;
import cn.torraria.jialian.medicalathomeheart.bean.HeartRecord;
import cn.torraria.jialian.medicalathomeheart.config.ConfigFile;
import cn.torraria.jialian.medicalathomeheart.db.MemoDao;
import cn.torraria.jialian.medicalathomeheart.http.response.GetMemoResponse;
import cn.torraria.jialian.medicalathomeheart.observer.UpdateObservable;
import stub.server.StandInServer;

/** J18: switching accounts from the ECG search screen's header; J19: the reminders of the fetched memos. */
public class AccountSwitchTest extends AppRun {

    @Before
    public void realServicesAndPermissions() {
        // The ECG search screen binds its Bluetooth service: let Robolectric create the real one.
        System.setProperty("robolectric.bindRealServices", "true");
        // Granted up front so the search screen finds the scan, connect and location permissions
        // already held.
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void noRealServices() {
        // Cleared so that later tests in the same JVM do not bind real services.
        System.clearProperty("robolectric.bindRealServices");
    }

    /** Logs in as first, then as second (both saved now), and opens the ECG search from the home page. */
    private static View searchHeader(String first, String second) throws Exception {
        // Each account is added to the server and logged in through the login screen. Both end up
        // saved, and second is the current account.
        for (String account : new String[] {first, second}) {
            StandInServer.addAccount(account, "pw" + account, "Name " + account);
            loginAs(account, "pw" + account);
        }
        IndexActivity index = startNext(IndexActivity.class);
        // Takes the home page to be the first fragment of the main screen.
        Fragment home = index.getSupportFragmentManager().getFragments().get(0);
        goOnline(home);
        WebView web = home.getView().findViewById(R.id.web_view);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "app://startSurvey");
        SearchDeviceECGActivity search = startNext(SearchDeviceECGActivity.class);
        // The header is the first child of layout_users.
        return ((LinearLayout) search.findViewById(R.id.layout_users)).getChildAt(0);
    }

    /** Taps the saved account in the header's list and waits until the switch has finished. */
    private static void switchTo(View header, String account) {
        // Each entry in the account list is tagged with its account string. If no tag matches,
        // findViewWithTag gives null and this line throws.
        header.findViewById(R.id.view_account_list).findViewWithTag(account).performClick();
        // The switch completes asynchronously, so the test waits until the current account
        // changes.
        idleUntil(() -> account.equals(BaseApplication.getCurrentAccount().getAccount()));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingASavedAccountLogsInAsItAndStoresItsMemos() throws Exception {
        String first = "13900000521", second = "13900000522";
        View header = searchHeader(first, second);
        // Added after both logins and one hour ahead, so only the switch back to first can fetch
        // it.
        StandInServer.addSchedule(first, "吃降压药", System.currentTimeMillis() + 3_600_000);
        View others = header.findViewById(R.id.view_account_list);
        // Before the switch, the header shows the current (second) account and lists only the
        // other saved account, by its name.
        assertEquals(second, text(header, R.id.tv_account_username));
        assertEquals("Name " + first, ((TextView) others.findViewWithTag(first)).getText().toString());
        assertNull(others.findViewWithTag(second));
        HeartRecord kept = new HeartRecord();  // a record of the second account, in the records store
        kept.fileid = "f" + second;
        BaseApplication.DBRecords().addRecord(kept);

        switchTo(header, first);

        // After the switch, the header shows first and the list holds second in its place.
        assertEquals(first, text(header, R.id.tv_account_username));
        assertEquals("Name " + first, text(header, R.id.tv_account_name));
        assertNull(others.findViewWithTag(first));
        assertNotNull(others.findViewWithTag(second));
        assertEquals(first, BaseApplication.getCurrentAccount().getAccount());
        assertEquals(first, ConfigFile.Account);
        assertNull(BaseApplication.DBRecords().getRecord(kept.fileid));  // the store holds the first's records now
        // Memos are stored under the server's sid for first, not under the account number.
        List<GetMemoResponse.ItemsBean> memos = new MemoDao(app())
                .selectAll(String.valueOf(StandInServer.user(first).get("sid")));
        assertEquals(1, memos.size());
        assertEquals("吃降压药", memos.get(0).getRemark());
    }

    @Test
    public void aClosedSearchScreensHeaderTakesNoMoreAccountUpdates() throws Exception {
        StandInServer.addAccount("13900000541", "pw13900000541", "Name 13900000541");
        loginAs("13900000541", "pw13900000541");
        // Counted after login, so only the search screen's own registration could change it.
        int observers = UpdateObservable.getInstance().countObservers();
        // Runs the full lifecycle up to destroy. An equal count means the header removed itself as
        // an observer.
        Robolectric.buildActivity(SearchDeviceECGActivity.class).setup().pause().stop().destroy();
        assertEquals(observers, UpdateObservable.getInstance().countObservers());
    }

    @Test
    public void eachMemoSetsAnAlarmWhoseNotificationShowsItsText() throws Exception {
        String first = "13900000531", second = "13900000532";
        // soon is ten minutes ahead, and later is one day after that.
        long soon = System.currentTimeMillis() + 600_000, later = soon + 86_400_000;
        View header = searchHeader(first, second);
        StandInServer.addSchedule(first, "测量血压", soon);
        StandInServer.addSchedule(first, "复查心电", later);

        switchTo(header, first);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> set = new ArrayList<>(alarms.getScheduledAlarms());
        // Sorted by natural order; the asserts below expect the earlier trigger first.
        set.sort(null);
        assertEquals(2, set.size());
        // The trigger time is rebuilt from two clock readings (now − (now − daytick)): within a second.
        assertEquals(soon, set.get(0).getTriggerAtMs(), 1000);
        assertEquals(later, set.get(1).getTriggerAtMs(), 1000);
        assertEquals(AlarmManager.RTC_WAKEUP, set.get(0).getType());

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 2; i++) {
            alarms.fireAlarm(set.get(i));
            idle();
            // Both memos are read at notification id 0. Each firing replaces the previous
            // notification, so the check must follow each fire.
            Notification shown = shadowOf(nm).getNotification(0);
            String memo = i == 0 ? "测量血压" : "复查心电";
            assertEquals(memo, shown.tickerText.toString());
            // Applies the custom RemoteViews to a scratch parent so its text view can be read.
            assertEquals(memo, text(shown.contentView.apply(app(), new FrameLayout(app())), R.id.text));
        }
    }
}
