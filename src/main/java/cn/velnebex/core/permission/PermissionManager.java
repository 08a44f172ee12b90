/*
 * Requests Android runtime permissions behind an explanation dialog and reports the outcome
 * through PermissionCallback. When the user confirms, the system request starts. The activity then
 * forwards its result to handlePermissionResult with the same request code, and that method fires
 * exactly one callback.
 */
package cn.velnebex.core.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

public class PermissionManager {
    private final Activity activity;

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    public void requestPermissionsWithExplanation(String title, String message, String[] permissions, int requestCode, PermissionCallback callback) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("允许", (dialog, which) -> {
                    // The answer arrives later, in the activity's onRequestPermissionsResult, not
                    // here.
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                })
                .setNegativeButton("取消", (dialog, which) -> {
                    // Declining the explanation reports denial without ever asking the system.
                    callback.onPermissionsDenied();
                })
                .setCancelable(false)
                .show();
    }

    public void handlePermissionResult(int requestCode, int expectedRequestCode, String[] permissions, int[] grantResults, PermissionCallback callback) {
        // Results for other request codes are ignored, and no callback fires for them.
        if (requestCode == expectedRequestCode) {
            boolean allPermissionsGranted = true;
            // Every entry is checked so that each refused permission gets logged; an empty
            // grantResults array leaves the flag true and is treated as granted.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    Log.i("PermissionManager", "PERMISSION_GRANTED: " + permissions[i]);
                }
            }
            // A single refusal is enough to report denial for the whole group.
            if (allPermissionsGranted) {
                callback.onAllPermissionsGranted();
            } else {
                callback.onPermissionsDenied();
            }
        }
    }

    public interface PermissionCallback {
        void onAllPermissionsGranted();

        void onPermissionsDenied();
    }
}
