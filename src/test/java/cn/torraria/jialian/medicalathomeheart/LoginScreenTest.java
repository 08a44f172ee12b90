/*
 * Checks the first start from the launcher: the activity shown is the login screen, the app's data
 * directories and record database exist, and a privacy dialog appears. Agreeing dismisses the
 * dialog and is remembered, so a second launch shows none. Rejecting finishes the login screen.
 * Both tests rely on the inherited launch and goOnline helpers and on Robolectric's record of the
 * latest alert dialog.
 */
package cn.torraria.jialian.medicalathomeheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.torraria.jialian.medicalathomeheart.activity.LoginActivity;
import cn.torraria.jialian.medicalathomeheart.base.BaseApplication;

/** J1: the start from the launcher, and the first-run privacy dialog. */
public class LoginScreenTest extends AppRun {

    @Test
    public void startShowsLoginAndRemembersAgreement() throws Exception {
        Activity login = launch();

        assertTrue(login instanceof LoginActivity);
        assertTrue(new File(DATA_DIR, "files/heart").isDirectory());
        assertTrue(new File(DATA_DIR, "download").isDirectory());
        assertNotNull(BaseApplication.DBRecords());
        assertNotNull(login.findViewById(R.id.edit_login_username));
        assertNotNull(login.findViewById(R.id.btn_login));
        goOnline();

        // getLatestAlertDialog returns whichever alert dialog was created last, so no other dialog
        // may be shown between the launch and this line.
        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(privacy.isShowing());
        privacy.findViewById(R.id.agree).performClick();
        assertFalse(privacy.isShowing());

        // Clearing Robolectric's dialog record is what lets the null check below prove that the
        // second launch opened no privacy dialog; without the reset, the old dismissed dialog
        // would still be returned.
        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rejectingPrivacyClosesTheApp() throws Exception {
        Activity login = launch();

        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.reject).performClick();
        // The reject click takes effect only after the main looper runs its queued tasks, so
        // isFinishing is checked after idling.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(login.isFinishing());
    }
}
