/*
 * Shows one web page inside a title-bar screen and lets the page's file inputs pick images.
 * initController takes the URL from the subclass, puts the login cookie into the WebView cookie
 * store, registers a chooser callback, then loads the page. When the page asks for a file, the
 * pending ValueCallback is kept in a field and a system picker starts. onActivityResult hands the
 * picked Uri back and clears the field. Links stay in the same WebView, and Back steps through the
 * page history before closing the screen.
 */
package cn.torraria.jialian.medicalathomeheart.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.velnebex.core.web.ImageUtils;
import cn.velnebex.core.web.MujiWebChromeClient;
import cn.velnebex.core.web.MujiWebView;
import cn.torraria.jialian.medicalathomeheart.R;
import cn.torraria.jialian.medicalathomeheart.base.BaseApplication;
import cn.torraria.jialian.medicalathomeheart.service.UploadService;

import java.io.File;

/**
 * 网页基础Activity
 */
public abstract class BaseWebActivity extends BaseTitleBarActivity {
    /**
     * Bounds passed to ImageUtils.compressImage for camera photos.
     */
    public static final int COMPRESS_MIN_HEIGHT = 900;
    public static final int COMPRESS_MIN_WIDTH = 675;
    public static final int IMAGE_COMPRESS_SIZE_DEFAULT = 400;
    private static final int REQUEST_FILE_CAMERA_CODE = 102;
    /**
     * The request code chooses the branch in onActivityResult: 101 answers the single-Uri callback
     * of the older chooser path, and 100 answers the Uri[] callback of onShowFileChooser.
     */
    private static final int REQUEST_FILE_CHOOSER_CODE = 101;
    public static final int REQUEST_SELECT_FILE_CODE = 100;
    private File mFileFromCamera;
    private MujiWebView webView;
    /**
     * Pending single-Uri callback. It is kept until onActivityResult or takePictureFromCamera
     * answers it, then set to null, so it is answered at most once.
     */
    private ValueCallback<Uri> mUploadMsg;
    /**
     * Pending Uri[] callback, with the same lifecycle as mUploadMsg. A new request answers any
     * older one with null before replacing it.
     */
    private ValueCallback<Uri[]> mUploadMsgs;

    @Override
    protected void setupContentView() {
        // Back button shown, no double-back exit, menu hidden.
        this.appendContentView(R.layout.activity_web_view, true, setupActTitle(), false, false);
    }

    @Override
    protected void onDestroy() {
        // Sent every time the page closes, so receivers in that category can refresh account info.
        Intent intent = new Intent("ACTION_ACCOUNT_INFO_UPDATE");
        intent.addCategory("CATEGORY_ACCOUNT_UPDATE");
        sendBroadcast(intent);
        super.onDestroy();
    }

    @Override
    protected void initController() {
        // The layout must hold a MujiWebView with id web_view; the cast fails on any other view
        // type.
        webView = (MujiWebView) findViewById(R.id.web_view);
        // setupUrl is called once. The same string is the cookie key and the address loaded at the
        // end.
        String url = setupUrl();
        // Cookies for this URL are synced before the first load below. syncCookie copies only what
        // java.net connections stored, which holds no session for the page hosts; the session cookie
        // of the login is set for the page as IndexFragment does.
        BaseApplication.syncCookie(this, url);
        CookieManager.getInstance().setCookie(url, UploadService.getLocalCookie());
        webView.setOpenFileChooserCallBack(new MujiWebChromeClient.OpenFileChooserCallBack() {
            @Override
            public void openFileChooserCallBack(ValueCallback<Uri> valueCallback,
                                                String acceptType) {
                mUploadMsg = valueCallback;
                // acceptType is not read, so the picker always asks for images whatever the page's
                // input accepts.
                showSelectPictureDialog(0, null);
            }

            @Override
            public void showFileChooserCallBack(ValueCallback<Uri[]> uploadMsgs,
                                                WebChromeClient.FileChooserParams fileChooserParams) {
                // A pending callback is answered with null before being replaced. WebView expects
                // every chooser callback to receive a value, or the page's file input stays
                // blocked.
                if (mUploadMsgs != null) {
                    mUploadMsgs.onReceiveValue(null);
                }
                mUploadMsgs = uploadMsgs;
                showSelectPictureDialog(1, fileChooserParams);
            }
        });
        // The load comes last, so the first request already carries the cookie and a file input on
        // the first page already reaches this activity.
        webView.loadUrl(url);
    }

