/*
 * Shows the app's home page in a WebView and routes every link tapped in it. Two URL patterns
 * start the ECG or blood-pressure device search once the permissions returned by
 * getPermissionArray are granted. Any other link opens in a separate WebActivity, and nothing
 * loads while isConnect is false. When a device search returns with result 1 or 2, the
 * blood-pressure record page opens. An account change simply reruns onBinderView, which reapplies
 * the settings and reloads the page with fresh cookies.
 */
package cn.torraria.jialian.medicalathomeheart.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.velnebex.core.permission.PermissionManager;
import cn.velnebex.core.utils.toast.ToastUtil;
import cn.velnebex.core.web.MujiWebChromeClient;
import cn.torraria.jialian.medicalathomeheart.R;
import cn.torraria.jialian.medicalathomeheart.activity.SearchDeviceBloodActivity;
import cn.torraria.jialian.medicalathomeheart.activity.SearchDeviceECGActivity;
import cn.torraria.jialian.medicalathomeheart.activity.WebActivity;
import cn.torraria.jialian.medicalathomeheart.activity.base.SimpleActivity;
import cn.torraria.jialian.medicalathomeheart.base.BaseApplication;
import cn.torraria.jialian.medicalathomeheart.config.SharedPreferencesUtils;
import cn.torraria.jialian.medicalathomeheart.fragment.base.BaseFragment;
import cn.torraria.jialian.medicalathomeheart.service.UploadService;

import java.util.Arrays;
import java.util.Objects;

public class IndexFragment extends BaseFragment {



