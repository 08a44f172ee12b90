/*
 * Shows the signed-in account's avatar, name, user name and level, plus a row of other saved
 * accounts that can be tapped to switch. The header is filled from
 * BaseApplication.getCurrentAccount, and filled again on each UpdateObservable notification
 * through onAccountInfoUpdate. Tapping an account sends a login with its stored credentials. On
 * success the header and the account row are rebuilt, the raw response goes to shared preferences,
 * and memos are requested. When the memo list arrives it is stored and an alarm is set per item;
 * only then does the new user become current in BaseApplication, and the records are reloaded.
 */
package cn.torraria.jialian.medicalathomeheart.view.assembly.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velnebex.core.utils.time.AlarmManagerUtil;
import cn.velnebex.core.utils.time.GetUTCTimeUtil;
import cn.velnebex.core.utils.time.TimeMathUtils;
import cn.velnebex.core.utils.toast.ToastUtil;
import cn.torraria.jialian.medicalathomeheart.R;
import cn.torraria.jialian.medicalathomeheart.base.BaseApplication;
import cn.torraria.jialian.medicalathomeheart.config.SharedPreferencesUtils;
import cn.torraria.jialian.medicalathomeheart.config.bean.AccountInfo;
import cn.torraria.jialian.medicalathomeheart.db.AccountDao;
import cn.torraria.jialian.medicalathomeheart.db.MemoDao;
import cn.torraria.jialian.medicalathomeheart.http.RequestUtil;
import cn.torraria.jialian.medicalathomeheart.http.request.LoginRequest;
import cn.torraria.jialian.medicalathomeheart.http.request.ObtainScheduleRequest;
import cn.torraria.jialian.medicalathomeheart.http.response.GetMemoResponse;
import cn.torraria.jialian.medicalathomeheart.http.response.LoginResponse;
import cn.torraria.jialian.medicalathomeheart.view.assembly.base.AbsContainer;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账户信息视图，显示账户头像、姓名、等级及其他已登录账户
 */

public class AccountInfoView extends AbsContainer {

    //登录响应
    private LoginResponse loginResponse = null;
    /**
     * Created in the constructor after super returns, so it is still null during anything the
     * superclass constructor triggers.
     */
    private AccountDao accountDao;
    private MemoDao memoDao;
    private List<AccountInfo> lastLoginAccountInfoList;
    private final Activity activity;
    //账户切换界面
    private LinearLayout viewAccountList;
    //账户姓名
    private TextView tvAccountName,tvAccountUserName;
    //账户等级
    private TextView tvAccountLevel;
    //账户头像
    private CircleImageView imgAccountHead;

    /**
     * Account name of the user shown in the header; loadAccounts leaves it out of the switch row,
     * and while it is null every saved account gets a button.
     */
    private String currentAccount;

    @Override
    public void onAccountInfoUpdate() {

        refreshAccountInfo();
    }

    /**
     * super(activity) inflates the layout and calls onBinderView, so the view fields are set
     * before this body runs; those fields must keep having no initializer, because an initializer
     * would run after super and overwrite them.
     */
    public AccountInfoView(Activity activity) {
        super(activity);
        this.activity = activity;
        // Runs before the DAOs exist, which works because it reads only BaseApplication and the
        // bound views; it also sets currentAccount, which loadAccounts below needs in order to
        // skip the current user.
        refreshAccountInfo();
        accountDao = new AccountDao(activity);
        memoDao = new MemoDao(activity);
        lastLoginAccountInfoList = accountDao.selectAllAccounts();

        loadAccounts();
    }

