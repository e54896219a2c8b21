/*
 * Owns one Camera from startCamera until stopCamera and decodes preview frames one at a time. Each
 * setOneShotPreviewCallback delivers a single frame to onPreviewFrame, which either hands a result
 * to the handler on the main thread or re-arms itself for the next frame. At most one result is
 * delivered per resumeCameraPreview, because the handler is cleared before dispatch. The calls
 * need the order startCamera, resumeCameraPreview, then stopCameraPreview and stopCamera.
 */
package com.taltetro.mshkeeper.scanner;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.taltetro.mshkeeper.http.GCD;

import java.io.IOException;

/**
 * Shows the camera's preview and reads each NV21 preview frame with ZXing until a code is found.
 * Only the centred part of the frame given by setDisplayRatio is scanned.
 */
public class ZXingScannerView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface ResultHandler {
        void handleResult(Result result);
    }

    private Camera mCamera;
    /**
     * Read once in startCamera; onPreviewFrame assumes every frame has this size.
     */
    private Camera.Size mPreviewSize;
    private ResultHandler mResultHandler;
    /**
     * Fractions of the preview's width and height to scan, kept between 0 and 1 so the crop fits
     * inside the frame; 1 scans the whole frame.
     */
    private float mWidthRatio = 1f;
    private float mHeightRatio = 1f;

    public ZXingScannerView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setDisplayRatio(float widthRatio, float heightRatio) {
        mWidthRatio = widthRatio;
        mHeightRatio = heightRatio;
    }

    public void setResultHandler(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }

    public void startCamera() {
        try {
            mCamera = Camera.open();
            mPreviewSize = mCamera.getParameters().getPreviewSize();
            // Until the surface exists the preview runs without a display; surfaceCreated sets it.
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resumeCameraPreview(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
        if (mCamera != null) {
            // Arms delivery of the next frame only; onPreviewFrame re-arms itself only while no
            // code is found.
            mCamera.setOneShotPreviewCallback(this);
        }
    }

    public void stopCameraPreview() {
        // With the handler cleared, a decode that finishes after this reports nothing.
        mResultHandler = null;
        if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
        }
    }

    public void stopCamera() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = mPreviewSize;
        // For example, a 640x480 preview with both ratios at 0.5 scans a 320x240 window at left
        // 160, top 120. Only the NV21 Y plane is read, so the chroma bytes after it are ignored.
        int width = (int) (size.width * mWidthRatio);
        int height = (int) (size.height * mHeightRatio);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                (size.width - width) / 2, (size.height - height) / 2, width, height, false);
        try {
            final Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            // Taking and clearing the handler makes this the only result delivered until
            // resumeCameraPreview sets a handler again. No further frame is armed on success.
            final ResultHandler handler = mResultHandler;
            mResultHandler = null;
            if (handler != null) {
                GCD.dispatch_async_in_main_thread(() -> handler.handleResult(result));
            }
        } catch (NotFoundException e) {
            // No code in this frame, so ask for the next one; scanning goes on until a code is
            // read or the preview stops.
            camera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (mCamera != null) {
                mCamera.setPreviewDisplay(holder);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
