/*
 * Drives DemoActivity under Robolectric along the paths the page and the system use. Bridge calls
 * go through the NativeBridge JavaScript interface, results through receiveResult and
 * onRequestPermissionsResult, and network answers come from a local HttpServer. Work posted to the
 * main looper runs only when a test idles it, so send and waitFor idle after each step. waitFor
 * also polls for up to about five seconds for work on other threads, such as uploads and the
 * server check. Each test calls start itself, so permissions, settings and saved data can be put
 * in place before the activity is created.
 */
package com.taltetro.mshkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.ListView;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;
import com.taltetro.mshkeeper.http.GCD;
import com.taltetro.mshkeeper.scanner.ZXingScannerView;
import com.taltetro.mshkeeper.view.EditDialog;
import com.yefeng.night.btprinter.PrinterSettingActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class DemoActivityTest {

    private DemoActivity activity;
    private BridgeWebView webView;

    private void start() {
        // Granted before the activity is built, so setup already finds these permissions held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        // setup takes the activity through create, start, resume and visible before the test
        // continues.
        activity = Robolectric.buildActivity(DemoActivity.class).setup().get();
        webView = activity.findViewById(R.id.activity_web_view);
    }

    /** Calls a handler as the page does, through the bridge's JavaScript interface. */
    private void send(String handlerName, String data) {
        ((BridgeWebView) shadowOf(webView).getJavascriptInterface("NativeBridge")).send(handlerName, data, "7");
        // The bridge posts the handler to the main looper, so idling here runs it before send
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Waits at most 100 rounds of 50 ms, about 5 s. On timeout it returns quietly and leaves
        // the failure to the caller's assertion.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A server on this machine that answers status and reply at path and keeps the request body. */
    private static HttpServer server(String path, int status, ByteArrayOutputStream received) throws Exception {
        // Port 0 lets the system pick a free port, which address reads back, so no fixed port has
        // to be free.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            // The body is copied before the status is sent, so received is complete once the
            // client sees the answer.
            exchange.getRequestBody().transferTo(received);
            byte[] reply = "stored".getBytes(StandardCharsets.UTF_8);
            // The reply is always the text stored, whatever the status, which is why
            // assertUploaded expects uploadFunjs("stored").
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        return server;
    }

    private String address(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // Start, downloads and back

    @Test
    public void startLoadsTheWebAppWithTheDeviceId() {
        // Set before start so the URL loaded during setup can carry it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");
        start();
        // The v parameter is only checked to be an integer, possibly negative, so the test doesn't
        // depend on its value.
        assertTrue(shadowOf(webView).getLastLoadedUrl().matches("http://saas\\.vendor\\.example/Yd\\?v=-?\\d+&osid=dev42"));
    }

    @Test
    public void downloadOpensTheBrowserOnlyWhenOneIsInstalled() {
        start();
        // No activity handles a browsable http intent yet, so the download gives a toast and
        // starts nothing.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://host/a.apk", "", "", "", 1);
        assertEquals("您设备中无浏览器可供下载！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Registering a resolver for a browsable http intent is what makes the activity treat a
        // browser as installed.
        Intent browsable = new Intent(Intent.ACTION_VIEW, Uri.parse("http://")).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browsable, browser);
        shadowOf(webView).getDownloadListener().onDownloadStart("http://host/a.apk", "", "", "", 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://host/a.apk", started.getDataString());
    }

    @Test
    public void backGoesBackInTheWebViewElseNeedsTwoPresses() {
        start();
        // With history in the WebView, back steps it once instead of closing the activity.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        // Without history, the first press only warns, and the second press finishes the activity.
        activity.onBackPressed();
        assertEquals("再点一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // Bridge handlers

    @Test
    public void getParamAnswersTheSavedLoginInfo() {
        start();
        send("getParam", "logininfo");
        // With nothing saved, the page gets a fixed placeholder, quoted as a JS string.
        assertEquals("javascript:loginFunjs(\"您还没存哦\")", shadowOf(webView).getLastEvaluatedJavascript());
        send("saveParam", "{\"user\":\"li\"}");
        send("getParam", "logininfo");
        // The saved text comes back verbatim, with its quotes escaped inside the JS literal.
        assertEquals("javascript:loginFunjs(\"{\\\"user\\\":\\\"li\\\"}\")", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void saveUrlAddsEachNewUrlOnce() {
        start();
        // A repeated URL and an empty param are not stored, and the order of first saving is kept.
        send("saveUrl", "{\"param\":\"http://a/\"}");
        send("saveUrl", "{\"param\":\"http://a/\"}");
        send("saveUrl", "{\"param\":\"\"}");
        send("saveUrl", "{\"param\":\"http://b/\"}");
        assertEquals(Arrays.asList("http://a/", "http://b/"), Utils.getUrls(activity));
    }

    @Test
    public void btPrintStartsThePrinterScreenWithTheParam() {
        start();
        send("btPrint", "{}");
        // Without a param, no printer screen is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        send("btPrint", "{\"param\":\"order 12\"}");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrinterSettingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("order 12", started.getStringExtra("printData"));
    }

    @Test
    public void exitFinishesTheActivity() {
        start();
        send("exit", "");
        assertTrue(activity.isFinishing());
    }

    // First-login check and the server-address dialog

    @Test
    public void failedCheckShowsTheDialogWhoseSavedUrlLoadsTheWebApp() throws Exception {
        start();
        // This relies on the first-login check failing, which shows the EditDialog; waitFor covers
        // its wait off the main thread.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof EditDialog);
        // With no saved URLs, the list holds nothing.
        assertEquals(0, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_urls)).getCount());

        // Reset so the next waitFor can't match the dialog left from the first start.
        ShadowDialog.reset();
        // Saved before the second start, so the new dialog lists both URLs.
        Utils.saveUrl(RuntimeEnvironment.getApplication(), Arrays.asList("http://one/", "http://two/"));
        start();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof EditDialog);
        EditDialog dialog = (EditDialog) ShadowDialog.getLatestDialog();
        ListView urls = dialog.findViewById(R.id.lv_urls);
        assertEquals(2, urls.getAdapter().getCount());
        // Clicking the second row's text fills the field with the second saved URL. Confirm then
        // loads it with PhoneWeb2/Index.html appended and dismisses the dialog.
        urls.getAdapter().getView(1, null, urls).findViewById(R.id.tv_item).performClick();
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertEquals("http://two/PhoneWeb2/Index.html", shadowOf(webView).getLastLoadedUrl());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void checkIsTrueOnlyWhenTheServerAnswers200() throws Exception {
        // Runs the same check against a server answering 200 and one answering 500; only 200
        // counts as available.
        for (int status : new int[]{200, 500}) {
            HttpServer server = server("/api/yunver/test", status, new ByteArrayOutputStream());
            // A one-element array lets the lambda store the answer; null means not answered yet.
            Boolean[] answer = new Boolean[1];
            NetWorkUtils.isNetWorkAvailableOfPost(address(server) + "/api/yunver/test", "{}", ok -> {
                answer[0] = ok;
                return 0;
            });
            waitFor(() -> answer[0] != null);
            server.stop(0);
            assertEquals(status == 200, answer[0]);
        }
    }

    // QR scan

    private ScanDialogFragment scanDialog;
    private Camera camera;

    private void openScan() throws Exception {
        start();
        send("scan", "");
        // The scan handler adds a ScanDialogFragment, which is picked out of the fragment manager
        // here.
        scanDialog = (ScanDialogFragment) activity.getFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof ScanDialogFragment).findFirst().get();
        // Reflection reaches the scanner view's private camera, so preview frames can be fed to it
        // through the Camera shadow.
        Field field = ZXingScannerView.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        camera = (Camera) field.get(scanDialog.mScannerView);
    }

    /** A 640x480 NV21 preview frame, white, with the QR code of text in it when text is given. */
    private static byte[] frame(String text) throws Exception {
        // NV21 holds a full-size Y plane plus half as many chroma bytes: 640*480*3/2 = 460800.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // All 255 gives a white image; only the Y plane, the first 307200 bytes, is drawn on.
        Arrays.fill(frame, (byte) 255);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    // The 300x300 code is centred at left 170, top 90, since (640-300)/2 = 170 and
                    // (480-300)/2 = 90; dark modules become 0.
                    frame[(y + 90) * 640 + x + 170] = code.get(x, y) ? 0 : (byte) 255;
                }
            }
        }
        return frame;
    }

    @Test
    public void scanAnswersThePageWithTheCodeFoundInThePreview() throws Exception {
        openScan();
        assertTrue(scanDialog.getDialog().isShowing());
        // The result reaches the page only after idling, because the scanner dispatches it to the
        // main thread.
        shadowOf(camera).invokePreviewCallback(frame("table 9"));
        shadowOf(Looper.getMainLooper()).idle();
        // Answered through the bridge callback with id 7 and the decoded text, after which the
        // dialog is gone.
        assertEquals("javascript:bridgeCallback(\"7\",\"table 9\")", shadowOf(webView).getLastEvaluatedJavascript());
        assertFalse(scanDialog.isAdded());
    }

    @Test
    public void frameWithoutCodeAnswersNothingAndExitReleasesTheCamera() throws Exception {
        openScan();
        // A blank frame holds no code, so the scanner only re-arms for the next frame and the page
        // hears nothing.
        shadowOf(camera).invokePreviewCallback(frame(null));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(scanDialog.getDialog().isShowing());

        // The exit button must both remove the dialog and release the camera.
        scanDialog.theExitButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(scanDialog.isAdded());
        assertTrue(shadowOf(camera).isReleased());
    }

    // Photo upload

    /** Calls handler with the server's upload address and returns the intent the activity started for a result. */
    private Intent pick(String handlerName, HttpServer server) {
        start();
        // The handler gets the upload address as url in JSON, here /up on the local server.
        send(handlerName, "{\"url\":\"" + address(server) + "/up\"}");
        // Only the intent started for a result is returned; the caller completes it later with
        // receiveResult.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** The camera writes text as the photo at the intent's EXTRA_OUTPUT and returns. */
    private void takePhoto(HttpServer server, String text) throws Exception {
        Intent capture = pick("camera", server);
        // The photo path comes from the intent's EXTRA_OUTPUT. The test writes text there as the
        // camera would, creating missing folders first.
        File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // RESULT_OK with no data, as a camera that wrote to EXTRA_OUTPUT returns.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    }

    private void assertUploaded(HttpServer server, ByteArrayOutputStream received, String text) throws Exception {
        // Waits for the page call, because the upload runs off the main thread.
        waitFor(() -> shadowOf(webView).getLastEvaluatedJavascript() != null);
        server.stop(0);
        // The multipart body carries the file bytes verbatim, so a substring check finds them.
        assertTrue(received.toString("UTF-8").contains(text));
        assertEquals("javascript:uploadFunjs(\"stored\")", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void cameraPhotoIsUploadedAndTheReplyHandedToThePage() throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // The page hands over /up but the server listens on /up2. HttpServer matches contexts by
        // path prefix, so the upload must go to a path starting with /up2.
        HttpServer server = server("/up2", 200, received);
        takePhoto(server, "JPEG camera bytes");
        assertUploaded(server, received, "JPEG camera bytes");
    }

    @Test
    public void cancelledCameraUploadsNothing() throws Exception {
        HttpServer server = server("/up2", 200, new ByteArrayOutputStream());
        Intent capture = pick("camera", server);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_CANCELED, null);
        // There is no event to wait for here, so the test sleeps a fixed 500 ms and then checks
        // that no failure toast appeared.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        server.stop(0);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void albumAskedBeforeTheCameraPermissionOpensTheAlbumOnceGranted() {
        start();
        // Denied after start, so the album request first has to ask for the camera permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        send("ablum", "{\"url\":\"http://host/up\"}");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granting it lets the album request go on with an ACTION_PICK intent.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void albumPhotoIsUploadedFromItsDataColumn() throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        HttpServer server = server("/up2", 200, received);
        Intent gallery = pick("ablum", server);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File photo = File.createTempFile("album", ".jpg");
        Files.write(photo.toPath(), "JPEG album bytes".getBytes(StandardCharsets.UTF_8));
        Uri picked = Uri.parse("content://gallery/images/5");
        // The picked content URI resolves through this cursor, whose DATA column holds the temp
        // file's path; that path is where the photo is read from.
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
        cursor.setResults(new Object[][]{{photo.getPath()}});
        shadowOf(activity.getContentResolver()).setCursor(picked, cursor);
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        assertUploaded(server, received, "JPEG album bytes");
    }

    @Test
    public void uploadErrorStatusShowsAToastAndLeavesThePage() throws Exception {
        HttpServer server = server("/up2", 500, new ByteArrayOutputStream());
        takePhoto(server, "JPEG bytes");
        // A 500 makes the upload throw, so the outcome is a toast starting with 图片上传失败 and no page
        // call.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        server.stop(0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("图片上传失败"));
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void scaledBitmapIsDecodedNearTheTargetSize() throws Exception {
        File photo = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", photo);
        // An 800x600 image asked for at 200x150 must come back 200 wide, a quarter of each side.
        assertEquals(200, PictureUtils.getScaledBitmap(photo.getPath(), 200, 150).getWidth());
    }

    // GCD

    /** A task that throws must not leave its caller spinning; on the main thread the main variant must not wait on itself. */
    @Test
    public void syncDispatchReturnsOnceTheTaskHasRunEvenWhenItThrows() throws Exception {
        // dispatch_sync_in_thread waits for its task; here the task throws, and the caller thread
        // must still end within 5 s.
        Thread caller = new Thread(() -> GCD.dispatch_sync_in_thread(() -> {
            throw new IllegalStateException("task failed");
        }));
        // A daemon thread, so a caller that stays blocked can't keep the test JVM running.
        caller.setDaemon(true);
        caller.start();
        caller.join(5000);
        assertFalse(caller.isAlive());

        boolean[] ran = new boolean[1];
        // Called from the test's main thread, the main variant has to run the task and return
        // without waiting on itself, so ran is set by then.
        GCD.dispatch_sync_in_main_thread(() -> ran[0] = true);
        assertTrue(ran[0]);
    }
}
