package cn.torraria.jialian.medicalathomeheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import cn.torraria.jialian.medicalathomeheart.activity.CodeAddressActivity;
import cn.torraria.jialian.medicalathomeheart.activity.SearchDeviceECGActivity;
import stub.device.EcgPatch;
import stub.server.StandInServer;

/** J15: on the ECG search screen a test account binds a device code to the connected patch's address on the server. */
@Config(shadows = {GatedSystemClock.class, DrawnSurfaceView.class},  // as EcgSurveyTest: the same sandbox
        instrumentedPackages = {"cn.torraria.jialian.medicalathomeheart", "cn.velnebex.core"})
public class DeviceCodeTest extends AppRun {

    private static final String PATCH = "C0:11:22:33:44:55";
    // Field initializers run each time JUnit creates the test instance, before the test method, so
    // EcgSurveyTest.switchOn's sandbox setup comes first in every test.
    private final EcgPatch patch = EcgSurveyTest.switchOn(PATCH);  // before the test

    @After
    public void patchOff() {
        EcgSurveyTest.switchOff(patch);
    }

    private static String text(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void codeIsSavedFetchedAndDeleted() throws Exception {
        SearchDeviceECGActivity search = EcgSurveyTest.openSearch("test151", "Tester");
        // The survey button is enabled only after the patch connects; runUntil steps up to 10 s of
        // fake time and fails otherwise.
        EcgSurveyTest.runUntil(() -> search.findViewById(R.id.btn_survey).isEnabled(), 10_000);  // connected
        View codeButton = search.findViewById(R.id.btn_code_address);
        assertEquals(View.VISIBLE, codeButton.getVisibility());

        codeButton.performClick();
        Activity screen = EcgSurveyTest.next(search, CodeAddressActivity.class);
        assertEquals(PATCH, text(screen, R.id.edit_address));  // the "address" extra the search screen put
        // On opening, the screen asks the server for the code; the first toast reports that none
        // is bound.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);  // nothing bound yet: the server says so
        assertEquals("no device code for " + PATCH, ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.edit_code)).setText("JL-0042");
        screen.findViewById(R.id.btn_save).performClick();
        // Polled because the save completes asynchronously; the toast starts with the saved code.
        idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("device code JL-0042 saved"));
        assertEquals("JL-0042", StandInServer.deviceCode(PATCH));

        // With the static value cleared, the reopened screen can only fill the code field from the
        // server's reply, which idleUntil waits for.
        CodeAddressActivity.m_code = "";  // as in a new process: only the server knows the code
        codeButton.performClick();
        Activity again = EcgSurveyTest.next(search, CodeAddressActivity.class);
        idleUntil(() -> "JL-0042".equals(text(again, R.id.edit_code)));

        again.findViewById(R.id.btn_del).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast().endsWith("deleted"));
        assertNull(StandInServer.deviceCode(PATCH));
        search.findViewById(R.id.img_back).performClick();  // the user leaves: the survey thread ends
    }
}
