/*
 * Base activity that places each subclass screen inside a shared title-bar layout with back,
 * title, menu icon and right-hand text, keeping the screen on and locked to portrait. onCreate
 * finds the bar views, then calls setupContentView, initController and setControllerListener in
 * that order; subclasses add their layout through appendContentView. onResume rebinds back to
 * finish and the menu icon to the stored right-button listener, and onBackPressed can require a
 * second press.
 */
package cn.torraria.jialian.medicalathomeheart.activity.base;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.torraria.jialian.medicalathomeheart.R;

/**
 * 公用的顶部悬浮标题栏
 */
public abstract class BaseTitleBarActivity extends AppCompatActivity {
    private FrameLayout mContent;
    protected TextView mTvTitle;
    protected TextView mTvRightText;
    private ImageView mImgBtnBack;
    private ImageView mImgBtnMenu;

    /**
     * Time of the last recorded back press; starting at 0 makes the first press only record the
     * time.
     */
    private long         mExitTime           = 0;
    private boolean      mIsDoubleBackToExit = false;
    private View.OnClickListener onRightButtonClickListener;
    protected abstract void setupContentView();
    protected abstract void initController();
    protected abstract void setControllerListener();

    /**
     * Must run from setupContentView or later, since mContent is set in onCreate. showBack
     * false hides back, showMenu false hides the menu, and doubleBackToExit enables
     * press-back-twice-to-exit.
     */
    protected View appendContentView(int layout, boolean showBack, String title, boolean doubleBackToExit, boolean showMenu) {
        View view = LayoutInflater.from(this).inflate(layout, null);
        this.mIsDoubleBackToExit = doubleBackToExit;
        mContent.addView(view);
        setTitle(title);
        // Buttons are only hidden here and never shown again, so a later call cannot restore them.
        if (!showBack) {
            mImgBtnBack.setVisibility(View.GONE);
        }
        if (!showMenu) {
            mImgBtnMenu.setVisibility(View.GONE);
        }
        return view;
    }

    protected View appendContentView(int layout, String title, boolean showBack, View.OnClickListener listener) {
        this.onRightButtonClickListener = listener;
        // showBack is passed on, and the menu is always shown.
        return appendContentView(layout, showBack, title, false, true);
    }

    protected View appendContentView(int layout, String title, boolean doubleBackToExit, boolean showMenu) {
        // The back button is always shown here.
        return appendContentView(layout, true, title, doubleBackToExit, showMenu);
    }

    /**
     * 设置标题
     */
    protected void setTitle(String title) {
        this.mTvTitle.setText(title);
    }
    protected void setRightText(String title) {
        this.mTvRightText.setText(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.layout_base_title_activity);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
       mContent = findViewById(R.id.base_title_activity_content);
        mImgBtnBack = findViewById(R.id.btn_common_title_back);
        mTvTitle = findViewById(R.id.tv_common_title_name);
        mImgBtnMenu = findViewById(R.id.btn_common_title_menu);
        mTvRightText = findViewById(R.id.tv_common_right_view);

        // The three hooks run after the bar views are found, so each can use the title bar and
        // mContent.
        setupContentView();
        initController();
        setControllerListener();
    }

    public void setOnRightButtonClickListener(View.OnClickListener onRightButtonClickListener) {
        this.onRightButtonClickListener = onRightButtonClickListener;
    }

    /**
     * Replaces the menu icon with the text view; this listener is set directly rather than in
     * onResume.
     */
    public void showRightTextView(View.OnClickListener listener) {
        mImgBtnMenu.setVisibility(View.GONE);
        mTvRightText.setVisibility(View.VISIBLE);
        mTvRightText.setOnClickListener(listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reassigned on every resume, so a listener set through setOnRightButtonClickListener
        // applies from the next onResume; without one the icon gets a no-op handler.
        mImgBtnBack.setOnClickListener(v -> finish());
        if (onRightButtonClickListener != null) {
            mImgBtnMenu.setOnClickListener(onRightButtonClickListener);
        } else {
            mImgBtnMenu.setOnClickListener(v -> {});
        }
    }

    @Override
    public void onBackPressed() {
        // Example: with double-back on, a press 5 s after the last records the time and returns; a
        // press within 3 s calls finish and then the default back handling.
        if (mIsDoubleBackToExit) {
            if (System.currentTimeMillis() - mExitTime > 3 * 1000) {
                mExitTime = System.currentTimeMillis();
                return;
            } else {
                finish();
            }
        }
        super.onBackPressed();
    }

}
