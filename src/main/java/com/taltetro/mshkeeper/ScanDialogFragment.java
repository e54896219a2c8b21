/*
 * Full-screen dialog that shows a QR camera scanner and returns the first decoded text through a
 * callback taken from its arguments. The camera starts in onResume and stops in onPause and
 * onDestroyView, so it follows the fragment lifecycle. Tapping the exit button or the scan area
 * dismisses the dialog without a result.
 */
package com.taltetro.mshkeeper;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.zxing.Result;
import com.taltetro.mshkeeper.scanner.ZXingScannerView;

public class ScanDialogFragment extends BaseDialogFragment implements ZXingScannerView.ResultHandler {

    Unbinder unbinder;

    @BindView(R.id.theScanFrameLayout)
    FrameLayout theScanFrameLayout;

    CompleteBlock mCompleteBlock;

    /**
     * The callback is stored in the arguments Bundle as a Parcelable and read back in
     * onCreateView.
     */
    public static ScanDialogFragment newInstance(CompleteBlock block) {
        final Bundle args = new Bundle();
        args.putParcelable("completeBlock", block);

        final ScanDialogFragment fragment = new ScanDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // setupTheme makes the dialog non-cancelable, and the next line turns cancelling back on.
        setupTheme();
        setCancelable(true);

        View view = inflater.inflate(R.layout.dialog_fragment_scan, container, false);
        // Binds the @BindView fields to this view; onDestroyView releases the binding.
        unbinder = ButterKnife.bind(this, view);

        Bundle argument = getArguments();
        if (argument != null) {
            mCompleteBlock = argument.getParcelable("completeBlock");
        }
        return view;
    }

    ZXingScannerView mScannerView;

    /**
     * Creates the scanner only once and keeps it across resumes. Each call restarts the camera and
     * its preview with this fragment as the result handler.
     */
    private void setupScanView() {
        // 设置扫描
        if (mScannerView == null) {
            mScannerView = new ZXingScannerView(getActivity());
            mScannerView.setDisplayRatio(0.875f, 0.875f);
            theScanFrameLayout.addView(mScannerView);
            mScannerView.setResultHandler(this);
        }

        mScannerView.startCamera();
        mScannerView.resumeCameraPreview(this);
    }

    private void stopScanCamera() {
        if (mScannerView != null) {
            mScannerView.stopCameraPreview();
            mScannerView.stopCamera();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setupScanView();

        // Run on every resume, after super.onResume, so the dialog window always fills the screen.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The camera is released whenever the fragment pauses, and setupScanView opens it again on
        // resume.
        stopScanCamera();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops the camera again before the bindings are released; stopScanCamera skips a scanner
        // that was never created.
        stopScanCamera();

        unbinder.unbind();
    }

    @BindView(R.id.theQRCodeImageView)
    ImageView theQRCodeImageView;
    @BindView(R.id.theMessageTextView)
    TextView theMessageTextView;
    @BindView(R.id.theExitButton)
    Button theExitButton;
    @BindView(R.id.theContentRelativeLayout)
    RelativeLayout theContentRelativeLayout;

    @OnClick({R.id.theExitButton, R.id.theScanFrameLayout})
    public void onViewClicked() {
        dismiss();
    }

    @Override
    public void handleResult(Result result) {
        // Dismisses before calling back, so the dialog is already closing when the text is
        // delivered. With no callback, the result is ignored and the dialog stays open.
        if (mCompleteBlock != null) {
            dismiss();

            mCompleteBlock.onComplete(true, result.getText(), null);
        }
    }

    /**
     * Parcelable so it can be stored in fragment arguments. handleResult calls it with status
     * true, the scanned text and a null error.
     */
    interface CompleteBlock extends Parcelable {
        void onComplete(boolean status, String resultString, String error);
    }

}
