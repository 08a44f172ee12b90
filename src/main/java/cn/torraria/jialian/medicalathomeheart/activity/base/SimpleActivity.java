/*
 * Base screen with two additions: a permission request that first explains itself through
 * PermissionManager and then routes the system result back to the caller, and a press-Back-twice
 * rule for leaving. The callback is stored between the request and onRequestPermissionsResult, and
 * it is cleared when the matching result arrives.
 */
package cn.torraria.jialian.medicalathomeheart.activity.base;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import cn.velnebex.core.permission.PermissionManager;

/**
 * Plain AppCompat base screen. It sets no layout; subclasses call setContentView themselves.
 * Press-back-twice-to-exit is on unless a subclass calls disableDoubleClickToClose().
 */
public class SimpleActivity extends AppCompatActivity {

    private static final int PERMISSION_REQUEST_CODE = 100;

    /**
     * Time of the press that armed the exit. Starting at 0 makes the first press always arm,
     * because the current time is far more than 3000 ms past it.
     */
    private long mExitTime = 0;
    private boolean mIsDoubleBackToExit = true;

    private PermissionManager permissionManager;
    private PermissionManager.PermissionCallback permissionCallback;

    /**
     * 关闭双击返回键退出
     */
    protected void disableDoubleClickToClose() {
        this.mIsDoubleBackToExit = false;
    }

    /**
     * Explains the request in a dialog, then asks for the permissions. The callback hears the
     * outcome once onRequestPermissionsResult arrives, or at once if the dialog is cancelled.
     */
    public void showPermissionInfoDialog(PermissionManager.PermissionCallback callback, String[] permissions) {
        // The manager is created on the first request and reused for later ones.
        if (permissionManager == null) {
            permissionManager = new PermissionManager(this);
        }
        // A later request replaces the stored callback, so only the newest caller hears the next
        // result.
        this.permissionCallback = callback;
        permissionManager.requestPermissionsWithExplanation("权限申请",
                "连接测量设备需要蓝牙、定位等权限，请在接下来的系统提示中允许。",
                permissions, PERMISSION_REQUEST_CODE, callback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was interrupted; it is neither a grant nor a denial.
        if (permissionManager == null || permissionCallback == null || grantResults.length == 0) {
            return;
        }
        // The callback is copied before the field is cleared so it can still be handed on.
        // Clearing happens only for this screen's own code, so a result with another code leaves
        // the stored callback waiting.
        PermissionManager.PermissionCallback callback = permissionCallback;
        if (requestCode == PERMISSION_REQUEST_CODE) {
            permissionCallback = null;
        }
        permissionManager.handlePermissionResult(requestCode, PERMISSION_REQUEST_CODE, permissions, grantResults, callback);
    }

    /**
     * Same rule as BaseTitleBarActivity: the first press (or one more than 3000 ms after the last)
     * only records the time; a second press within 3000 ms finishes the screen.
     */
    @Override
    public void onBackPressed() {
        if (mIsDoubleBackToExit) {
            // Example: presses at 10000 and 12000 ms differ by 2000, so the second press finishes
            // the screen. Presses at 10000 and 14000 differ by 4000, so the second press only
            // re-arms.
            if (System.currentTimeMillis() - mExitTime > 3 * 1000) {
                mExitTime = System.currentTimeMillis();
                return;
            } else {
                finish();
            }
        }
        // With the rule off, every press goes straight to the default handling. With it on, only
        // the second press reaches this line, after finish().
        super.onBackPressed();
    }
}