    @Override
    public int setLayoutResource() {
        return R.layout.frag_index;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBinderView() {
        Log.i("PermissionManager","Build.VERSION.SDK_INT = "+Build.VERSION.SDK_INT);

        WebView webView = findViewById(R.id.web_view);

        // The current time is added as a query value so each load requests a distinct URL, which
        // matters because the cache mode below prefers cached copies.
        String url = "https://health-portal.example/sysex/index.php?m=app&c=home&a=index&tick=" + System.currentTimeMillis();

        // Cookies are synced here and the UploadService cookie is set again just before loadUrl,
        // so the first request carries the session.
        BaseApplication.syncCookie(getActivity(), url);// 同步cookie

        // load index home.
        WebSettings setting = webView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setAllowFileAccess(true);
        setting.setSupportZoom(true);
        setting.setBuiltInZoomControls(true);
        setting.setDisplayZoomControls(false);
        setting.setBuiltInZoomControls(true);
        // Cached content is used even when expired, and the network is used only when no cached
        // copy exists.
        setting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        setting.setDomStorageEnabled(true);

        webView.setWebChromeClient(new MujiWebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
                                          @Override
                                          public boolean shouldOverrideUrlLoading(WebView view, String url) {

                                              if (!isConnect) {
                                                  ToastUtil.show(getActivity(), "当前无网络，请连接网络后重试！");
                                                  return true;
                                              }

                                              // The host activity must be a SimpleActivity; any
                                              // other host would make this cast throw
                                              // ClassCastException.
                                              SimpleActivity activity = (SimpleActivity) getActivity();

                                              if (url.contains("app://startSurvey")) {

                                                  String[] arr = getPermissionArray();
                                                  Log.i("devtrace", "Survey shouldOverrideUrlLoading: " + Arrays.toString(arr));

                                                  // An empty array launches the ECG search
                                                  // immediately. Otherwise the permissions are
                                                  // requested through the activity's info dialog.
                                                  if (arr.length == 0) {
                                                      Intent intent = new Intent(getActivity(), SearchDeviceECGActivity.class);
                                                      startActivityForResult(intent, 1);
                                                  } else {

                                                      // The stored hint flag decides whether to ask again.
                                                      // Once a request is denied the flag is set to false,
                                                      // so later taps go straight to the hint dialog
                                                      // without prompting.
                                                      if (SharedPreferencesUtils.getPermissionHintFlag(Objects.requireNonNull(getContext()))) {
                                                          activity.showPermissionInfoDialog(new PermissionManager.PermissionCallback() {
                                                              @Override
                                                              public void onAllPermissionsGranted() {
                                                                  Intent intent = new Intent(getActivity(), SearchDeviceECGActivity.class);
                                                                  startActivityForResult(intent, 1);
                                                              }

                                                              @Override
                                                              public void onPermissionsDenied() {
                                                                  showPermissionHintDialog();
                                                                  SharedPreferencesUtils.putPermissionHintFlag(getContext(), false);
                                                              }
                                                          }, arr);//添加权限
                                                      } else {
                                                          showPermissionHintDialog();
                                                      }
                                                  }
                                                  return true;
                                              }

                                              // Follows the same permission flow as the survey
                                              // link, but launches the blood-pressure device
                                              // search instead.
                                              if (url.contains("?m=app&c=blood&a=index&type=app")) {

                                                  String[] arr = getPermissionArray();
                                                  Log.i("devtrace", "blood shouldOverrideUrlLoading: " + Arrays.toString(arr));
                                                  if (arr.length == 0) {
                                                      Intent intent = new Intent(getActivity(), SearchDeviceBloodActivity.class);
                                                      startActivityForResult(intent, 1);
                                                  } else {
                                                      if (SharedPreferencesUtils.getPermissionHintFlag(Objects.requireNonNull(getContext()))) {
                                                          activity.showPermissionInfoDialog(new PermissionManager.PermissionCallback() {
                                                              @Override
                                                              public void onAllPermissionsGranted() {
                                                                  Intent intent = new Intent(getActivity(), SearchDeviceBloodActivity.class);
                                                                  startActivityForResult(intent, 1);
                                                              }

                                                              @Override
                                                              public void onPermissionsDenied() {
                                                                  showPermissionHintDialog();
                                                                  SharedPreferencesUtils.putPermissionHintFlag(getContext(), false);
                                                              }
                                                          }, arr);
                                                      }else {
                                                          showPermissionHintDialog();
                                                      }
                                                  }
                                                  return true;
                                              }

                                              // Any other link opens in a new WebActivity with a
                                              // fixed title and the tapped URL.
                                              Intent intent = new Intent(activity, WebActivity.class);
                                              intent.putExtra("title", "康宁健康");
                                              intent.putExtra("url", url);
                                              activity.startActivity(intent);
                                              return true;
                                          }
                                      }
        );

        // The cookie is scoped to the site's path and set before loadUrl so the home page request
        // carries it.
        CookieManager cm = CookieManager.getInstance();
        cm.setCookie("https://health-portal.example/sysex/", UploadService.getLocalCookie());
        webView.loadUrl(url);
    }

    // 权限被拒绝后的对话框
    private void showPermissionHintDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle("提示")
                .setMessage("部分权限申请被拒绝，导致当前操作无法完成。\n您可以在“设置 > 应用管理 > 康宁健康 > 权限”中重新开启权限。")
                .setPositiveButton("了解", (dialog, which) -> dialog.dismiss()).setCancelable(false)
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both device searches use request code 1. Result codes 1 and 2 both open the same
        // blood-pressure record page, and any other result does nothing.
        if (requestCode == 1) {
            if (resultCode == 1) {
                Activity activity = getActivity();
                Intent intent = new Intent(activity, WebActivity.class);
                intent.putExtra("title", "血压记录");
                intent.putExtra("url", "https://health-portal.example/sysex/index.php?m=app&c=blood&a=index");
                activity.startActivity(intent);
            } else if (resultCode == 2) {
                Activity activity = getActivity();
                Intent intent = new Intent(activity, WebActivity.class);
                intent.putExtra("title", "血压记录");
                intent.putExtra("url", "https://health-portal.example/sysex/index.php?m=app&c=blood&a=index");
                activity.startActivity(intent);
            }
        } else if (requestCode == 10) {

            getSupportFragmentManager();

        }
    }

    @Override
    public void onAccountInfoUpdate() {
        // Rerunning the binding looks up the same WebView, reapplies its settings and clients, and
        // reloads the home page with a new time value and the current cookies.
        onBinderView();
    }
}
