package cn.torraria.jialian.medicalathomeheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import cn.torraria.jialian.medicalathomeheart.activity.CodeAddressActivity;
import stub.server.StandInServer;

/** J15: the device code bound to the patch's Bluetooth address, fetched, saved and deleted on the server. */
public class DeviceCodeTest extends AppRun {

    private static final String PATCH = "C0:11:22:33:44:55";

    /** Opened as SearchDeviceECGActivity opens it (btn_code_address), with the connected patch's address. */
    private static Activity open() {
        Intent intent = new Intent(app(), CodeAddressActivity.class).putExtra("address", PATCH);
        return Robolectric.buildActivity(CodeAddressActivity.class, intent).setup().get();
    }

    private static String code(Activity screen) {
        return ((EditText) screen.findViewById(R.id.edit_code)).getText().toString();
    }

    @Test
    public void codeIsSavedFetchedAndDeleted() throws Exception {
        StandInServer.addAccount("test151", "pw151", "Tester");
        loginAs("test151", "pw151");

        Activity screen = open();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);  // nothing bound yet: the server says so
        assertEquals("no device code for " + PATCH, ShadowToast.getTextOfLatestToast());
        assertEquals(PATCH, ((EditText) screen.findViewById(R.id.edit_address)).getText().toString());
        ((EditText) screen.findViewById(R.id.edit_code)).setText("JL-0042");
        screen.findViewById(R.id.btn_save).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("device code JL-0042 saved"));
        assertEquals("JL-0042", StandInServer.deviceCode(PATCH));

        CodeAddressActivity.m_code = "";  // as in a new process: only the server knows the code
        Activity again = open();
        idleUntil(() -> "JL-0042".equals(code(again)));

        again.findViewById(R.id.btn_del).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast().endsWith("deleted"));
        assertNull(StandInServer.deviceCode(PATCH));
    }
}
