/*
 * Drives the login screen against StandInServer. A successful login stores the current account,
 * starts UploadService and opens the main screen. The next launch refills the fields, until logout
 * clears them. It also checks the refusals: an unchecked agreement box, a wrong password,
 * differing register passwords, and a reply that is not a JSON object. The static helpers logIn
 * and clickText are shared with RegisterTest, which reuses them on its own flows.
 */
package cn.torraria.jialian.medicalathomeheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.torraria.jialian.medicalathomeheart.activity.IndexActivity;
import cn.torraria.jialian.medicalathomeheart.activity.LoginActivity;
import cn.torraria.jialian.medicalathomeheart.activity.RegisterActivity;
import cn.torraria.jialian.medicalathomeheart.base.BaseApplication;
import cn.torraria.jialian.medicalathomeheart.fragment.AccountFragment;
import cn.torraria.jialian.medicalathomeheart.http.HttpUtils;
import cn.torraria.jialian.medicalathomeheart.http.RequestUtil;
import cn.torraria.jialian.medicalathomeheart.service.UploadService;
import cn.velnebex.core.http.request.BaseRequestMsg;
import stub.server.StandInServer;

/** J2: logging in from the launcher's login screen, and the errors the login and register screens check. */
public class LoginTest extends AppRun {

    /**
     * Fills the account and password fields and sets the agreement box explicitly every time, so
     * an earlier call's state never carries over, then clicks the login button. Results arrive
     * asynchronously, so callers idle or idleUntil afterwards.
     */
    static void logIn(Activity login, String account, String password, boolean agreed) {
        ((EditText) login.findViewById(R.id.edit_login_username)).setText(account);
        ((EditText) login.findViewById(R.id.edit_login_pwd)).setText(password);
        ((CheckBox) login.findViewById(R.id.rb_privacy_agreement)).setChecked(agreed);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** Clicks the view showing this text (the login screen's links have no id). */
    static void clickText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // found.get(0) throws IndexOutOfBoundsException when no view shows the text, failing the
        // test; with several matches the first one found is clicked.
        found.get(0).performClick();
    }

    @Test
    public void loginSavesAccountStartsUploadAndOpensMainScreen() throws Exception {
        StandInServer.addAccount("13900000021", "secret21", "Zhang Wei");
        Activity login = launch();

        logIn(login, "13900000021", "secret21", true);
        // Login finishes the login screen only once the server has answered, so waiting on
        // isFinishing waits for the whole round trip.
        idleUntil(login::isFinishing);

        assertTrue(StandInServer.isLoggedIn("13900000021"));
        assertEquals("Zhang Wei", BaseApplication.getCurrentAccount().getName());
        // getNextStartedService takes the first recorded service start, so UploadService must be
        // the first service the login started.
        assertEquals(UploadService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        Intent main = shadowOf(login).getNextStartedActivity();
        // The login screen only records the intent; building IndexActivity from it is what runs
        // the main screen, so that its state can be checked.
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class, main).setup().get();
        assertFalse(index.isFinishing());

        // A new start from the launcher offers the saved account.
        Activity next = launch();
        assertEquals("13900000021", field(next, R.id.edit_login_username));
        assertEquals("secret21", field(next, R.id.edit_login_pwd));

        // After logging out, the login screen's fields are empty.
        goOnline(AccountTabTest.tab(index, AccountFragment.class));
        index.findViewById(R.id.tab_account).performClick();
        idle();
        index.findViewById(R.id.tv_logout).performClick();
        // Logout asks for confirmation; the positive button confirms it, and the intent it records
        // is used to build a fresh login screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Activity out = Robolectric.buildActivity(LoginActivity.class, shadowOf(index).getNextStartedActivity())
                .setup().get();
        // Both fields must now be empty strings, proving that logout dropped the saved account the
        // relaunch above had offered.
        assertEquals("", field(out, R.id.edit_login_username));
        assertEquals("", field(out, R.id.edit_login_pwd));
    }

    private static String field(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void agreementWrongPasswordAndDifferingPasswordsAreRefused() throws Exception {
        StandInServer.addAccount("13900000022", "secret22", "Wang Fang");
        Activity login = launch();

        // With the agreement unchecked, the login is refused with a toast and the server never
        // sees a login, as isLoggedIn confirms.
        logIn(login, "13900000022", "secret22", false);
        idle();
        assertEquals("登录前请先阅读并同意用户协议", ShadowToast.getTextOfLatestToast());
        assertFalse(StandInServer.isLoggedIn("13900000022"));

        logIn(login, "13900000022", "wrong", true);
        // The login toast is the prefix followed by the server's message, so waiting for the
        // prefix waits for the server's reply and not for the earlier agreement toast.
        idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("登录："));
        assertEquals("登录：wrong account or password", ShadowToast.getTextOfLatestToast());
        assertFalse(StandInServer.isLoggedIn("13900000022"));
        // A failed login leaves the screen open for another try; RegisterTest relies on this when
        // it logs in twice on the same screen.
        assertFalse(login.isFinishing());

        clickText(login, "注册账号");
        Activity reg = Robolectric.buildActivity(RegisterActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        ((EditText) reg.findViewById(R.id.edit_register_phone)).setText("13900000023");
        ((EditText) reg.findViewById(R.id.edit_register_password)).setText("a23");
        ((EditText) reg.findViewById(R.id.edit_register_repassword)).setText("b23");
        ((CheckBox) reg.findViewById(R.id.rb_privacy_agreement)).setChecked(true);
        // The mismatch is caught on the register screen itself: a single idle is enough for the
        // toast, and the screen stays open.
        reg.findViewById(R.id.btn_register).performClick();
        idle();
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        assertFalse(reg.isFinishing());
    }

    @Test
    public void aReplyThatIsNoJsonObjectIsReportedAsAFailure() throws Exception {
        Activity login = launch();
        // The one-element array lets the anonymous listener store its outcome where the idleUntil
        // lambda can read it; null means no callback has run yet.
        String[] result = {null};
        // The login's send path; without p=json the stand-in answers with its HTML page (200).
        HttpUtils.getInstance().request(login, new BaseRequestMsg("index.php?m=user&c=index&a=s_login"),
                new RequestUtil.IRequestListener() {
                    @Override
                    public void success(JSONObject response) { result[0] = "success"; }

                    @Override
                    public void error(String message) { result[0] = "error"; }
                });
        idleUntil(() -> result[0] != null);
        assertEquals("error", result[0]);
        // The latest dialog, shown while the request ran, must be closed again on this error path
        // as well.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
