package cn.torraria.jialian.medicalathomeheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import cn.torraria.jialian.medicalathomeheart.activity.IndexActivity;
import cn.torraria.jialian.medicalathomeheart.activity.WebActivity;
import cn.torraria.jialian.medicalathomeheart.activity.my.AccountCenterWebActivity;
import cn.torraria.jialian.medicalathomeheart.base.BaseApplication;
import cn.torraria.jialian.medicalathomeheart.fragment.HealthFragment;
import stub.server.StandInServer;

/** J9: web pages load with the session cookie, back walks their history, leaving one refreshes the account. */
public class WebPageTest extends AppRun {

    /**
     * Only key-down is sent, so the pages must act on KEYCODE_BACK at key-down for the back
     * assertions to hold.
     */
    private static void back(Activity page) {
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void pagesCarrySessionWalkBackAndRefreshAccountOnLeaving() throws Exception {
        // Registered first so that accountTab can log in with these credentials; the phone number
        // also keys updateUser below.
        StandInServer.addAccount("13900000091", "pw91", "Zhou Jie");
        ActivityController<IndexActivity> main = AccountTabTest.accountTab("13900000091", "pw91");

        // A link of the health tab opens WebActivity on that URL, with the session.
        WebView health = AccountTabTest.tab(main.get(), HealthFragment.class).getView().findViewById(R.id.web_view);
        String article = "https://app-server.example/sysex/index.php?m=app&c=article&a=show&id=7";
        // The health tab's client has to start WebActivity for this link rather than load it in
        // place, as the next started activity shows.
        shadowOf(health).getWebViewClient().shouldOverrideUrlLoading(health, article);
        // Robolectric does not launch started activities, so the intent is taken from
        // IndexActivity and used to build WebActivity.
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        assertEquals(article, shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(article).contains("SESSION="));

        // The personal page of the account tab; a link in it stays in it, back walks back, then closes it.
        main.get().findViewById(R.id.tv_personal).performClick();
        ActivityController<AccountCenterWebActivity> personal = Robolectric.buildActivity(
                AccountCenterWebActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        WebView page = personal.get().findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(page);
        String detail = "https://portal.example/sysex/index.php?m=app&c=my&a=detail";
        assertEquals(detail, shadow.getLastLoadedUrl());
        // The personal page is on another host than the article, so this checks that the session
        // cookie was set for that host too.
        assertTrue(CookieManager.getInstance().getCookie(detail).contains("SESSION="));
        shadow.pushEntryToHistory(detail);  // the engine keeps each page it loaded
        String edit = "https://portal.example/sysex/index.php?m=app&c=my&a=edit";
        // Unlike the health tab, this client keeps the link in the same WebView, so the last
        // loaded URL changes and no activity is started.
        shadow.getWebViewClient().shouldOverrideUrlLoading(page, edit);
        assertEquals(edit, shadow.getLastLoadedUrl());
        shadow.pushEntryToHistory(edit);
        // With two history entries the first back returns to the detail page instead of closing.
        back(personal.get());
        assertEquals(detail, page.getOriginalUrl());
        assertFalse(personal.get().isFinishing());
        // Now at the first entry, there is nothing to go back to and the activity finishes.
        back(personal.get());
        assertTrue(personal.get().isFinishing());

        // The profile was changed on the page; leaving it refreshes the account and its tab.
        StandInServer.updateUser("13900000091", "name", "Zhou Jielun");
        StandInServer.updateUser("13900000091", "comment", "new note");
        // Leaving may be handled in pause, stop or destroy; all three run here.
        personal.pause().stop().destroy();
        // The refresh ends later than destroy returns, so the test idles until the application's
        // account has the new name.
        idleUntil(() -> "Zhou Jielun".equals(BaseApplication.getCurrentAccount().getName()));
        assertEquals("Zhou Jielun", ((TextView) main.get().findViewById(R.id.tv_account_name)).getText().toString());
        assertEquals("new note", ((TextView) main.get().findViewById(R.id.tv_note)).getText().toString());
    }
}
