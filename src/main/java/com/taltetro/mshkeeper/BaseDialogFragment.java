/*
 * Base dialog fragment that gives subclasses a transparent, untitled, non-cancelable window
 * through setupTheme. Once the dialog is shown, it dims the activity behind it at half strength.
 * It also holds a main-thread Handler and wait-timer fields for subclasses to use.
 */
package com.taltetro.mshkeeper;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

public class BaseDialogFragment extends DialogFragment {

    /**
     * Bound to the main looper, so work posted here runs on the UI thread whichever thread posts
     * it.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());
    protected Timer mWaitTimer;
    protected int mWaitSecond;
    protected static final int MAX_WAIT_SECOND = 60;

    private TimerTask mTimerTask;

    /**
     * Call this from onCreateView, before the fragment's view is attached to the dialog, because
     * the no-title feature must be requested before content is set.
     */
    protected void setupTheme() {
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dim is applied in onStart, when the dialog window exists. Any failure is only
        // logged, so the dialog still shows.
        try {
            Window window = getDialog().getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.dimAmount = 0.5f;
                params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                window.setAttributes(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
