/*
 * Header view that shows the current account's head image, level and name. It reads the account
 * from BaseApplication when its children are bound, and again whenever the shared UpdateObservable
 * notifies it. Registration follows the window: the observer is added on attach and removed on
 * detach.
 */
package cn.torraria.jialian.medicalathomeheart.view.assembly.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.velnebex.core.view.base.BaseRelativeLayout;
import cn.torraria.jialian.medicalathomeheart.R;
import cn.torraria.jialian.medicalathomeheart.base.BaseApplication;
import cn.torraria.jialian.medicalathomeheart.http.response.LoginResponse;
import cn.torraria.jialian.medicalathomeheart.observer.UpdateObservable;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Observable;
import java.util.Observer;

public class HistoryAccountInfoView extends BaseRelativeLayout implements Observer {

    private CircleImageView imgAccountHead;
    private TextView tvAccountLevel, tvAccountName;
    private LoginResponse.UserBean userBean;

    public HistoryAccountInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HistoryAccountInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The shared observable keeps a reference to this view until it leaves its window, and again once it is attached.
        UpdateObservable.getInstance().addObserver(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // java.util.Observable.addObserver skips an observer that is already registered, so adding
        // again after the constructor does not cause duplicate updates.
        UpdateObservable.getInstance().addObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing on detach stops a view that has left the screen from being refreshed and from
        // being held by the shared observable.
        UpdateObservable.getInstance().deleteObserver(this);
    }

    @Override
    public int setLayoutResource() {
        return R.layout.view_history_account_info;
    }

    @Override
    public void onBinderView() {
        imgAccountHead = findViewById(R.id.img_his_account_head);
        tvAccountLevel = findViewById(R.id.tv_account_level);
        tvAccountName = findViewById(R.id.tv_account_name);
        loadAccountInfo();
    }

    /**
     * With no current account, the method returns and the fields keep whatever they showed before.
     */
    private void loadAccountInfo() {
        userBean = BaseApplication.getCurrentAccount();
        if (userBean == null) {
            return;
        }
        // The level is inserted into the string_level format resource, so that resource must
        // contain a placeholder that matches getLevel's type.
        String levelStr = String.format(getResources().getString(R.string.string_level), userBean.getLevel());
        tvAccountLevel.setText(levelStr);
        tvAccountName.setText(userBean.getName());
        // The icon value is a path appended to the server base. Glide loads it asynchronously with
        // the application context, so the request is not bound to an activity's lifecycle.
        Glide.with(BaseApplication.getContext()).load("https://heartapp.example/sysex/" + userBean.getIcon()).into(imgAccountHead);
    }

    @Override
    public void update(Observable o, Object arg) {
        loadAccountInfo();
    }
}
