/*
 * Hosts a web app in a WebView and connects it to native features. At start it either POSTs the
 * stored login fields to a saved return URL or loads the gate page, and JavaScript bridge calls
 * let the page store login data or open an image picker. A file upload from the page goes from the
 * chrome client's chooser callbacks through a permission check to a gallery-plus-camera chooser,
 * then through onActivityResult into a UCrop crop. The cropped image goes back to the page through
 * the pending callback or, on API 19, through injected JavaScript. The pending callbacks, camera
 * file and URIs are shared fields that must stay set from chooser launch until the crop result is
 * delivered.
 */
package com.galtetro.mkeds;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.FileProvider;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    private WebView mWvMain;
    private Context mContext;

    /**
     * Content URI given to the camera app as its output target; used as the picked source when the
     * result carries no data, and cleared after delivery.
     */
    private Uri mCameraContentUri = null;
    /**
     * Temporary file made for each chooser launch when a camera app exists; deleted in
     * showSelectedPhoto after a selection is delivered, even if the gallery was used.
     */
    private File mCameraPhotoFile;
    /**
     * Source image passed to the cropper; a non-null value tells showSelectedPhoto to clean up the
     * camera temp file.
     */
    private Uri mOriginUri;

    /**
     * Created on the main thread with the activity, so posting to it moves bridge calls, which
     * WebView runs on a background thread, onto the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Id of the page element that shows the thumbnail; set only on API 19 and spliced into the
     * injected script.
     */
    private String mStrThumbnailId;
    /**
     * Single-URI upload callback from the pre-5.0 openFileChooser path; nulled once answered.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Multi-URI upload callback from onShowFileChooser; a pending one is answered with null before
     * it is replaced, so the page is not left waiting.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContext = this;

        // WebView 연동
        mWvMain = findViewById(R.id.wv_main);
        // The bridge is registered under two JavaScript names so pages can call either one; each
        // registration is its own instance, but all of them write the activity's shared fields.
        mWvMain.addJavascriptInterface(new AndroidBridge(), "educareApp");	// 웹 페이지 js 연동

        mWvMain.addJavascriptInterface(new AndroidBridge(), "Android");	// 웹 페이지 js 연동

        String strUserAgent = mWvMain.getSettings().getUserAgentString();
        // Appends a marker to the default user agent so the served pages can detect this app.
        mWvMain.getSettings().setUserAgentString(strUserAgent + ":KEDS");

        mWvMain.getSettings().setJavaScriptEnabled(true);
        mWvMain.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWvMain.getSettings().setSupportMultipleWindows(false);
        mWvMain.getSettings().setAllowFileAccess(true);
        mWvMain.getSettings().setAllowContentAccess(true);
        // Skips the cache so every load comes from the network.
        mWvMain.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWvMain.getSettings().setDomStorageEnabled(true);
        mWvMain.getSettings().setDatabaseEnabled(true);

        mWvMain.setWebViewClient(new WebViewClientExtend(this));
        mWvMain.setWebChromeClient(webChromeClient);


        // 저장된 로그인 상태가 2이고 복귀 URL이 있으면 해당 URL로 바로 이동
        String strStat = SharedPreferenceManager.getString(this, SharedPreferenceManager.PREF_STAT, "");
        String strReturnUrl = SharedPreferenceManager.getString(this, SharedPreferenceManager.PREF_RETURN_URL, "");
        // The length check keeps an empty stored stat away from parseInt. Example: stat "2" with a
        // saved URL takes the POST branch, while an empty stat or an empty URL loads the gate
        // page.
        if (strStat.length() > 0 && Integer.parseInt(strStat) == 2  && strReturnUrl.length() > 0 ) {
            String strLoginId = SharedPreferenceManager.getString(this, SharedPreferenceManager.PREF_ID, "");
            String strLoginPw = SharedPreferenceManager.getString(this, SharedPreferenceManager.PREF_PW, "");
            // Sends the credentials as a form-encoded POST body; Uri.encode escapes reserved
            // characters, so an id of "a b" is sent as pUserId=a%20b.
            mWvMain.postUrl(strReturnUrl, ("pUserId="+Uri.encode(strLoginId)+"&pUserPw="+Uri.encode(strLoginPw)).getBytes());
        }else {
            mWvMain.loadUrl("http://m.edu.example/edufront/mGate.jsp");
        }
    }


    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // 주소 출력창에서 뒤로가기, 종료
    @Override
    public boolean onKeyUp(int nKeyCode, KeyEvent event) {
        // Back walks the WebView history and, at the first page, closes every activity in this
        // task; returning true consumes every key-up, not only back.
        switch (nKeyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (mWvMain.canGoBack()) {
                    mWvMain.goBack();
                } else {
                    finishAffinity();
                }
                break;
        }
        return true;
    }

    // JavaScript 연동
    private class AndroidBridge {

        /**
         * Clears the thumbnail id, then on API 19 alone stores the new id and opens the chooser;
         * on every other version it does nothing. It always returns null.
         */
        @JavascriptInterface
        public Uri open(String pFileName, String pThumbnailId){

            mStrThumbnailId = "";
            if( android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT ) {
                mStrThumbnailId = pThumbnailId;
                imageChooser(); // 4.4 전용 함수
            }
            return null;
        }

        /**
         * Parses a JSON object with pUserId, pUserPw, retUrl and stat and saves all four on the
         * main thread. If any key is missing or the JSON is malformed, all four are saved as empty
         * strings, which sends the next launch to the gate page.
         */
        @JavascriptInterface
        public void sendUserDataAndroid(String userData) {
            mHandler.post(new Runnable() {
                public void run() {
                    String strLoginId = "";
                    String strLoginPw = "";
                    String strReturnUrl = "";
                    String strStat ="";

                    try {
                        JSONObject rsps = new JSONObject(userData);
                        strLoginId = rsps.getString("pUserId");
                        strLoginPw = rsps.getString("pUserPw");
                        strReturnUrl = rsps.getString("retUrl");

                        strStat = rsps.getString("stat");

                    } catch (JSONException e) {
                        strLoginId = "";
                        strLoginPw = "";
                        strReturnUrl = "";
                    }
                    SharedPreferenceManager.putString(mContext, SharedPreferenceManager.PREF_ID, strLoginId);
                    SharedPreferenceManager.putString(mContext, SharedPreferenceManager.PREF_PW, strLoginPw);
                    SharedPreferenceManager.putString(mContext, SharedPreferenceManager.PREF_RETURN_URL, strReturnUrl);

                    SharedPreferenceManager.putString(mContext, SharedPreferenceManager.PREF_STAT, strStat);

                }
            });

        }
    }

    // WebView 파일(이미지/동영상) 선택으로 호출될때 사용하는 클래스
    private WebChromeClient webChromeClient = new WebChromeClient() {
        // window.open을 허용하기 위해서 반드시 장착이 필요
        // targer=_blank 를 반드시 사용해야함
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {

            // The hit test shows what the user tapped. If it carries extra data, that data is
            // opened in an external app and the new window is refused by returning false;
            // otherwise a child WebView receives the window.
            WebView.HitTestResult result = view.getHitTestResult();
            String data = result.getExtra();

            // 새창을 띄우는 오픈 API 리턴은 조금 다르게 진행한다.
            if(data!=null && data.length() > 0) {
                Context context = view.getContext();
                Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                try {
                    // If no app can handle the link, nothing happens.
                    context.startActivity(newIntent);
                } catch (ActivityNotFoundException e) {
                    // 열 수 있는 앱이 없으면 무시
                }
                return false;
            } else {
                WebView newWebView = new WebView(mContext);
                view.addView(newWebView);
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        }

        // Android 4.1 미만
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            // This overload and the next one are not public API and carry no @Override; older
            // WebView versions call them by signature. This one forwards with an empty capture
            // value.
            Log.d(TAG, "3.0 < A < 4.1, OS Version: " + android.os.Build.VERSION.SDK_INT);
            openFileChooser(uploadMsg, acceptType, "");
        }

        // Android 4.1 ~ 4.4
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            Log.d(TAG, "4.1 <= A < 5.0, OS Version: " + android.os.Build.VERSION.SDK_INT);
            // This path stores the callback and opens the chooser without any runtime permission
            // request.
            mUploadMessage = uploadMsg;
            imageChooser(); // 5.0 이상부터는 onShowFileChooser 호출됨
        }

        // Android 5.0
        @Override

        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            // Returning true tells WebView the app will answer the callback later, either from the
            // crop result, with null on cancel, or with null on permission denial.
            Log.d(TAG, "A > 5.0, OS Version: " + android.os.Build.VERSION.SDK_INT);

            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            // Android 13 and later request the camera and the granular media permissions, Android
            // 6 to 12 request camera and storage write, and earlier versions grant at install
            // time, so the chooser opens directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {    // Android 13부터 변경되는 권한 확인 및 요청
                String[] permissionList = {
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_AUDIO,
                    Manifest.permission.READ_MEDIA_VIDEO,
                };
                checkPermissions(permissionList);

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {    // Android 6부터 변경된 권한 확인 및 요청
                String[] permissionList = {
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                checkPermissions(permissionList);
            } else {
                imageChooser();
            }

            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        {
            // Shows the JavaScript alert as a native dialog that cannot be cancelled, so OK is the
            // only exit and always confirms the result.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.AlertDialog));
            builder.setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    result.confirm();
                                }
                            })
                    .setCancelable(false)
                    .create()
                    .show();

            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.AlertDialog));
            // OK confirms, making JavaScript confirm() return true; Cancel makes it return false.
            // Returning true marks the dialog as handled natively.
            builder.setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    result.confirm();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    result.cancel();
                                }
                            })
                    .setCancelable(false)
                    .create()
                    .show();

            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            // Any window.close from the page ends this whole activity, not just the child view.
            super.onCloseWindow(window);
            finish();
        }
    };

    // 이미지 선택 창 호출
    private void imageChooser() {

        // Gallery GET_CONTENT is the main intent, and the camera capture, when one exists, is
        // offered as an extra choice. Request code 0 is matched in onActivityResult.
        Intent cameraIntent = moveToCamera();

        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);

        Intent[] intentArray;
        if (cameraIntent != null) {
            intentArray = new Intent[]{cameraIntent};
        } else {
            // With no camera app the chooser shows gallery providers only.
            intentArray = new Intent[0];
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "작업 선택");
        chooserIntent.putExtra(Intent.EXTRA_INTENT, galleryIntent);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        startActivityForResult(chooserIntent, 0);
    }

    private Intent moveToCamera() {
        // Returns null when no activity handles image capture. Otherwise it creates the temp file
        // through Utils and, if that works, attaches its URI as the capture output; if file
        // creation returns null, the intent is returned without an output target.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 인텐트 처리 가능한 카메라앱이 있을 때만 사진 파일을 생성
        if (cameraIntent.resolveActivity(mContext.getPackageManager()) != null) {
            File photoFile;
            // 사진 파일 생성
            photoFile = Utils.createPhotoFile();
            mCameraPhotoFile = photoFile;
            if (photoFile != null) {
                // 사진 파일을 가리키는 콘텐츠 URI를 output을 포함한 카메라 앱으로 전달
                // <-- FileProvider 처리가 이 부분에 필요하다.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mCameraContentUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider", photoFile);
                }
                else {
                    mCameraContentUri = Uri.fromFile(photoFile);
                }
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraContentUri);
            }
        }
        else {
            cameraIntent = null;
        }

        return cameraIntent;
    }

    private void checkPermissions(String... permissions) {
        // On grant the chooser opens. On denial the pending callback gets null so the page's file
        // input resets. Only mFilePathCallback is handled, because only onShowFileChooser comes
        // this way.
        TedPermission.with(MainActivity.this)
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        imageChooser();
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        if (mFilePathCallback != null) {
                            mFilePathCallback.onReceiveValue(null);
                            mFilePathCallback = null;
                        }
                    }
                })
                .setPermissions(
                        permissions
                ).check();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result, including a cancelled chooser or a cancelled crop, answers both
        // callbacks with null and clears them.
        if (resultCode != RESULT_OK) {
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
            }
            mFilePathCallback = null;
            mUploadMessage = null;
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            switch (requestCode) {
                case 0:
                    String dataString;
                    // A camera capture with an output target usually returns no data intent, so
                    // the camera URI is used. A gallery pick returns its URI as the data string.
                    if (data == null) {
                        if (mCameraContentUri != null) {
                            mOriginUri = mCameraContentUri;
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            dataString = data.getDataString();
                        } else {
                            dataString = data.getData().toString();
                        }
                        if (dataString != null) {
                            mOriginUri = Uri.parse(dataString);
                        } else {
                            if (mCameraContentUri != null) {
                                mOriginUri = mCameraContentUri;
                            }
                        }
                    }
                    // Every chooser result goes through cropping before it is delivered to the
                    // page.
                    startCropActivity(this, mOriginUri);
                    break;
                case UCrop.REQUEST_CROP:
                    // The crop result comes back here under UCrop's own request code; if it has no
                    // output URI, a toast is shown instead of delivering.
                    Uri resultUri_crop = UCrop.getOutput(data);
                    if (resultUri_crop != null) {
                        showSelectedPhoto(resultUri_crop);
                    } else {
                        Toast.makeText(this, "Cannot retrieve cropped image.", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    public void startCropActivity(Context context, Uri sourceUri) {

        // Named from the current time in milliseconds so each crop writes a new file in the cache
        // directory.
        String fileName = "crop_" + System.currentTimeMillis() + ".jpg";

        UCrop uCrop = UCrop.of(sourceUri, Uri.fromFile(new File(mContext.getCacheDir(), fileName)));
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(90);
        // The crop is saved as JPEG at quality 90. The caller passes this activity, so the cast
        // holds, and the result arrives in onActivityResult.
        uCrop.withOptions(options).start((Activity) context);
    }

    private void showSelectedPhoto(Uri uri) {

        // API 19 has no upload callback. The cropped file is Base64-encoded and shown in the
        // page's thumbnail, then the page's upload function is called. The early return skips the
        // temp-file cleanup below.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT)  {
            File imgPath = Utils.uriToFile(mContext, uri);
            String strImgBase64 = Utils.fileToString(imgPath);

            String strLoad  = "javascript:$(\"#"+ mStrThumbnailId +"\").attr(\"src\", \"data:image/*;base64,"+ strImgBase64 +"\");";

            mWvMain.loadUrl(strLoad);

            strLoad = "javascript:sendImgFileUpload(\"\");";

            mWvMain.loadUrl(strLoad);
            return;

        }
        else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {    // 5.0
            // With no pending callback it returns before cleanup, so the temp file and URIs stay
            // set.
            if (mFilePathCallback == null) {
                return;
            }
            mFilePathCallback.onReceiveValue(new Uri[]{uri});
            mFilePathCallback = null;
        } else {
            if (mUploadMessage == null) {
                return;
            }
            mUploadMessage.onReceiveValue(uri);
            mUploadMessage = null;
        }

        // Deletes the camera temp file made for this chooser launch, not the picked original, and
        // resets the URIs for the next upload.
        if (mOriginUri != null) {
            // 선택한 원본이 아니라 카메라용으로 만든 임시 사진 파일을 지운다
            File file = mCameraPhotoFile;
            if (file != null && file.exists()) {
                file.delete();
            }
            mOriginUri = null;
            mCameraContentUri = null;
        }
    }
}
