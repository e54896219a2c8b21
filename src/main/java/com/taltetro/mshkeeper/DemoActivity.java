/*
 * Hosts the app's web front end in a bridge WebView and exposes native features to its JavaScript
 * through named handlers. These cover storing and returning login data, exiting, QR scanning,
 * camera and album photo upload, Bluetooth printing and a saved URL list. onCreate configures the
 * WebView and probes the server once, showing a URL-entry dialog if the probe fails. It then loads
 * the start page with a random number and the device id. The camera and album handlers store an
 * upload target in postUrl, and onActivityResult later hands the chosen file to Http.execute on a
 * worker thread.
 */
package com.taltetro.mshkeeper;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.nanchen.compresshelper.CompressHelper;
import com.taltetro.mshkeeper.http.GCD;
import com.taltetro.mshkeeper.http.Http;
import com.taltetro.mshkeeper.view.EditDialog;
import com.yefeng.night.btprinter.PrinterSettingActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DemoActivity extends AppCompatActivity implements DownloadListener {

    private BridgeWebView mWebView;
    private ProgressBar mProgressBar;
    /**
     * Request codes for startActivityForResult; onActivityResult tells camera results from album
     * results by them.
     */
    private static final int REQUEST_PHOTO = 0;
    private static final int REQUEST_ALBUM = 1;
    /**
     * Guards initFirstLogin so the server probe runs only once per activity instance.
     */
    private boolean isFirst = true;
    /**
     * Upload target set by the camera and ablum bridge handlers and read later by uploadPhoto. It
     * stays null until a handler supplies a url.
     */
    private String postUrl;
    private View mbtn;
    /**
     * Destination file passed to the camera app; onActivityResult reads its path after a
     * successful capture.
     */
    private File mPhotoFile;
    /**
     * Path segment appended to baseUri when the start page URL is built.
     */
    private String mUrl = "Yd";

    private static String baseUri = "http://saas.vendor.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);

        // The device id is read first because initWebViewFunction sends it as the osid query
        // parameter.
        String oSId = DeviceIdUtil.getDeviceId(this);

        // Installs a VM policy built with no detections set, so file Uris such as the one
        // openCamra hands to the camera app are not reported.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        mProgressBar = findViewById(R.id.activity_progress_bar);
        // Permissions are requested up front with request code 0, which onRequestPermissionsResult
        // passes on to the superclass.
        requestPermission();
        mProgressBar.setMax(100);
        mWebView = findViewById(R.id.activity_web_view);


        // Settings and the Chrome client must be in place before initWebViewFunction loads the
        // first URL.
        initWebView();
        initFirstLogin();
        initWebViewFunction(oSId);

    }

    /**
     * Timestamps in milliseconds for the double-press exit check in onBackPressed.
     */
    private long firstPressed = 0;
    private long secondPressed = 0;

    private void initWebViewFunction(final String oSId) {
        // The random number becomes the v parameter, so each launch requests a distinct URL. For
        // example, number -7 and id abc give baseUri + "/Yd?v=-7&osid=abc".
        Random r = new Random();
        int number = r.nextInt();

        String baseUrl = baseUri + "/" + mUrl;
        String url = baseUrl + "?v=" + number + "&osid=" + oSId;

        mWebView.loadUrl(url);

        // Stores whatever string the page sends under the key logininfo; nothing is sent back
        // through function.
        mWebView.registerHandler("saveParam", (data, function) -> {
            Utils.saveParam(this, "logininfo", data);
        });

        // The page sends the key to read. The stored value is quoted as a JavaScript string
        // literal and passed to the page's loginFunjs on the main thread; a missing value arrives
        // as the text "null".
        mWebView.registerHandler("getParam", (data, function) -> {
            if (data != null) {
                String loginInfo = Utils.getParam(this, data);
                GCD.dispatch_async_in_main_thread(() -> {
                    mWebView.evaluateJavascript("javascript:loginFunjs(" + JSONObject.quote(String.valueOf(loginInfo)) + ")", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {

                        }
                    });
                });
            }
        });

        // Closes the activity when the page asks.
        mWebView.registerHandler("exit", new BridgeHandler(){

            @Override
            public void handler(String data, CallBackFunction function) {
                finish();
            }
        });

        // Opens the scan dialog. Only a successful scan replies through function; closing the
        // dialog sends the page no reply.
        mWebView.registerHandler("scan", (data, function) -> {
            // The callback is Parcelable so it can travel in the fragment's arguments Bundle; its
            // writeToParcel writes nothing.
            ScanDialogFragment dialogFragment = ScanDialogFragment.newInstance(new ScanDialogFragment.CompleteBlock() {
                @Override
                public void onComplete(boolean status, String resultString, String error) {
                    if (status) {
                        function.onCallBack(resultString);
                    }
                }

                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {

                }
            });
            dialogFragment.show(getFragmentManager(), null);
        });

        // Expects JSON such as {"url":"x/"}, which makes postUrl x/2. Invalid JSON is only logged,
        // and the previous postUrl is kept.
        mWebView.registerHandler("camera", (data, function) -> {
            try {
                JSONObject object = new JSONObject(data);
                if (!object.isNull("url")) {
                    postUrl = object.optString("url", "");
                    postUrl = postUrl + "2";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.e("hk", String.valueOf(postUrl));

            // Below Android M, permissions are granted at install, so the camera opens directly.
            // Otherwise a missing CAMERA grant is requested with code 222, and
            // onRequestPermissionsResult opens the camera once it is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 222);
                } else {
                    openCamra();
                }

            } else {
                openCamra();
            }
        });

        // Uses the same url handling as camera. The permission request here uses code 223, which
        // onRequestPermissionsResult maps to openAlbum.
        mWebView.registerHandler("ablum", (data, function) -> {
            try {
                JSONObject object = new JSONObject(data);
                if (!object.isNull("url")) {
                    postUrl = object.optString("url", "");
                    postUrl = postUrl + "2";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.e("hk", String.valueOf(postUrl));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 223);
                } else {
                    openAlbum();
                }

            } else {
                openAlbum();
            }
        });

        // 蓝牙打印，param 为打印数据
        mWebView.registerHandler("btPrint", (data, function) -> {
            // The param string is handed unchanged to PrinterSettingActivity as the printData
            // extra. Without param no activity starts, and any failure is only logged.
            try {
                Intent intent = new Intent(getApplicationContext(), PrinterSettingActivity.class);
                JSONObject object = new JSONObject(data);
                if (!object.isNull("param")){
                    String printData = object.optString("param","");
                    intent.putExtra("printData", printData);
                    startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        });

        // Adds the param URL to the stored list unless it is empty or already present, then saves
        // the whole list. For example, stored [a] plus b saves [a, b], while stored [a] plus a
        // saves [a] again.
        mWebView.registerHandler("saveUrl", (data, function) -> {

            ArrayList<String> urlList = Utils.getUrls(this);
            try {
                JSONObject object = new JSONObject(data);
                if (!object.isNull("param")){
                    String urlStr = object.optString("param","");
                    if (!TextUtils.isEmpty(urlStr)){
                        if (urlList == null){
                           urlList = new ArrayList<>();
                           urlList.add(urlStr);
                        }else if (!urlList.contains(urlStr)){
                            urlList.add(urlStr);
                        }
                        Utils.saveUrl(this,urlList);
                    }
                }
            }catch (JSONException e){
                e.printStackTrace();
            }

        });

        // Download links go to onDownloadStart, and bridge messages with no registered name go to
        // DefaultHandler.
        mWebView.setDownloadListener(this);
        mWebView.setDefaultHandler(new DefaultHandler());
    }



    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Posts an empty JSON object to the test endpoint and shows the URL-entry dialog if HTTP 200
     * does not arrive within about three seconds. The Comparable serves only as a callback, and
     * its return value is ignored.
     */
    private void initFirstLogin() {
        JSONObject json = new JSONObject();
        if (isFirst) {
            NetWorkUtils.isNetWorkAvailableOfPost("http://saas.vendor.example/api/yunver/test",
                    json.toString(), new Comparable<Boolean>() {
                        @Override
                        public int compareTo(Boolean o) {
                            if (!o) {
                                showEditDialog();
                            }
                            return 0;
                        }
                    });
            // Cleared right after the probe is scheduled, not when the reply arrives, so the probe
            // never repeats in this instance.
            isFirst = false;
        }
    }

    private void initWebView() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setAllowContentAccess(true); // 是否可访问Content Provider的资源，默认值 true
        // App cache is disabled here and enabled again further down; the later call is the one
        // that takes effect.
        webSettings.setAppCacheEnabled(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true); // 是否支持viewport属性，默认值 false // 页面通过`<meta name="viewport" ... />`自适应手机屏幕
        webSettings.setLoadWithOverviewMode(true);   // 是否使用overview mode加载页面，默认值 false // 当页面宽度大于WebView宽度时，缩小使页面宽度等于WebView宽度
        webSettings.setAllowFileAccess(true); // 设置是否允许WebView使用File协议
        webSettings.setAppCacheEnabled(true);
        // Database, DOM storage and geolocation are switched on here, before any page is loaded.
        initStorageWebView();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // The progress bar is hidden at the first progress report and is never shown again by this
        // client.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setVisibility(View.GONE);
            }
        });

    }

    private void initStorageWebView() {
        WebSettings mWebSettings = mWebView.getSettings();
        mWebSettings.setAllowFileAccess(true);
        mWebSettings.setDatabaseEnabled(true);
        // Web SQL databases go into an app-private directory that getDir creates if needed.
        final String CACHE_DIR_NAME = "database";
        String dir = this.getApplicationContext().getDir(CACHE_DIR_NAME, Context.MODE_PRIVATE).getPath();
        mWebSettings.setDatabasePath(dir);
        //开启 DOM storage API 功能
        mWebSettings.setDomStorageEnabled(true);
        //开启 Geolocation
        mWebSettings.setGeolocationEnabled(true);
    }


    /**
     * Lets the user type a server base URL, then loads its PhoneWeb2/Index.html page. For example,
     * an entered base/ loads base/PhoneWeb2/Index.html.
     */
    private void showEditDialog() {
        final EditDialog editDialog = new EditDialog(this);
        editDialog.setOnDialogClickListener(new OnDialogClickListener() {
            @Override
            public void OnDialogClick(View view, String url) {
                mWebView.loadUrl(url + "PhoneWeb2/Index.html");
                editDialog.dismiss();
            }
        });

        editDialog.setCanceledOnTouchOutside(false);
        // The dialog is not shown while the activity is finishing, because showing a dialog on a
        // finishing window can throw a bad-token error.
        if (!this.isFinishing()) {
            editDialog.show();
        }
    }

    /**
     * Picks an image from external media. The result arrives in onActivityResult under
     * REQUEST_ALBUM, and a missing picker app is reported in a toast.
     */
    private void openAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        try {
            startActivityForResult(intent, REQUEST_ALBUM);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The camera app writes the full picture into mPhotoFile because its file Uri is passed as
     * EXTRA_OUTPUT. Uri.fromFile needs getPhotoFile to return a non-null file.
     */
    private void openCamra() {
        mPhotoFile = getPhotoFile();
        final Intent captureImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = Uri.fromFile(mPhotoFile);
        captureImage.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        try {
            startActivityForResult(captureImage, REQUEST_PHOTO);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera results need RESULT_OK, while album results only need non-null data. In both
        // cases the local file path goes to uploadPhoto.
        if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK) {
            String path = mPhotoFile.getPath();
            uploadPhoto(path);

        } else if (requestCode == REQUEST_ALBUM) {
            if (data != null) {
                Uri selectedImage = data.getData();
                // The album path is read from the DATA column of the returned row. The cursor is
                // closed whether or not a row was found.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                    String path = cursor.getString(columnIndex);
                    uploadPhoto(path);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 222 and 223 come from the camera and ablum handlers. The first grant result
        // decides whether the action goes ahead or a toast says camera permission is off.
        if (requestCode == 222 || requestCode == 223) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == 222) {
                    openCamra();
                } else {
                    openAlbum();
                }
            } else {
                Toast.makeText(this, "很遗憾你把相机权限禁用了。请务必开启相机权限享受我们提供的服务吧。", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void uploadPhoto(String path) {
        // Uploads on a new thread so network work stays off the UI thread; postUrl is read when
        // that thread runs. Http.execute gets a main-looper Handler and the WebView. This try
        // covers only starting the thread, not exceptions inside it.
        try {
            new Thread(() -> {
                File file = new File(path);
                Http.execute(postUrl, new Handler(Looper.getMainLooper()), mWebView, getApplicationContext(), file);
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取照片文件
     */
    public File getPhotoFile() {
        File imageFiles;
        // From Android R onward the shared Pictures directory is used; earlier versions use the
        // app-specific one. A null directory makes the method return null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            imageFiles = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        } else {
            imageFiles = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }
        if (imageFiles == null) {
            return null;
        }
        File compressImage = imageFiles;
        // 大小超过 1000KB 时进行压缩并重新赋值
        while (compressImage.length() / 1024 > 1000) {
            compressImage = CompressHelper.getDefault(this).compressToFile(compressImage);
        }
        // Each call makes a new name with a random UUID, in the form img_<uuid>.jpg, inside the
        // chosen directory. The camera app creates the file itself.
        String randomFileName = "img_" + UUID.randomUUID() + ".jpg";
        return new File(compressImage, randomFileName);
    }


    /**
     * Re-encodes the bitmap as JPEG and lowers quality by 10 per pass until the bytes are at most
     * 1000 KB, then decodes the result. The first loop pass writes quality 100 again, so after
     * three passes the data is at quality 80.
     */
    private Bitmap compressImage(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();//质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        int options = 100;
        image.compress(Bitmap.CompressFormat.JPEG, options, baos);//循环判断如果压缩后图片是否大于1000Kb,大于继续压缩
        while (baos.toByteArray().length / 1024 > 1000) {
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 10;//每次降低10的压缩质量
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
        return BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
    }

    @Override
    public void onBackPressed() {
        // Back first steps through WebView history; the exit check runs only when there is no
        // history left.
        if (mWebView.canGoBack()){
            mWebView.goBack();
        }else {
            secondPressed = System.currentTimeMillis();
            // Exit needs two presses within 2000 ms. Presses at 5000 and 6500 ms exit. Presses at
            // 5000 and 7500 ms only show the toast again and restart the window.
            if (secondPressed - firstPressed > 2000) {
                firstPressed = secondPressed;
                Toast.makeText(DemoActivity.this, "再点一次退出应用", Toast.LENGTH_SHORT).show();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // The download is handed to an external browser as ACTION_VIEW; user agent, MIME type and
        // length are not used.
        Uri uri = Uri.parse(url);
        if (hasBrowser(this)) {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else {
            Toast.makeText(this, "您设备中无浏览器可供下载！", Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * Probes with a browsable http Uri; any activity that resolves it counts as a browser.
     */
    private boolean hasBrowser(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        Uri uri = Uri.parse("http://");
        intent.setData(uri);

        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);

        return resolveInfos != null && resolveInfos.size() > 0;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Collects only the permissions not yet granted and asks for all of them in one request with
     * code 0. Nothing is asked when all are granted, or below Android M.
     */
    private void requestPermission() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<String> permissions = new ArrayList<>();
                if (this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.CAMERA);
                }
                if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                if (this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
                if (this.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.READ_PHONE_STATE);
                }
                if (this.checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.READ_PHONE_NUMBERS);
                }
                if (permissions.size() > 0) {
                    String[] ps = new String[permissions.size()];
                    for (int i = 0; i < permissions.size(); i++) {
                        ps[i] = permissions.get(i);
                    }
                    this.requestPermissions(ps, 0);
                }
            }
    }

}