    /**
     * type 0 means the single-Uri callback and any other value means the Uri[] callback. The
     * chooser params are passed in but not read, so the page's accept types and multiple flag have
     * no effect.
     */
    private void showSelectPictureDialog(int type, WebChromeClient.FileChooserParams params) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        Intent chooserIntent = Intent.createChooser(intent, "File Browser");
        // Example: onShowFileChooser passes type 1, which starts the picker with code 100, so the
        // result lands in the Uri[] branch of onActivityResult.
        startActivityForResult(chooserIntent, type == 0 ? REQUEST_FILE_CHOOSER_CODE : REQUEST_SELECT_FILE_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQUEST_SELECT_FILE_CODE:
                // With no pending callback there is nothing to deliver. On cancel, parseResult
                // gives null, which still releases the page's chooser.
                if (mUploadMsgs == null) {
                    return;
                }
                mUploadMsgs.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                // Clearing the field after delivery turns a repeated result into a no-op, because
                // the null check above then returns first.
                mUploadMsgs = null;
                break;
            case REQUEST_FILE_CHOOSER_CODE:
                if (mUploadMsg == null) {
                    return;
                }
                // Example: resultCode RESULT_CANCELED yields null even when an intent with data
                // came back; only RESULT_OK with a non-null intent passes getData on.
                Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
        /*
         * If we have an error, we pass back a null result, otherwise we
		 * pass back the result string.
		 */
                mUploadMsg.onReceiveValue(result);
                mUploadMsg = null;
                break;
            case REQUEST_FILE_CAMERA_CODE:
                takePictureFromCamera();
                break;
            default:
                break;
        }
    }

    private void takePictureFromCamera() {
        // Runs only if the photo file exists. The compressed copy is scanned into the gallery.
        if (mFileFromCamera != null && mFileFromCamera.exists()) {
            String imagePath = mFileFromCamera.getAbsolutePath();
            //文件压缩处理
            File imageTempFile = ImageUtils.compressImage(BaseWebActivity.this,
                    imagePath, COMPRESS_MIN_WIDTH, COMPRESS_MIN_HEIGHT, IMAGE_COMPRESS_SIZE_DEFAULT);
            Uri scannerTempUri = Uri.fromFile(imageTempFile);
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scannerTempUri));  //广播刷新相册
            Uri uriFromCamera = Uri.fromFile(imageTempFile);


            if (mUploadMsg != null) {
                // The single-file callback gets the original path; the multi-file callback gets
                // the compressed file.
                mUploadMsg.onReceiveValue(Uri.parse(imagePath));
                mUploadMsg = null;
            }
            if (mUploadMsgs != null) {
                mUploadMsgs.onReceiveValue(new Uri[]{uriFromCamera});
                mUploadMsgs = null;
            }
        }
    }

    @Override
    protected void setControllerListener() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keeps every link inside this WebView instead of handing it to a browser.
                view.loadUrl(url);
                return true;
            }
        });
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back walks the page history first and closes the screen only on the first page.
            if (webView.canGoBack()) {
                webView.goBack();
                // Returning true consumes the key, so super never sees it while page history
                // remains.
                return true;
            } else {
                this.finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Text for the title bar, read once when setupContentView builds the screen.
     */
    public abstract String setupActTitle();
    /**
     * Page address, read once in initController for both the cookie and the load.
     */
    public abstract String setupUrl();

}
