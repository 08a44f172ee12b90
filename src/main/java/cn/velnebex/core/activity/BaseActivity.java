/*
 * Abstract base activity that sets pan-style soft input handling, shows the layout a subclass
 * supplies, and lets the subclass rebind its views only when a saved bundle exists. It then starts
 * a permission request with the activity acting as its own callback. Each resume hides any open
 * keyboard, and each focus gain reapplies a fixed system UI visibility value.
 */
package cn.velnebex.core.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import cn.velnebex.core.utils.permission.PermissionHelper;
import cn.velnebex.core.utils.permission.PermissionInterface;

import java.io.Serializable;

public abstract class BaseActivity extends Activity implements Serializable, PermissionInterface {
    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(setLayoutResource());
        // On a first launch the bundle is null, so onBinderView is skipped and runs only when the
        // activity is recreated from saved state.
        if (savedInstanceState != null) {
            onBinderView(savedInstanceState);
        }
        new PermissionHelper(this, this).requestPermissions();
    }

    public abstract void onBinderView(Bundle savedInstanceState);

    public abstract int setLayoutResource();

    @Override // android.app.Activity
    protected void onResume() {
        super.onResume();
        hideKeyboard();
    }

    @Override // android.app.Activity, android.view.Window.Callback
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        NavigationBarStatusBar(hasFocus);
    }

    private void NavigationBarStatusBar(boolean on) {
        if (on) {
            // Runs only on focus gain, so the flags are set again after dialogs or other windows
            // take focus away.
            getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // hideSoftInputFromWindow needs the window token of a focused view, so nothing is done
        // when no view has focus.
        if (imm.isActive() && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
