/*
 * Covers the two screens that the login screen's links open and that need a captcha and an SMS
 * code: registering a new account and resetting a password. captchaAndSms reads the captcha id the
 * screen generated, asks StandInServer for the matching text and code, and types them in, so both
 * flows pass the server's checks. After registering, the account is logged in and the main screen
 * shows a dialog. After a reset, the old password fails and the new one logs in.
 */
package cn.torraria.jialian.medicalathomeheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.torraria.jialian.medicalathomeheart.activity.IndexActivity;
import cn.torraria.jialian.medicalathomeheart.activity.RegisterActivity;
import cn.torraria.jialian.medicalathomeheart.activity.ResetPasswordActivity;
import cn.torraria.jialian.medicalathomeheart.base.BaseApplication;
import stub.server.StandInServer;

/** J3 register and J4 reset password, both opened from the login screen. */
public class RegisterTest extends AppRun {

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The captcha the screen shows (its id is in the image URL), then the SMS code asked for the phone. */
    private static void captchaAndSms(Activity screen, String phone) {
        ImageView image = screen.findViewById(R.id.img_register_captcha);
        // Waits until the image has loaded and the server knows a text for the screen's current
        // id, so the first captcha really exists before it is replaced.
        idleUntil(() -> image.getDrawable() != null && StandInServer.captchaText(captchaId(screen)) != null);
        String first = captchaId(screen);
        // Clicking the image requests a new captcha; the changed id proves the refresh, and only
        // the latest id's text is typed below.
        image.performClick();
        idleUntil(() -> StandInServer.captchaText(captchaId(screen)) != null);
        assertNotEquals(first, captchaId(screen));

        // The reset screen uses the same view ids as the register screen, which is why one helper
        // serves both.
        type(screen, R.id.edit_register_captcha, StandInServer.captchaText(captchaId(screen)));
        type(screen, R.id.edit_register_phone, phone);
        screen.findViewById(R.id.button_register_phone).performClick();
        // The SMS code is read from the server only after the sent toast for this exact phone
        // appears, so the code exists by then.
        idleUntil(() -> ("SMS code sent to " + phone).equals(ShadowToast.getTextOfLatestToast()));
        type(screen, R.id.edit_register_verifycode, StandInServer.smsCode(phone));
    }

    /** The id the screen put in the captcha image's URL (and sends with the SMS request). */
    private static String captchaId(Activity screen) {
        // Reads the private field by reflection; both screens must have a field of this name, or
        // getField fails.
        return ReflectionHelpers.getField(screen, "mCaptchaId");
    }

    @Test
    public void registerLogsInAndShowsPersonalisedServiceDialog() throws Exception {
        Activity login = launch();
        LoginTest.clickText(login, "注册账号");
        Activity reg = Robolectric.buildActivity(RegisterActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();

        captchaAndSms(reg, "13900000031");
        type(reg, R.id.edit_register_name, "Liu Yang");
        type(reg, R.id.edit_register_password, "pw31");
        type(reg, R.id.edit_register_repassword, "pw31");
        ((CheckBox) reg.findViewById(R.id.rb_privacy_agreement)).setChecked(true);
        reg.findViewById(R.id.btn_register).performClick();
        // Registration finishes the screen only after the server has answered, so this waits for
        // the whole round trip, including the login that follows.
        idleUntil(reg::isFinishing);

        assertEquals("Liu Yang", StandInServer.user("13900000031").get("name"));
        assertTrue(StandInServer.isLoggedIn("13900000031"));
        assertEquals("13900000031", BaseApplication.getCurrentAccount().getAccount());
        // The dialog appears only once the main screen is built from the intent that the register
        // screen recorded.
        Robolectric.buildActivity(IndexActivity.class, shadowOf(reg).getNextStartedActivity()).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("是", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void resetPasswordReplacesTheOldOne() throws Exception {
        StandInServer.addAccount("13900000032", "old32", "Chen Jing");
        Activity login = launch();
        LoginTest.clickText(login, "忘记密码");
        Activity reset = Robolectric.buildActivity(ResetPasswordActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();

        captchaAndSms(reset, "13900000032");
        type(reset, R.id.edit_register_password, "new32");
        type(reset, R.id.edit_register_repassword, "new32");
        reset.findViewById(R.id.btn_register).performClick();
        idleUntil(reset::isFinishing);

        // The same login screen is reused: it stayed open behind the reset screen, and the failed
        // attempt keeps it open for the second one.
        LoginTest.logIn(login, "13900000032", "old32", true);
        idleUntil(() -> "登录：wrong account or password".equals(ShadowToast.getTextOfLatestToast()));
        LoginTest.logIn(login, "13900000032", "new32", true);
        idleUntil(login::isFinishing);
        assertNotNull(shadowOf(login).getNextStartedActivity());
        assertTrue(StandInServer.isLoggedIn("13900000032"));
    }
}