    /**
     * Called only from the login success handler, where loginResponse has just been set.
     */
    private void requestMemoList() {
        try {
            /**
             * 获取数据库中最近一次备忘录的时间
             */
            long updateTime = memoDao.getLastRecordDate(loginResponse.getUser().getSid());

            // A result of 0 means this user has no stored memo, so the request covers the last six
            // months; otherwise the latest stored date is sent as the start.
            if(updateTime == 0){
                /**
                 * 如果没有记录,则获取6个月内的所有备忘录
                 */
                updateTime = GetUTCTimeUtil.sixMonthsAgoSec();
            }
            RequestUtil.request(this.activity, new ObtainScheduleRequest(updateTime,1000), getMemoListResponseListener);
            } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private final RequestUtil.IRequestListener loginResponseListener = new RequestUtil.IRequestListener() {
        @Override
        public void success(JSONObject response) {

            // The raw JSON is both parsed here and saved to shared preferences, but
            // BaseApplication's current account is changed later, in the memo listener.
            loginResponse = new Gson().fromJson(response.toString(), LoginResponse.class);
            SharedPreferencesUtils.putAccountInfo2sp(getContext(), response.toString());

            currentAccount = loginResponse.getUser().getAccount();
            setAccountUserName(currentAccount);
            setAccountHead(loginResponse.getUser().getIcon());
            setAccountName(loginResponse.getUser().getName());
            setAccountLevel(loginResponse.getUser().getLevel());

            // loadAccounts only appends, so the row is cleared first; the new currentAccount then
            // keeps the user who just logged in out of the row.
            viewAccountList.removeAllViews();
            loadAccounts();
            requestMemoList();
        }

        // A failed login leaves the header, the row and the stored account unchanged.
        @Override
        public void error(String error) {

        }
    };

    /**
     * 获取用户计划列表响应监听器
     */
    private final RequestUtil.IRequestListener getMemoListResponseListener = new RequestUtil.IRequestListener() {
        @Override
        public void success(JSONObject response) {


            GetMemoResponse getMemoResponse = new Gson().fromJson(response.toString(), GetMemoResponse.class);
            // Called before the null check below, so it receives whatever getItems returns, null
            // included.
            memoDao.insertList(getMemoResponse.getItems());

            //为获取的备忘录设置提醒闹钟
            if(getMemoResponse.getItems()!=null && !getMemoResponse.getItems().isEmpty()){

                List<GetMemoResponse.ItemsBean> items = getMemoResponse.getItems();
                for(GetMemoResponse.ItemsBean item : items){

                    long daytick = item.getDaytick();
                    String remark = item.getRemark();
                    // Each alarm carries the memo remark as its message extra, and its time comes
                    // from TimeMathUtils.getRemindIntervalMillis applied to daytick.
                    Intent intent = new Intent("com.core.alarm.clock");
                    intent.putExtra("message",remark);
                    AlarmManagerUtil.setAlarmTime(activity,
                            TimeMathUtils.getRemindIntervalMillis( daytick),
                            intent);
                }
            }

            // The switch becomes app-wide only here, after the memo request succeeds; if that
            // request fails, only the toast is shown and BaseApplication keeps the previous user.
            BaseApplication.updateAccountInfo(loginResponse.getUser());
            BaseApplication.DBRecords().load();
        }

        @Override
        public void error(String desc) {

            ToastUtil.show(activity,"获取计划列表："+desc);
        }
    };

    /**
     * 账户点击监听器
     * 点击后登录所选账户
     */
    private final View.OnClickListener onAccountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The clicked view's tag is the account set in loadAccounts, the key of accountDao.select.
            String account = (String) v.getTag();
            AccountInfo currentAccountInfo = accountDao.select(account);
            try {
                // The stored password is sent with the account. accountDao.update runs right after
                // RequestUtil.request returns, whatever the login outcome, and is skipped only
                // when building the request throws JSONException.
                RequestUtil.request(v.getContext(), new LoginRequest(currentAccountInfo.account, currentAccountInfo.passwd),
                        loginResponseListener);

                accountDao.update(currentAccountInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private void loadAccounts() {

        lastLoginAccountInfoList = accountDao.selectAllAccounts();

        for(int i = 0 ; i < lastLoginAccountInfoList.size() ; i++){
            // Example: saved accounts a, b and c with currentAccount b yield buttons for a and c,
            // each tagged with its account string; the list is reloaded from accountDao on every
            // call.
            if(!lastLoginAccountInfoList.get(i).account.equals(currentAccount)){

                TextView tv = new TextView(activity);
                tv.setText(lastLoginAccountInfoList.get(i).userName);
                tv.setTag(lastLoginAccountInfoList.get(i).account);
                tv.setTextSize(15);
                //设置背景
                Drawable drawable =activity.getDrawable(R.drawable.shape_text_view_board_bg_sel);
                tv.setTextColor(activity.getResources().getColor(R.color.white));
                tv.setBackgroundDrawable(drawable);
                tv.setPadding(30,10,30,10);
                //设置点击事件
                tv.setOnClickListener(onAccountClickListener);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(15,0,15,0);
                tv.setLayoutParams(layoutParams);
                viewAccountList.addView(tv);
            }
        }

    }

    private void refreshAccountInfo() {

        // Null when no account is current; the header then keeps its layout defaults and
        // currentAccount keeps its previous value.
        LoginResponse.UserBean bean = BaseApplication.getCurrentAccount();

        if(bean != null){

            //设置头像
            setAccountHead(bean.getIcon());
            //设置用户姓名
            setAccountName(bean.getName());
            //设置用户名
            setAccountUserName(bean.getAccount());
            //设置等级
            setAccountLevel(bean.getLevel());
            //头像点击事件
            setAccountHeadClickListener(v -> {
            });

            currentAccount = bean.getAccount();
        }

    }


    /**
     * =================================================设置界面内容==================================================
     */

    /**
     * 设置用户姓名
     * @param name 姓名
     */
    private void setAccountName(String name){

        tvAccountName.setText(name);
    }

    /**
     * 设置用户名
     * @param name 用户名
     */
    private void setAccountUserName(String name){

        tvAccountUserName.setText(name);
    }

    /**
     * 设置用户等级
     * @param level 等级
     */
    private void setAccountLevel(String level){

        String showLevel = String.format(getResources().getString(R.string.string_level),level);

        tvAccountLevel.setText(showLevel);
    }

    /**
     * 设置用户头像
     * @param url 头像请求地址
     */
    private void setAccountHead(String url){

        // A null or empty url leaves whatever image is already shown; otherwise the relative path
        // is appended to the server's base address and Glide loads it using the application
        // context.
        if(url == null||url.isEmpty()){

        }else {

            String iconUrl = "https://health-portal.example/sysex/"+url;
            Glide.with(BaseApplication.getContext()).load(iconUrl).into(imgAccountHead);
        }
    }

    /**
     * 设置头像点击事件
     * @param listener 头像点击监听器
     */
    private void setAccountHeadClickListener(View.OnClickListener listener){

        imgAccountHead.setOnClickListener(listener);

    }


    /**
     * Runs inside the superclass constructor, before this class's field initializers and
     * constructor body.
     */
    @Override
    public void onBinderView() {

        imgAccountHead = findViewById(R.id.img_account_head);
        tvAccountName = findViewById(R.id.tv_account_name);
        tvAccountUserName = findViewById(R.id.tv_account_username);
        tvAccountLevel = findViewById(R.id.tv_account_level);
        viewAccountList = findViewById(R.id.view_account_list);
    }

    @Override
    public int setLayoutResource() {

        return R.layout.view_account_des;
    }

    @Override
    public View getView() {

        return this;
    }

}
