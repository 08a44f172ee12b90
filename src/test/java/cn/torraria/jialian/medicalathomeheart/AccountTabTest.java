/*
 * Covers the account tab of the main screen. After login it checks the shown profile, the version
 * line built from the server's published version, and which screen each entry opens. It then logs
 * out and, after logging in again, deletes the account. accountTab is the shared path: log in,
 * build IndexActivity from the intent the login screen started, wait until the account fragment is
 * online, then tap the tab.
 */
package cn.torraria.jialian.medicalathomeheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.torraria.jialian.medicalathomeheart.activity.HeartRateSetting;
import cn.torraria.jialian.medicalathomeheart.activity.IndexActivity;
import cn.torraria.jialian.medicalathomeheart.activity.LoginActivity;
import cn.torraria.jialian.medicalathomeheart.activity.my.AccountAboutWebActivity;
import cn.torraria.jialian.medicalathomeheart.activity.my.AccountBalanceWebActivity;
import cn.torraria.jialian.medicalathomeheart.activity.my.AccountCenterWebActivity;
import cn.torraria.jialian.medicalathomeheart.activity.my.AccountCopyrightWebActivity;
import cn.torraria.jialian.medicalathomeheart.activity.my.AccountSosWebActivity;
import cn.torraria.jialian.medicalathomeheart.db.AccountDao;
import cn.torraria.jialian.medicalathomeheart.fragment.AccountFragment;
import stub.server.StandInServer;

/** J7 the account tab, J8 log out and delete account. */
public class AccountTabTest extends AppRun {

    /** Logs in, opens the main screen the app starts, goes online and taps the account tab. */
    static ActivityController<IndexActivity> accountTab(String account, String password) throws Exception {
        Activity login = loginAs(account, password);
        // Uses the intent the login screen actually started, so IndexActivity gets the same extras
        // as in the app.
        ActivityController<IndexActivity> main = Robolectric.buildActivity(IndexActivity.class,
                shadowOf(login).getNextStartedActivity()).setup();
        // The fragment must already be attached after setup, because tab() throws when no fragment
        // of that type exists.
        goOnline(tab(main.get(), AccountFragment.class));
        main.get().findViewById(R.id.tab_account).performClick();
        idle();
        return main;
    }

    static Fragment tab(IndexActivity main, Class<? extends Fragment> type) {
        // findFirst().get() throws NoSuchElementException when no attached fragment has that type.
        return main.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String opens(Activity a, int id) {
        a.findViewById(id).performClick();
        // Pops the next started intent, so each call must directly follow its own click.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void accountTabShowsUserAndVersionAndOpensPages() throws Exception {
        StandInServer.addAccount("13900000071", "pw71", "Zhao Min");
        // The server's comment field is what tv_note shows.
        StandInServer.updateUser("13900000071", "comment", "checks every morning");
        StandInServer.publishVersion("android", "1.2.0");
        Activity main = accountTab("13900000071", "pw71").get();

        assertTrue(main.findViewById(R.id.tv_account_name).isShown());
        assertEquals("Zhao Min", text(main, R.id.tv_account_name));
        assertEquals("checks every morning", text(main, R.id.tv_note));
        // The latest version arrives over the network, so the test waits for it before comparing
        // the full line.
        idleUntil(() -> text(main, R.id.tv_setting_version).contains("1.2.0"));
        assertEquals("当前版本：1.0.0 最新版本：1.2.0 点击下载", text(main, R.id.tv_setting_version));

        assertEquals(AccountCenterWebActivity.class.getName(), opens(main, R.id.tv_personal));
        assertEquals(AccountBalanceWebActivity.class.getName(), opens(main, R.id.tv_balance));
        assertEquals(AccountSosWebActivity.class.getName(), opens(main, R.id.tv_sos));
        assertEquals(AccountCopyrightWebActivity.class.getName(), opens(main, R.id.tv_setting_copyright));
        assertEquals(AccountAboutWebActivity.class.getName(), opens(main, R.id.tv_setting_about));
        assertEquals(HeartRateSetting.class.getName(), opens(main, R.id.tv_rate_signal_setting));
    }

    @Test
    public void logOutThenDeleteAccount() throws Exception {
        StandInServer.addAccount("13900000081", "pw81", "Sun Li");
        ActivityController<IndexActivity> main = accountTab("13900000081", "pw81");
        main.pause().resume();  // the user leaves and comes back: the account's records file is written
        File records = new File(DATA_DIR, "files/heart/records_13900000081.json");
        assertTrue(records.exists());

        main.get().findViewById(R.id.tv_logout).performClick();
        // Logout acts only after the dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Logging out removes the account's records file, finishes the main screen and opens the
        // login screen.
        assertFalse(records.exists());
        assertTrue(main.get().isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

        // Logging out kept the account on the server, so the same login works again.
        main = accountTab("13900000081", "pw81");
        main.get().findViewById(R.id.tv_logoff).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting the account waits on the server, so the test waits until the screen finishes.
        idleUntil(main.get()::isFinishing);
        // The account is gone both from the server and from the local AccountDao.
        assertNull(StandInServer.user("13900000081"));
        assertNull(new AccountDao(app()).select("13900000081"));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
